package obvatia.reportserver;

/**
 * Report name rules shared by the Report Server's classes.
 */
public class RptServerUtils {

    /**
     * The report file named by a request's "report" value: a "file:" prefix and a "?" query are removed.
     *
     * @param report the request value, e.g. "file:/reports/Orders.rpt?x=1"
     * @return the report file, e.g. "/reports/Orders.rpt"; null for null
     */
    public static String extractRptName(String report) {
        if (report == null) {
            return null;
        }
        String name = report.trim();
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // The prefix match ignores case, e.g. " FILE:/r/A.rpt?x" gives "/r/A.rpt".
        if (name.toLowerCase().startsWith("file:")) {
            name = name.substring(5);
        }
        // Not trimmed again, so "file: a.rpt" keeps its leading blank.
        return name;
    }
}
