package kd.bos.logging;

/** Stand-in for the platform's logging (not the platform's code): a logger with {} placeholders. */
public interface Log {

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);
}
