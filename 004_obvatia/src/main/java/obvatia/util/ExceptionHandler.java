package obvatia.util;

import java.awt.Component;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reports exceptions and messages: to log4j and, once set, to the program's error log file, and in
 * a dialog where the program has a parent frame.
 */
public final class ExceptionHandler {

    private static final Logger LOG = LogManager.getLogger();

    private static PrintStream errorLog;
    private static Component parentFrame;
    private static int workingMode = 1;

    private ExceptionHandler() {
    }

    /** The error log file's name: {@code folder} (ending with a separator, or empty) and base name. */
    public static String getFileName(String folder, String baseName) {
        return folder + baseName + ".log";
    }

    /** Appends from now on to the error log file {@link #getFileName(String, String)}. */
    public static synchronized void setLogFileName(String folder, String baseName) {
        String fileName = getFileName(folder, baseName);
        try {
            PrintStream out = new PrintStream(new FileOutputStream(fileName, true), true, StandardCharsets.UTF_8);
            if (errorLog != null) {
                errorLog.close();
            }
            errorLog = out;
        } catch (IOException e) {
            LOG.error("Cannot open the error log " + fileName, e);
        }
    }

    /** The error log: the file set by {@link #setLogFileName(String, String)}, else standard error. */
    public static synchronized PrintStream getErrorLog() {
        return errorLog != null ? errorLog : System.err;
    }

    /** The frame error dialogs belong to; without one no dialog is shown. */
    public static synchronized void setParentFrame(Component frame) {
        parentFrame = frame;
    }

    /** 0 is the debug mode, 1 the normal one. */
    public static synchronized void setWorkingMode(int mode) {
        workingMode = mode;
    }

    public static synchronized boolean isDebugWorkingMode() {
        return workingMode == 0;
    }

    public static synchronized void addToLog(String s) {
        LOG.info(s);
        if (errorLog != null) {
            errorLog.println(LocalDateTime.now() + " " + s);
        }
    }

    public static synchronized void handleWithLogOnly(Throwable e, String message) {
        String text = message == null ? String.valueOf(e) : message;
        LOG.error(text, e);
        if (errorLog != null) {
            errorLog.println(LocalDateTime.now() + " " + text);
            if (e != null) {
                e.printStackTrace(errorLog);
            }
        }
    }

    public static void handle(Throwable e) {
        handle(e, null);
    }

    /** Logs the exception and shows it in a dialog over the parent frame, if there is one. */
    public static void handle(Throwable e, String message) {
        handleWithLogOnly(e, message);
        Component frame;
        synchronized (ExceptionHandler.class) {
            frame = parentFrame;
        }
        if (frame != null) {
            String text = message == null ? String.valueOf(e) : message;
            Runnable dialog = () -> JOptionPane.showMessageDialog(frame, text, "Error", JOptionPane.ERROR_MESSAGE);
            try {
                // waits for the dialog: callers may end the program right after
                if (SwingUtilities.isEventDispatchThread()) {
                    dialog.run();
                } else {
                    SwingUtilities.invokeAndWait(dialog);
                }
            } catch (InterruptedException | java.lang.reflect.InvocationTargetException ex) {
                handleWithLogOnly(ex, null);
            }
        }
    }

    public static void handleWithDialog(Throwable e, String message) {
        handle(e, message);
    }
}
