// Stand-in for the reporting engine's API: an error code with its message.
package com.inet.report;

public interface ErrorCode {
    int getErrorCodeNumber();

    /** @return the message of this code with the arguments filled in */
    String getMessage( Object... args );
}
