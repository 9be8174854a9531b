/*
 * Client-side poller. The constructor looks up the callback manager through MainUI's report server
 * manager and registers the identifier, so a remote or lookup failure surfaces before any thread
 * starts. run then asks the manager for this identifier's elements each second and shows their
 * state in the frame, skipping null replies. A RemoteException ends the loop, reports the loss,
 * shows state 5 and clears the manager in MainUI; an interrupt ends it silently.
 */
package obvatia.reportserver.callback;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import javax.naming.NamingException;

import obvatia.reportserver.FrameReportServer;
import obvatia.reportserver.MainUI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers the GUI client with the server's callback manager under an identifier and keeps the
 * window's server state current from it, once a second, until the connection breaks.
 */
public class CallbackThread extends Thread {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final long INTERVAL_MILLIS = 1000;

    private final String identifier;
    private final FrameReportServer frame;
    private final ICallbackManagerRS callbackManager;

    public CallbackThread(String identifier, FrameReportServer frame)
            throws RemoteException, NamingException, NotBoundException, MalformedURLException {
        super("CallbackThread-" + identifier);
        // Daemon, so a running poller never keeps the client JVM from exiting.
        setDaemon(true);
        this.identifier = identifier;
        this.frame = frame;
        callbackManager = MainUI.getInstance().getReportServerManager().getCallbackManager();
        callbackManager.addCallbackObjectReportServer(identifier);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                ICallbackObjectReportServerElements elements =
                        callbackManager.getCallbackObjectReportServerElements(identifier);
                if (elements != null) {
                    frame.showState(elements.getReportServerState());
                }
                Thread.sleep(INTERVAL_MILLIS);
            }
        } catch (RemoteException e) {
            LOGGER.error("", e);
            frame.addMessage("Connection to the Report Server lost");
            frame.showState(5);
            // the next connect looks the server up again
            MainUI.getInstance().setReportServerManager(null);
        } catch (InterruptedException e) {
            // Sleep cleared the interrupt flag when it threw, so it is set again for the thread's
            // owner to see.
            Thread.currentThread().interrupt();
        }
    }
}
