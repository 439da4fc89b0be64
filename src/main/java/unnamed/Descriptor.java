/*
 * Describes a registered model: its tag and priority.
 */
package unnamed;

public final class Descriptor {
    public final int tag;
    public final Priority priority;

    public Descriptor(int tag, Priority priority) {
        this.tag = tag;
        this.priority = priority;
    }
}
