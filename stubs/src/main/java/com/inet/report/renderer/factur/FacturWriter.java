// Stand-in for the reporting engine's API: writes one Factur-X document from a report's rows.
package com.inet.report.renderer.factur;

import com.inet.report.ReportException;

public interface FacturWriter {
    /** @return 0 for no data group, else the group's field index plus one */
    int dataGroup();

    /** Reads the field values of the current row. */
    void nextRow() throws ReportException;

    byte[] build() throws ReportException;
}
