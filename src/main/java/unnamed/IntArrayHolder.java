/*
 * Holds one two-element int array created at class load; getValues returns that same shared array.
 */
package unnamed;

public final class IntArrayHolder {
    private static int[] values;

    static {
        values = new int[2];
    }

    public static int[] getValues() {
        return values;
    }
}
