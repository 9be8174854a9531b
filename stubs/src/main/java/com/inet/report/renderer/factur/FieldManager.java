// Stand-in for the reporting engine's renderer: gives the values of a report's fields in the current row.
package com.inet.report.renderer.factur;

import com.inet.report.Field;
import com.inet.report.GroupField;
import com.inet.report.ReportException;

public interface FieldManager {
    int getFieldIndex( GroupField group ) throws ReportException;

    Object getFieldValueByField( boolean errorThrown, Field field ) throws ReportException;
}
