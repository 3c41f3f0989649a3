/*
 * A single emptiness test covers null, character sequences, collections, maps and arrays, and the
 * two negated forms return the same result.
 */
package kd.fi.cas.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具：null、空串、空集合、空Map、空数组为空，其他对象不为空
 */
public class EmptyUtil {

    private EmptyUtil() {
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        } else if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        } else if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        } else if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        } else if (obj.getClass().isArray()) {
            // Array.getLength also works on primitive arrays such as int[], which a cast to
            // Object[] would not handle.
            return Array.getLength(obj) == 0;
        }
        // Any other object is not empty, and that includes the number 0 and a string of spaces,
        // because " " has length 1.
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
