package kd.bos.orm.query;

/** Stand-in for the platform's query operators (not the platform's code). */
public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
