// Stand-in for the reporting engine's API: the checked exception of the engine and its plug-ins.
package com.inet.report;

public class ReportException extends Exception {
    private final int errorCode;

    public ReportException( String message, int errorCode ) {
        super( message );
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
