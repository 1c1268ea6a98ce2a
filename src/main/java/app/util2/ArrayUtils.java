/*
 * Static membership checks over arrays; each scans linearly and returns false for a null or empty
 * array.
 */
package app.util2;

import java.util.Objects;

public final class ArrayUtils {

    public static boolean containsInt(int[] values, int targetValue) {
        if (values == null) {
            return false;
        }

        for (int value : values) {
            if (value == targetValue) {
                return true;
            }
        }

        return false;
    }

    public static <T> boolean contains(T[] array, T value) {
        // A null array is treated as length zero so the loop is skipped; Objects.equals lets a
        // null element match a null value.
        int length = (array != null) ? array.length : 0;

        for (int i = 0; i < length; i++) {
            if (Objects.equals(array[i], value)) {
                return true;
            }
        }

        return false;
    }
}
