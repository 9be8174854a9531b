package obvatia.snmp;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import obvatia.util.ExceptionHandler;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.util.SingletonException;

/**
 * Starts a web client (loaded at start): reports its health over SNMP until it is destroyed.
 */
public abstract class AbstractSnmpWebClientServlet extends HttpServlet implements IAbsSnmpEnabledServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the start failed; destroy checks for that.
     */
    private transient AbstractSnmpUtilsWeb snmpUtils;
    private volatile int serverState;

    /** Starts this web client's SNMP reporting for the web app at {@code webAppPath}. */
    protected abstract AbstractSnmpUtilsWeb startSnmpUtils(String webAppPath) throws SingletonException;

    @Override
    public void init() throws ServletException {
        // 2 while running, 0 after destroy, as reported in each sample.
        serverState = 2;
        try {
            // getRealPath may return null when the web app is not unpacked. Path.of then fails and
            // the exception is caught below.
            snmpUtils = startSnmpUtils(getServletContext().getRealPath("/"));
        } catch (Exception e) {
            // Logged only: the web client still starts, just without SNMP reporting.
            ExceptionHandler.handleWithLogOnly(e, "SNMP reporting of " + getServletName() + " not started");
        }
    }

    @Override
    public void destroy() {
        serverState = 0;
        if (snmpUtils != null) {
            snmpUtils.stop();
        }
    }

    @Override
    public int getServerState() {
        return serverState;
    }
}
