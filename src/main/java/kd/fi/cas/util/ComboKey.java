/*
 * Wraps an object array as a map key whose equality and hash follow the array's elements in order.
 */
package kd.fi.cas.util;

import java.util.Arrays;

/**
 * 组合键：各元素相等即相等
 */
public class ComboKey {

    private final Object[] keys;

    public ComboKey(Object[] keys) {
        // The array is stored as passed, so it must not change while it is used as a key, or its
        // hash changes.
        this.keys = keys;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ComboKey && Arrays.equals(keys, ((ComboKey) obj).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }
}
