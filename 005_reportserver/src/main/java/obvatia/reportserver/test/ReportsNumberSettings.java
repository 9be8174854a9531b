/*
 * Scans every .rpt report in a folder with the report engine and logs which number fields show a
 * thousands separator. For each report it loads the main report and its subreports into one array,
 * walks every section and element of each, and collects the names of visible number fields that
 * use the separator. One log line is written for each report that has at least one such field.
 */
package obvatia.reportserver.test;

import obvatia.util.ExceptionHandler;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.RDC;
import com.inet.report.Section;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class ReportsNumberSettings {
    public ReportsNumberSettings(String exportType) throws Exception {
    }

    private void write(String s) {
        ExceptionHandler.addToLog(s);
    }

    public void checkReports(String exportType, String reportsPath) throws Exception {
        File reportsDir = new File(reportsPath);

        // Matching lowercases the name, so "Sales.RPT" is included; list returns null when the
        // path is not a readable directory, and the method then returns without logging anything.
        String[] fileNames = reportsDir.list((dir, name) -> name.toLowerCase().endsWith(".rpt"));

        if (fileNames == null) {
            return;
        }

        for (int f = 0; f < fileNames.length; f++) {
            // The name list and the flag are reset for each report, so fields are never carried
            // over from one report into the next report's log line.
            StringBuilder fieldsThousandToPrint = new StringBuilder();

            boolean useThousandSeparators = false;

            String reportName = fileNames[f];

            String fileName = reportsPath + File.separator + reportName;

            Engine engine = RDC.createEmptyEngine(exportType);

            engine.setReportFile("file:" + fileName);

            Engine mainReport = engine;

            // Slot 0 holds the main report and slots 1 to n its n subreports, so a report with two
            // subreports gives an array of three engines, all checked by the loop below.
            Engine subreports[] = new Engine[mainReport.getSubReportCount() + 1];

            subreports[0] = engine;

            for (int subReport = 0; subReport < mainReport.getSubReportCount(); subReport++) {
                subreports[subReport + 1] = engine.getSubReport(subReport);
            }

            for (int subReport = 0; subReport < subreports.length; subReport++) {
                engine = subreports[subReport];

                List<Section> sections = engine.getSections();

                int secCount = sections.size();

                for (int s = 0; s < secCount; s++) {
                    Section section = sections.get(s);

                    Vector<Element> elementsV = section.getElementsV();

                    // The null check sits in the loop condition, so a section with no element list
                    // is skipped without an exception.
                    for (int i = 0; elementsV != null && i < elementsV.size(); i++) {
                        Element elem = elementsV.elementAt(i);

                        if (elem != null) {
                            if (elem instanceof FieldElement fElem) {
                                Field field = fElem.getField();

                                // value type 6: number
                                if (field.getValueType() == 6) {
                                    // Suppressed fields are left out because they never appear in
                                    // the output, even when their format enables the separator.
                                    if (!fElem.isSuppress() && fElem.getUseThousandsSeparator()) {
                                        useThousandSeparators = true;

                                        // A comma goes before every name except the first, so
                                        // fields "Amount" then "Total" log as "Amount, Total".
                                        if (fieldsThousandToPrint.length() > 0) {
                                            fieldsThousandToPrint.append(", ");
                                        }

                                        fieldsThousandToPrint.append(fElem.getField().getName());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (useThousandSeparators) {
                write("Thousand separator CHECKED found in " + reportName + ". Fields are " + fieldsThousandToPrint.toString());
            }
        }
    }
}
