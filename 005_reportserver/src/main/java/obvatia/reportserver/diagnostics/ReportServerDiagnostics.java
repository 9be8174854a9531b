/*
 * Collects report-server diagnostics for a single session at a time, through a process-wide
 * singleton. start records the session's id, host, port and heap-dump flag, clears old .rpt files
 * and cc.log from the log folder, and launches a DiagnosticsThread with the maximum duration and
 * this object as its Stoppable. stop gathers the error log, crystalclear.properties, rolling log
 * files, .rpt files, the Crystal Clear log and, if requested, two heap dumps into one zip in the
 * log folder. It then deletes the gathered .rpt files, cc.log and heap dumps. The started flag
 * makes repeated start or stop calls do nothing.
 */
package obvatia.reportserver.diagnostics;

import obvatia.diagnostics.DiagnosticsThread;
import obvatia.diagnostics.Stoppable;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ReportServerDiagnostics implements Stoppable {
    private static final String CC_LOG = "cc.log";

    private boolean started;

    private String id = "";

    private boolean createHeapDump;

    private DiagnosticsThread reportServerDiagnosticsThread;

    private String hostName;

    private int portNumber = -1;

    /**
     * The holder class is loaded only on the first getInstance call, so the single instance is
     * created lazily and the JVM's class initialisation makes that creation thread-safe.
     */
    private static class ReportServerDiagnosticsHolder {
        private static ReportServerDiagnostics instance = new ReportServerDiagnostics();
    }

    private ReportServerDiagnostics() {
        // singleton
    }

    public static ReportServerDiagnostics getInstance() {
        return ReportServerDiagnosticsHolder.instance;
    }

    /**
     * Returns at once while a session is running, so a second start keeps the first session's id,
     * host, port and flag until stop runs.
     */
    public synchronized void start(String id, String user, long maximumDuration, String hostName, int portNumber, boolean createHeapDump) {
        if (started) {
            return;
        }

        started = true;

        this.id = id;

        this.hostName = hostName;

        this.portNumber = portNumber;

        this.createHeapDump = createHeapDump;

        // Clearing before the thread starts means the .rpt files and default cc.log archived later
        // were written during this session; a failure here is only logged and the session still
        // starts.
        try {
            clearLogFolder();

        } catch (IOException ioe) {
            ExceptionHandler.handleWithLogOnly(ioe, "An exception occurred while trying to clear the log folder for diagnostics!");
        }

        reportServerDiagnosticsThread = new DiagnosticsThread(maximumDuration, this, "ReportServerDiagnostics");

        reportServerDiagnosticsThread.start();
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }

        // The flag is cleared before archiving, so isStarted reports false while the zip is being
        // built and a following start can begin a new session.
        started = false;

        reportServerDiagnosticsThread.requestStop();

        try {
            zipDiagnosticFiles();

        } catch (IOException ioe) {
            ExceptionHandler.handleWithLogOnly(ioe, "An exception occurred while trying to archive the report server folder for diagnostics!");
        }
    }

    /**
     * Builds a list of file paths, zips them in one call, then removes the session's files; an
     * IOException from reading crystalclear.properties, clearing the folder or deleting a heap
     * dump reaches stop, which logs it.
     */
    protected void zipDiagnosticFiles() throws IOException {
        String logFolder = ABSFolders.getInstance().getLogFolder();

        String configFolder = ABSFolders.getInstance().getConfigFolder();

        List<String> files = new ArrayList<>();

        String reportServerErrorLog = logFolder + ExceptionHandler.getFileName("", "ReportServerErrorLog");

        files.add(reportServerErrorLog);

        String crystalClearPropertiesFile = configFolder + "crystalclear.properties";

        files.add(crystalClearPropertiesFile);

        File dirLog = new File(ABSFolders.getInstance().getLogFolderNEW());

        // listFiles returns null when the folder is missing or unreadable, which leaves the
        // rolling log files out of the archive.
        File[] dirLogFiles = dirLog.listFiles();

        if (dirLogFiles != null) {
            for (File file : dirLogFiles) {
                if (file.getName().contains("ReportServerRollingFile")) {
                    files.add(file.getAbsolutePath());
                }
            }
        }

        // Only .rpt files directly in the log folder are archived, while clearLogFolder also
        // deletes them from subfolders.
        File[] reportFiles = Paths.get(ABSFolders.getInstance().getLogFolder()).toFile().listFiles((dir, filename) -> filename.endsWith(".rpt"));

        if (reportFiles != null) {
            for (File reportFile : reportFiles) {
                files.add(reportFile.getAbsolutePath());
            }
        }

        try (InputStream crystalClearPropertiesFileInputStream = new FileInputStream(crystalClearPropertiesFile)) {
            Properties crystalClearProperties = new Properties();

            crystalClearProperties.load(crystalClearPropertiesFileInputStream);

            String logFile = crystalClearProperties.getProperty("log.file");

            // A missing or empty log.file setting falls back to cc.log in the log folder, the same
            // name clearLogFolder deletes afterwards.
            if ((logFile == null) || (logFile.isEmpty())) {
                logFile = ABSFolders.getInstance().getLogFolder() + CC_LOG;
            }

            files.add(logFile);
        }

        String heapDumpBegin = logFolder + "heapdump-" + this.id + "-begin.hprof";

        String heapDumpEnd = logFolder + "heapdump-" + this.id + "-end.hprof";

        if (createHeapDump) {
            files.add(heapDumpBegin);

            files.add(heapDumpEnd);
        }

        // A zip failure is logged here rather than thrown, so the cleanup below still runs even
        // when no archive was written.
        try {
            ABSFileUtils.zipFiles(files, logFolder + getDiagnosticsFileZipName(this.id, this.hostName, this.portNumber));
        } catch (IOException ioe) {
            ExceptionHandler.handleWithLogOnly(ioe, "An exception has occurred while archiving files: " + ioe.getMessage());
        }

        clearLogFolder();

        if (createHeapDump) {
            // Files.delete throws if either dump is absent, which skips the second delete and is
            // logged by stop.
            Files.delete(Paths.get(heapDumpBegin));

            Files.delete(Paths.get(heapDumpEnd));
        }
    }

    /**
     * Walks the log folder and its subfolders, deleting every file ending in .rpt or named exactly
     * cc.log; a file that cannot be deleted is logged and the walk continues.
     */
    protected void clearLogFolder() throws IOException {
        Files.walkFileTree(Paths.get(ABSFolders.getInstance().getLogFolder()), new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attr) {
                if (file.getFileName().toString().endsWith(".rpt") || CC_LOG.equals(file.getFileName().toString())) {
                    try {
                        Files.delete(file);

                    } catch (IOException ioe) {
                        ExceptionHandler.handleWithLogOnly(ioe, "Could not delete file " + file + " while cleaning log folder for diagnostics!");
                    }
                }

                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * For host "srv", port 8080 and id "abc" this gives
     * "diagnostics-reportserver-srv_8080-abc.zip", which clearLogFolder leaves in place.
     */
    private static String getDiagnosticsFileZipName(String id, String hostName, int portNumber) {
        return "diagnostics-reportserver-" + hostName + "_" + portNumber + "-" + id + ".zip";
    }

    public boolean isStarted() {
        return started;
    }
}
