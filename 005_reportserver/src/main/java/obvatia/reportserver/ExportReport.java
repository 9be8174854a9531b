package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import com.inet.report.Engine;
import com.inet.report.cache.Cache;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Exports the report of a client's request into a file of the export path.
 */
public class ExportReport {

    public static String exportReport(String format, Properties requestProp, String workstationCode,
            String exportPath, ResourceBundle res) throws Exception {
        return exportReport(format, requestProp, workstationCode, exportPath, res, 1);
    }

    public static String exportReport(String format, Properties requestProp, String workstationCode,
            String exportPath, ResourceBundle res, boolean docuWare) throws Exception {
        return exportReport(format, requestProp, workstationCode, exportPath, res, 1);
    }

    /**
     * Runs the report of the request and writes its export to
     * {@code <exportPath>/<report name>_<workstationCode>.<pdf|ps|format>}.
     *
     * @param format the engine's export format ("pdf", "ps3", ...)
     * @param requestProp the request; gets "PdfPagesExported", the pages of the file written
     * @return the path of the file written, "" when the report has no records and nothing was exported
     */
    public static String exportReport(String format, Properties requestProp, String workstationCode,
            String exportPath, ResourceBundle res, int exportType) throws Exception {
        // The engine is created from the request, so the format must be in it first.
        requestProp.setProperty("export_fmt", format);
        // the engine factory replaces "report" with the path of the report file it found
        Engine engine = Cache.createEngine(requestProp);
        engine.execute();
        // Known only after execute; an empty report writes no file and returns "".
        if (engine.getRecordCount() == 0) {
            ExceptionHandler.addToLog("No records, nothing exported: " + requestProp.getProperty("report"));
            return "";
        }
        // "ps3" gets .ps, every other format its own name, e.g. "pdf" gives .pdf.
        String extension = "ps3".equals(format) ? "ps" : format;
        File file = new File(exportPath, Utils.getPrefixFileNameExported(requestProp.getProperty("report")) + "_"
                + workstationCode + "." + extension);
        // Overwrites an earlier export of the same report for the same workstation.
        Files.write(file.toPath(), engine.getExportData());
        // The page count goes back to the caller through the request.
        requestProp.setProperty("PdfPagesExported", Integer.toString(engine.getDocumentPageCount()));
        return file.getPath();
    }
}
