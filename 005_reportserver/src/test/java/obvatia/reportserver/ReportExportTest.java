/*
 * Runs the Report Server inside this JVM on a temporary copy of the install folder, and calls it
 * through RMI and directly. start() points the copied properties at free ports, the copied reports
 * folder and an H2 database in Oracle mode filled from abs-schema.sql. It then runs mainFunction,
 * which ends in a RuntimeException while the server it built stays reachable through getInstance
 * and the registry. All tests share that server, the client and the folder, so log files are read
 * back after the server has written to them. stop() stops the server and unexports it.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import obvatia.reportserver.test.ReportsNumberSettings;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reports of the Report Server started on a copy of the sample install folder, behind the engine's licence check.
 */
class ReportExportTest {
    @TempDir
    static Path dir;
    static MainReportServer server;
    static IReportServer client;

    @BeforeAll
    static void start() throws Exception {
        // copy leaves out db/, so the RUNSCRIPT below fills a new database.
        ReportServerStartTest.copy(Path.of("install"), dir);
        int rmiPort = freePort();
        // The database lies under dir/db, and its name carries an Oracle-style host:port:SID;
        // MODE=Oracle makes H2 accept Oracle SQL.
        String url = "jdbc:h2:" + dir.resolve("db") + "/abs@localhost:1521:ABS;MODE=Oracle";
        Path props = dir.resolve("config/ReportServer.properties");
        // Appending relies on the later of two equal keys winning, which is how
        // java.util.Properties loads a file.
        Files.writeString(props, Files.readString(props) + "\nNSReportServerRMIPort=" + rmiPort + "\nReportsPath="
                + dir.resolve("reports") + "\nDBThinURL=" + url + "\n");
        Path inet = dir.resolve("config/crystalclear.properties");
        // The engine's listener needs a port of its own, so a second free port goes into
        // crystalclear.properties.
        Files.writeString(inet, Files.readString(inet) + "\nlistener.port=" + freePort() + "\n");
        try (Connection c = DriverManager.getConnection(url, "ABS", "tiger")) {
            c.createStatement().execute("RUNSCRIPT FROM 'classpath:/sql/abs-schema.sql'");
        }
        String[] args = {"-I", dir.toString(), "-NoGui"};
        // Arguments and logging are set up before mainFunction, so the server works in dir and
        // writes the log files the tests read.
        MainReportServer.readArgsAndInitLog(args);
        MainReportServer.initLoggerContext();
        // The start ends in an exception, but by then the server object and its RMI bindings
        // exist, so the tests go on with them.
        assertThrows(RuntimeException.class, () -> MainReportServer.mainFunction(args, null));
        server = MainReportServer.getInstance();
        client = (IReportServer) Naming.lookup("rmi://127.0.0.1:" + rmiPort + "/ReportServer");
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            server.stopServer();
            UnicastRemoteObject.unexportObject(server, true);
        }
    }

    /**
     * Builds a request for the report with the value of its Name prompt, which sqlOfReport shows
     * is used in a LIKE clause.
     */
    private static Properties request(String report, String names) {
        Properties p = new Properties();
        p.setProperty("report", report);
        p.setProperty("prompt.Name", names);
        return p;
    }

    @Test
    void pdfWithSubreportThroughRmi() throws Exception {
        // The file is named after the report's base name plus "_" plus the second argument; the
        // result holds the path, then the page count.
        List<?> result = client.exportReportOnServerAndReturnPageCount(request("GlobalSettings.rpt", "%"), "WS1",
                dir.toString(), 1);
        assertEquals(dir.resolve("GlobalSettings_WS1.pdf").toString(), result.get(0));
        try (PDDocument pdf = Loader.loadPDF(new File((String) result.get(0)))) {
            assertEquals(2, pdf.getNumberOfPages());
            assertEquals(2, result.get(1));
            String text = new PDFTextStripper().getText(pdf);
            // (?s) lets .* cross line breaks, so the three texts only have to appear in this order
            // anywhere in the document.
            assertTrue(text.matches("(?s).*MAXREPORTROWS +I +1,000,000.*Database settings.*DEMO +en_US.*"), text);
        }
        // the PDF's bytes come through getReportData unchanged
        assertArrayEquals(Files.readAllBytes(Path.of((String) result.get(0))),
                client.getReportData((String) result.get(0)).getBytes(StandardCharsets.ISO_8859_1));
        // no record: nothing exported
        assertEquals(List.of(), client.exportReportOnServerAndReturnPageCount(request("GlobalSettings.rpt", "NONE%"),
                "WS1", dir.toString(), 1));
    }

    @Test
    void postScript() throws Exception {
        // MAX% keeps only names starting with MAX, which is why ARCHIVEFOLDER must be missing and
        // one page results.
        String file = client.exportReportToPostscript3(request("GlobalSettings.rpt", "MAX%"), "WS2", dir.toString());
        assertEquals(dir.resolve("GlobalSettings_WS2.ps").toString(), file);
        String ps = Files.readString(Path.of(file), StandardCharsets.ISO_8859_1);
        assertTrue(ps.startsWith("%!PS-Adobe-3.0\n%%Pages: 1\n"), ps);
        assertTrue(ps.matches("(?s).*\\(MAXEXPORTPAGES +I +2,500\\) show\n.*"), ps);
        assertFalse(ps.contains("ARCHIVEFOLDER"), ps);
        // A report that cannot be found gives null, not an exception.
        assertNull(client.exportReportToPostscript3(request("Missing.rpt", "%"), "WS2", dir.toString()));
        // no prompt value: the run fails and gives back the connections of the report and its subreport
        Properties noPrompt = request("GlobalSettings.rpt", "%");
        noPrompt.remove("prompt.Name");
        assertNull(client.exportReportToPostscript3(noPrompt, "WS2", dir.toString()));
        // Index 1 counts connections in use (poolFigures in ReportServerStartTest sees it go 0, 1,
        // 0), so 0 shows the failed run kept none.
        assertEquals(0, server.getConnectionPoolInformation()[1]);
    }

    @Test
    void finishListenerLogsTheExport() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // an afternoon hour, where the 12-hour and 24-hour forms differ
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.max(0, 13 - LocalTime.now(ZoneOffset.UTC).getHour()))));
        // DEBUG on the server's logger makes the finish listener write the lines checked below;
        // finally restores INFO and the zone for the other tests.
        Configurator.setLevel("obvatia.reportserver", Level.DEBUG);
        try {
            // Only the date and hour are compared, because minutes may differ between this line
            // and the log entry.
            String hour = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:").format(LocalDateTime.now());
            client.exportReportToPostscript3(request("GlobalSettings.rpt", "MAX%"), "WS3", dir.toString());
            String log = Files.readString(dir.resolve("log/ReportServerRollingFile.log"));
            // MAX% matches two rows, the same filter postScript uses.
            assertTrue(log.contains("Number of records this report has read from database: 2\n"), log);
            assertTrue(log.contains("Rendering start date: " + hour), log);
        } finally {
            Configurator.setLevel("obvatia.reportserver", Level.INFO);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void sqlOfReport() {
        // The SQL is returned with the {?Name} placeholder unfilled, and the "file:" prefix on the
        // name is accepted.
        assertEquals("SELECT NAME, TYPEOFVALUE, STRINGVALUE, NUMBERVALUE FROM GLOBALSETTING WHERE NAME LIKE {?Name} "
                + "ORDER BY NAME", server.getSQL(request("file:GlobalSettings.rpt", "%")));
    }

    @Test
    void reportPathPrefersCustomerFolderThenXml() throws Exception {
        Path reports = dir.resolve("reports");
        // The same report is placed under three folders: standard and customer as .rpt, and
        // absmodified as .xml.
        for (String f : new String[] {"standard/Orders.rpt", "customer/Orders.rpt", "absmodified/Orders.xml"}) {
            Files.createDirectories(reports.resolve(f).getParent());
            Files.writeString(reports.resolve(f), "title=Orders");
        }
        // Any folder given with the name is ignored; the customer copy wins while it exists.
        assertEquals("file:" + reports.resolve("customer/Orders.rpt"), Utils.getReportPath("C:\\any\\Orders.rpt"));
        Files.delete(reports.resolve("customer/Orders.rpt"));
        // Without the customer copy, the XML under absmodified wins over the standard .rpt.
        assertEquals("file:" + reports.resolve("absmodified/Orders.xml"), Utils.getReportPath("Orders.rpt"));
        // A name without an extension is still found, here as the standard .xml.
        assertEquals("file:" + reports.resolve("standard/DatabaseSettings.xml"), Utils.getReportPath("DatabaseSettings"));
        // When no folder has the report, the result is null.
        assertNull(Utils.getReportPath("Missing.rpt"));
    }

    @Test
    void numberSettingsNameFieldsWithThousandsSeparators() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("check"));
        // Trace: A and C are number fields with thousands separators, B has none, and D is not a
        // number; the subreport adds E from its header. The expected "A, E" shows that C, marked
        // suppress, and D are left out.
        Files.writeString(folder.resolve("Sums.rpt"), "detail=A:number:thousands B:number C:number:thousands:suppress"
                + " D:thousands\nsubreports=Sub.xml");
        Properties sub = new Properties();
        sub.setProperty("header", "E:number:thousands");
        try (var out = Files.newOutputStream(folder.resolve("Sub.xml"))) {
            sub.storeToXML(out, null);
        }
        Files.writeString(folder.resolve("Plain.rpt"), "detail=A:number");
        // The findings go to the error log in dir/log, not to a return value.
        new ReportsNumberSettings("pdf").checkReports("pdf", folder.toString());
        String log = Files.readString(dir.resolve("log/ReportServerErrorLog.log"));
        assertTrue(log.contains("Thousand separator CHECKED found in Sums.rpt. Fields are A, E\n"), log);
        // Plain.rpt has no thousands flag, so it gets no line.
        assertFalse(log.contains("found in Plain.rpt"), log);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick an unused loopback port; the socket is closed at once and
        // only the number is kept.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
