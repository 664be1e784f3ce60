package com.norsavo.phoenixshop.sdk.api.logger;

/**
 * An interface for logging messages at various levels of severity. Implementations of this interface
 * are responsible for handling the logged messages, whether it be printing to the console, writing to
 * a file, or sending to a remote logging service.
 */
public interface Logger {
    /**
     * The throwable overloads take the same message plus a throwable that goes to the
     * implementation alongside it.
     */
    void warn(String message);
    void info(String message);
    void error(String message);

    void warn(String message, Throwable throwable);
    void info(String message, Throwable throwable);
    void error(String message, Throwable throwable);

    /**
     * Debug has its own message and throwable pair, like the other levels.
     */
    void debug(String message);
    void debug(String message, Throwable throwable);
}
