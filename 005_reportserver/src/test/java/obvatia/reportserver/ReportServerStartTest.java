/*
 * Starts the server twice in startTwice on one temporary folder, with edited config, an H2
 * database in Oracle mode and one sample report. The first start is a child java process running
 * Main headless on this class path, whose output and exit code are kept. The second runs in this
 * JVM, where the exception mainFunction ends with is kept and the built instance stays available.
 * The tests check the refusal and the bindings, then use that instance for the pool, report
 * lookup, file access, diagnostics and callbacks; stop() shuts it down.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.*;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;
import com.inet.config.ConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import obvatia.reportserver.callback.ICallbackManagerRS;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the Report Server on a temporary copy of the sample install folder: once as a user does
 * (own JVM, through Main), then in this JVM, where the tests look behind the engine's licence check.
 */
class ReportServerStartTest {
    /**
     * Both runs end with this message: the child prints it after an error header, and the
     * in-process run throws it.
     */
    private static final String REFUSAL = "Property licenseKey from crystalclear.properties is invalid!";
    @TempDir
    static Path dir;
    static int rmiPort;
    static String userRunOutput;
    static int userRunExit;
    static MainReportServer server;
    static RuntimeException inProcessEnd;

    @BeforeAll
    static void startTwice() throws Exception {
        copy(Path.of("install"), dir);
        rmiPort = freePort();
        String url = "jdbc:h2:" + dir.resolve("db") + "/abs@localhost:1521:ABS;MODE=Oracle";
        edit("ReportServer.properties", "NSReportServerRMIPort=" + rmiPort, "ReportsPath=" + dir.resolve("reports"),
                "DBThinURL=" + url);
        edit("crystalclear.properties", "listener.port=" + freePort());
        try (Connection c = DriverManager.getConnection(url, "ABS", "tiger")) {
            c.createStatement().execute("RUNSCRIPT FROM 'classpath:/sql/abs-schema.sql'");
        }
        Files.createDirectories(dir.resolve("reports/standard"));
        // A nine-byte report file, which reportDetails finds under the name Sample.rpt.
        Files.writeString(dir.resolve("reports/standard/Sample.xml"), "<report/>");

        String[] args = {"-I", dir.toString(), "-NoGui"};
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-I",
                dir.toString(), "-NoGui").redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe; the read
        // ends when the child closes its output.
        userRunOutput = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the child has not ended within 60 seconds, the whole set-up fails.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        userRunExit = p.exitValue();

