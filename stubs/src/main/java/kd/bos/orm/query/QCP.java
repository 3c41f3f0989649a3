// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.orm.query;

/** Stand-in for the platform's query operators (not the platform's code). */
public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
