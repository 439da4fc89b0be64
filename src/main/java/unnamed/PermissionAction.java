/*
 * An action that waits for a runtime permission; MainActivity runs it once the permission is
 * granted.
 */
package unnamed;

public interface PermissionAction {
    void run();
}
