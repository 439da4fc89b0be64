/*
 * The priority of a registered model.
 */
package unnamed;

public enum Priority {
    DEFAULT
}
