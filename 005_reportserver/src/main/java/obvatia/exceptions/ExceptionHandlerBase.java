package obvatia.exceptions;

import obvatia.util.ExceptionHandler;

import java.io.PrintStream;

/**
 * Access to the error log for code that runs before the server's own handler is set up.
 */
public class ExceptionHandlerBase {

    /**
     * Delegates on every call, so it returns whatever stream ExceptionHandler holds at that
     * moment.
     */
    public static PrintStream getErrorLog() {
        return ExceptionHandler.getErrorLog();
    }
}
