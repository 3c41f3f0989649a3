/*
 * Thin static wrappers that hand any object to EmptyUtil for the empty and not-empty checks.
 */
package kd.fi.cas.helper;

import kd.fi.cas.util.EmptyUtil;

/**
 * 出纳通用判空
 */
public class CasHelper {

    private CasHelper() {
    }

    public static boolean isEmpty(Object obj) {
        return EmptyUtil.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return EmptyUtil.isNotEmpty(obj);
    }
}
