/*
 * Argument checks for slicing arrays.
 */
package unnamed;

public final class Checks {

    /** Throws when a slice ending at end would run past an array of size elements. */
    public static void checkRangeEnd(int end, int size) {
        if (end > size) {
            throw new IndexOutOfBoundsException("end " + end + " > size " + size);
        }
    }
}
