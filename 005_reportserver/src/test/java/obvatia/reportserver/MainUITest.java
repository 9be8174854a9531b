/*
 * Tests MainUI through one shared instance and skips the window test where there is no display.
 * The RMI lookup URL is built from properties, with defaults when they are missing. The number of
 * connect attempts follows from the private delay field, which is set by reflection. A
 * FrameReportServer's labels and title follow the state codes and connection details given to it.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainUITest {

    /**
     * All tests share this instance, and the attempts test rewrites its delaySeconds, so no test
     * may rely on that field's first value.
     */
    private static MainUI ui;

    @BeforeAll
    static void create() {
        // "-I" without a folder prints the usage and stops the set-up before any window
        ui = new MainUI(new String[] {"-I"});
    }

    @Test
    void lookupUrlFromProperties() {
        Properties props = new Properties();
        // With empty properties the host falls back to localhost and the port to 2004.
        assertEquals("rmi://localhost:2004/ReportServerManager", ui.getLookupReportServer(props));
        props.setProperty("NSReportServerHost", "127.0.0.1");
        props.setProperty("NSReportServerRMIPort", "4711");
        assertEquals("rmi://127.0.0.1:4711/ReportServerManager", ui.getLookupReportServer(props));
    }

    @Test
    void attemptsFromDelay() throws Exception {
        assertEquals(1, attempts(0));
        assertEquals(1, attempts(9));
        assertEquals(3, attempts(25));
    }

    private static int attempts(int delaySeconds) throws Exception {
        Field delay = MainUI.class.getDeclaredField("delaySeconds");
        delay.setAccessible(true);
        delay.setInt(ui, delaySeconds);
        // ThreadConnect is an inner class, so it is created on ui, and the test relies on
        // maxAttempts being fixed from delaySeconds when the object is built.
        return ui.new ThreadConnect().maxAttempts;
    }

    @Test
    void frameShowsStateAndTitle() throws Exception {
        // assumeFalse marks the test as skipped, not failed, because a JFrame cannot be created on
        // a headless JVM.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        FrameReportServer frame = new FrameReportServer(ui, "2.1");
        try {
            frame.showState(6);
            frame.showState(2);
            frame.setTitle("HOST", 2004, "ABS", "abs");
            // An empty task run with invokeAndWait lets any updates that showState and setTitle
            // queued on the event thread run first, so the asserts below see them.
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals("connected", frame.lblConnection.getText());
            assertEquals("running", frame.lblServerState.getText());
            assertEquals("Report Server 2.1 - HOST:2004 - SID ABS - user abs", frame.getTitle());

            // State 5 shows not connected and unknown; a null host and SID with port -1 leave only
            // the name and version in the title.
            frame.showState(5);
            frame.setTitle(null, -1, null, null);
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals("not connected", frame.lblConnection.getText());
            assertEquals("unknown", frame.lblServerState.getText());
            assertEquals("Report Server 2.1", frame.getTitle());
        } finally {
            // dispose in finally releases the window even when an assert fails.
            frame.dispose();
        }
    }
}
