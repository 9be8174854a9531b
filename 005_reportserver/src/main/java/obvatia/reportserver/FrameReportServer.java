/*
 * Swing window used in two modes. In the server process a manager is given at once and the window
 * is shown; in the GUI client MainUI drives connect and cancel, and the manager arrives later.
 * showState sends codes 4 and up to the connection state and lower codes to the server state, and
 * updateControls derives the labels and enabled buttons from both. Each UI change goes through
 * onEdt, so calls from remote or worker threads run on the event dispatch thread.
 */
package obvatia.reportserver;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.rmi.RemoteException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import obvatia.util.ExceptionHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main window of the Report Server and of its GUI client: the messages, the server's state, the
 * connection state (GUI client only) and the title with host:port, SID and user.
 * States 0, 2 and 3 are the server's (stopped, running, starting); 4, 5 and 6 the GUI client's
 * connection (connecting, not connected, connected).
 */
public class FrameReportServer extends JFrame implements IReportServerUI {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final MainUI mainUI;
    private final String version;
    /**
     * Volatile because setServerManager may run on any thread while button handlers and
     * showServerState read it.
     */
    private volatile IReportServerMgr serverManager;
    /**
     * -1 means unknown; the server window starts at 0 (stopped) and the client window starts at
     * -1.
     */
    private int serverState;
    /**
     * Starts at 5 (not connected), so in the client Connect is enabled at first.
     */
    private int connectionState = 5;

    private final DefaultListModel<String> messages = new DefaultListModel<>();
    private final JList<String> messageList = new JList<>(messages);
    final JLabel lblServerState = new JLabel();
    final JLabel lblConnection = new JLabel();
    private final JButton btnStart = new JButton("Start server");
    private final JButton btnStop = new JButton("Stop server");
    private final JButton btnConnect = new JButton("Connect");
    private final JButton btnCancel = new JButton("Cancel");

    /**
     * Window of the GUI client: connect and cancel through MainUI, start and stop through the
     * manager it connected to.
     */
    public FrameReportServer(MainUI mainUI, String version) {
        // No manager yet, so Start and Stop stay disabled until setServerManager and a connected
        // state.
        this(mainUI, null, version);
    }

    /**
     * Window of the server process, shown at once and parent of its error dialogs: start and stop
     * act on the server itself.
     */
    public FrameReportServer(IReportServerMgr server, String version) {
        this(null, server, version);
        setVisible(true);
        ExceptionHandler.setParentFrame(this);
    }

    private FrameReportServer(MainUI mainUI, IReportServerMgr server, String version) {
        this.mainUI = mainUI;
        this.serverManager = server;
        this.version = version;
        // The client cannot know the server's state before it connects.
        serverState = mainUI == null ? 0 : -1;
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Gives the title "Report Server <version>" with no connection part until a host is known.
        setTitle(null, -1, null, null);

        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bar.add(new JLabel("Server:"));
        bar.add(lblServerState);
        if (mainUI != null) {
            bar.add(new JLabel("   Connection:"));
            bar.add(lblConnection);
            bar.add(btnConnect);
            bar.add(btnCancel);
            btnConnect.addActionListener(e -> mainUI.connect());
            btnCancel.addActionListener(e -> mainUI.cancel());
        }
        bar.add(btnStart);
        bar.add(btnStop);
        btnStart.addActionListener(e -> callServer(true));
        btnStop.addActionListener(e -> callServer(false));
        add(bar, BorderLayout.NORTH);
        add(new JScrollPane(messageList), BorderLayout.CENTER);
        updateControls();
        setSize(900, 420);
        setLocationRelativeTo(null);
    }

    public void setServerManager(IReportServerMgr serverManager) {
        this.serverManager = serverManager;
        onEdt(this::updateControls);
    }

    /**
     * Asks the server for its state and shows it.
     */
    public void showServerState() throws RemoteException {
        // Requires a manager to have been set; the state goes through showState, so the remote
        // call itself runs on the caller's thread.
        showState(serverManager.getServerState());
    }

    @Override
    public void addMessage(String msg) {
        // The time is taken on the calling thread, before queueing, for example "14:03:07  Server
        // started".
        String line = LocalTime.now().format(TIME) + "  " + msg;
        onEdt(() -> {
            messages.addElement(line);
            // Scrolls to the newest line.
            messageList.ensureIndexIsVisible(messages.size() - 1);
        });
    }

    @Override
    public void showState(int state) {
        onEdt(() -> {
            // For example 6 only changes the connection; 5 also resets the server to unknown,
            // since it can no longer be reached; 2 sets the server to running.
            if (state >= 4) {
                connectionState = state;
                if (state == 5) {
                    serverState = -1;
                }
            } else {
                serverState = state;
            }
            updateControls();
        });
    }

    @Override
    public void setTitle(String host, int port, String dbSid, String dbUser) {
        // With version "6.1", host "srv", port 1099, SID "ORCL" and user "rep" the title is
        // "Report Server 6.1 - srv:1099 - SID ORCL - user rep".
        String title = "Report Server" + (version == null || version.isEmpty() ? "" : " " + version);
        if (host != null) {
            title += " - " + host + ":" + port + " - SID " + dbSid + " - user " + dbUser;
        }
        String text = title;
        // Copied into a final local because title is reassigned above and the lambda needs an
        // effectively final value.
        onEdt(() -> setTitle(text));
    }

    private void updateControls() {
        lblServerState.setText(stateText(serverState));
        lblConnection.setText(stateText(connectionState));
        // The server window needs only a manager; the client also needs connection state 6.
        boolean reachable = serverManager != null && (mainUI == null || connectionState == 6);
        // Start is allowed only when stopped, and Stop when running or starting; unknown (-1)
        // disables both.
        btnStart.setEnabled(reachable && serverState == 0);
        btnStop.setEnabled(reachable && (serverState == 2 || serverState == 3));
        btnConnect.setEnabled(connectionState == 5);
        btnCancel.setEnabled(connectionState == 4);
    }

    private static String stateText(int state) {
        switch (state) {
            case 0: return "stopped";
            case 2: return "running";
            case 3: return "starting";
            case 4: return "connecting ...";
            case 5: return "not connected";
            case 6: return "connected";
            default: return "unknown";
        }
    }

    private void callServer(boolean start) {
        // Read once, so the worker uses the manager present at the click even if it is replaced
        // meanwhile.
        IReportServerMgr manager = serverManager;
        // Both buttons stay disabled until a later showState or setServerManager runs
        // updateControls again.
        btnStart.setEnabled(false);
        btnStop.setEnabled(false);
        // The remote call runs on its own thread so a slow server does not block the event
        // dispatch thread.
        new Thread(() -> {
            try {
                if (start) {
                    manager.startServer();
                } else {
                    manager.stopServer();
                }
            } catch (RemoteException e) {
                LOGGER.error("", e);
                addMessage((start ? "Start" : "Stop") + " failed: " + e.getMessage());
            }
        }, start ? "StartServer" : "StopServer").start();
    }

    private static void onEdt(Runnable r) {
        // Runs at once when already on the event dispatch thread, which keeps calls from the
        // constructor or from listeners in order.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
