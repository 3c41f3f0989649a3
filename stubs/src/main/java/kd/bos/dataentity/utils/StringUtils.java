// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.dataentity.utils;

/** Stand-in for the platform's utilities (not the platform's code). */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
