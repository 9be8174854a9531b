// Stand-in for the reporting engine's design API: creates an engine without a report.
package com.inet.report;

public class RDC {
    public static Engine createEmptyEngine( String exportFormat ) {
        return new Engine( exportFormat );
    }
}
