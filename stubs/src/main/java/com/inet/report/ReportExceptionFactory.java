// Stand-in for the reporting engine's API: creates ReportExceptions from error codes.
package com.inet.report;

public class ReportExceptionFactory {
    public static ReportException createReportException( ErrorCode code, Object... args ) {
        return new ReportException( code.getMessage( args ), code.getErrorCodeNumber() );
    }

    public static ReportException createReportExceptionWithCause( Throwable cause, ErrorCode code, Object... args ) {
        ReportException exception = createReportException( code, args );
        exception.initCause( cause );
        return exception;
    }
}