        MainReportServer.readArgsAndInitLog(args);
        MainReportServer.initLoggerContext();
        // The child has exited, so its registry port is free for this run, which also writes to
        // the same log files.
        inProcessEnd = assertThrows(RuntimeException.class, () -> MainReportServer.mainFunction(args, null));
        server = MainReportServer.getInstance();
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            server.stopServer();
            UnicastRemoteObject.unexportObject(server, true);
        }
    }

    @Test
    void userStartEndsWithTheLicenceRefusalAfterDatabaseAndRmi() throws Exception {
        // Exit code 1 and the refusal; the error log lines below show that the database, the
        // properties and the HTTP listener were reached first.
        assertEquals(1, userRunExit, userRunOutput);
        assertTrue(userRunOutput.contains("Error initializing Report Server!\n" + REFUSAL), userRunOutput);
        String errorLog = Files.readString(dir.resolve("log/ReportServerErrorLog.log"));
        assertTrue(errorLog.contains("Connected to Oracle database localhost:1521:ABS"), errorLog);
        assertTrue(errorLog.contains("Properties settings:"), errorLog);
        assertTrue(errorLog.contains("Report Server started (HTTP, listener port"), errorLog);
        assertEquals(REFUSAL, inProcessEnd.getMessage());
        // The in-process run's registry still binds both names after its exception.
        List<String> bound = Arrays.asList(Naming.list("rmi://127.0.0.1:" + rmiPort));
        assertTrue(bound.stream().anyMatch(n -> n.endsWith("/ReportServer")), bound.toString());
        assertTrue(bound.stream().anyMatch(n -> n.endsWith("/ReportServerManager")), bound.toString());
    }

    @Test
    void passwordEncryptedInFileAndStillUsable() throws Exception {
        String props = Files.readString(dir.resolve("config/ReportServer.properties"));
        // During start the plain password in the file was replaced by an AES-marked value.
        assertTrue(props.contains("DBPassword={AES}"), props);
        assertFalse(props.contains("tiger"));
        // the in-process start read the encrypted file: its pool works
        assertEquals(1, server.getSelfTestStatus());
    }

    @Test
    void poolFigures() throws Exception {
        // The first figure is 10 here; the second counts connections handed out, rising to 1 on a
        // borrow and back to 0 on close.
        assertArrayEquals(new int[] {10, 0}, server.getConnectionPoolInformation());
        Connection c = server.getDatabaseConnection(false, "Sample.rpt");
        assertEquals(1, server.getConnectionPoolInformation()[1]);
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
        server.closeDatabaseConnection(c);
        assertEquals(0, server.getConnectionPoolInformation()[1]);
    }

    @Test
    void reportDetails() throws Exception {
        // Sample.rpt resolves to Sample.xml in reports/standard, and the size is that file's nine
        // bytes.
        ReportDetails details = server.getReportDetails("Sample.rpt");
        assertEquals("Sample.xml", details.getReportName());
        assertEquals(dir.resolve("reports/standard").toString(), details.getPath());
        assertEquals(9, details.getFileSize());
        assertNull(server.getReportDetails("Missing.rpt"));
    }

    @Test
    void filesFetchedAndRemoved() throws Exception {
        Path file = Files.writeString(dir.resolve("export.txt"), "page 1");
        // getReportData reads a path outside the log folder, which getFile refuses.
        assertEquals("page 1", server.getReportData(file.toString()));
        // getFile and removeFile serve the log folder only
        assertThrows(IOException.class, () -> server.getFile(file.toString()));
        // A path that leaves the log folder through ".." gives false, and the file stays.
        assertFalse(server.removeFile(dir.resolve("log/../export.txt").toString()));
        assertTrue(Files.exists(file));
        // deleteFile removes the file even though it lies outside the log folder.
        server.deleteFile(file.toString());
        assertFalse(Files.exists(file));
    }

    @Test
    void diagnosticsWriteTheZip() throws Exception {
        // Starting diagnostics with id d1 turns log.engine on in the configuration with scope 4
        // and name ABS, and stopping turns it off and writes the zip.
        server.startDiagnostics("d1", "tester", 60_000, false);
        assertEquals("true", ConfigurationManager.getInstance().get(4, "ABS").getProperties().get("log.engine"));
        server.stopDiagnostics("d1", false);
        assertEquals("false", ConfigurationManager.getInstance().get(4, "ABS").getProperties().get("log.engine"));
        // The zip name is diagnostics-reportserver-, then host, underscore and RMI port, then "-"
        // and the id.
        File zip = dir.resolve("log/diagnostics-reportserver-localhost_" + rmiPort + "-d1.zip").toFile();
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("ReportServerErrorLog.log"));
            assertNotNull(z.getEntry("crystalclear.properties"));
            assertNotNull(z.getEntry("ReportServerRollingFile.log"));
        }
        // The name is appended directly to getLogFolder, so that folder string has to end with a
        // separator; RemoteInputStreamClient.wrap turns the remote stream into an InputStream.
        try (InputStream in = RemoteInputStreamClient.wrap(server.getFile(server.getLogFolder() + zip.getName()))) {
            assertArrayEquals(Files.readAllBytes(zip.toPath()), in.readAllBytes());
        }
        assertTrue(server.removeFile(zip.toString()));
        assertFalse(zip.exists());
        // Removing a file that is already gone still gives true, unlike the refused path in
        // filesFetchedAndRemoved.
        assertTrue(server.removeFile(zip.toString()));
    }

    @Test
    void callbackElementsCarryTheServerState() throws Exception {
        IReportServerMgr mgr = (IReportServerMgr) Naming.lookup("rmi://127.0.0.1:" + rmiPort + "/ReportServerManager");
        // State 2 is the code that FrameReportServer shows as running in MainUITest.
        assertEquals(2, mgr.getServerState());
        assertEquals(2, mgr.getCallbackObjectReportServerElements().getReportServerState());
        ICallbackManagerRS callbacks = mgr.getCallbackManager();
        callbacks.addCallbackObjectReportServer("gui-1");
        assertEquals(2, callbacks.getCallbackObjectReportServerElements("gui-1").getReportServerState());
        // An id that was never added gives null.
        assertNull(callbacks.getCallbackObjectReportServerElements("unknown"));
    }

    @Test
    void requiredPluginsPresent() {
        assertDoesNotThrow(server::validateINETPlugins);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Replaces each config line that starts with the key and "=" of a given line by the first such
     * given line; other lines stay, and keys missing from the file are not added. Example:
     * NSReportServerRMIPort=old becomes NSReportServerRMIPort=5123. A given line without "=" would
     * match, and replace, every line.
     */
    private static void edit(String file, String... lines) throws Exception {
        Path p = dir.resolve("config").resolve(file);
        List<String> content = Files.readAllLines(p).stream().map(l -> Arrays.stream(lines)
                .filter(n -> l.startsWith(n.substring(0, n.indexOf('=') + 1))).findFirst().orElse(l)).toList();
        Files.write(p, content);
    }

    /** Copies the install folder, leaving out the user's database in db/. */
    static void copy(Path from, Path to) throws Exception {
        // Files.walk lists a folder before its contents, so each target folder exists before files
        // are copied into it.
        try (var files = Files.walk(from)) {
            for (Path f : files.toList()) {
                // Resolving the relative path as a string keeps it valid even if the two roots lie
                // on different file systems.
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(t);
                } else if (!from.relativize(f).startsWith("db")) {
                    Files.copy(f, t);
                }
            }
        }
    }
}
