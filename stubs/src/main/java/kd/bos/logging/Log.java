// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.logging;

/** Stand-in for the platform's logging (not the platform's code): a logger with {} placeholders. */
public interface Log {

    void debug(String message, Object... args);

    void info(String message, Object... args);
}
