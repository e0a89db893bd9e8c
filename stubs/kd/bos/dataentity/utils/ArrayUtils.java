package kd.bos.dataentity.utils;

import java.util.Arrays;

/** Stand-in host: array helpers. */
public class ArrayUtils {
    /** A new array of the same component type with the element added at the end. */
    public static Object[] add(Object[] array, Object element) {
        Object[] out = Arrays.copyOf(array, array.length + 1);
        out[array.length] = element;
        return out;
    }
}
