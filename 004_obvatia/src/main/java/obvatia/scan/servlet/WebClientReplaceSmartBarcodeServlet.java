package obvatia.scan.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import obvatia.util.ExceptionHandler;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.webapp.snmp.SnmpUtilsWebClientReplaceSmartBarcode;

/**
 * Starts the replace smart barcode web client (loaded at start): reports its health over SNMP
 * until it is destroyed.
 */
public class WebClientReplaceSmartBarcodeServlet extends HttpServlet implements IAbsSnmpEnabledServlet {

    private static final long serialVersionUID = 1L;

    private transient SnmpUtilsWebClientReplaceSmartBarcode snmpUtils;
    private volatile int serverState;

    @Override
    public void init() throws ServletException {
        serverState = 2;
        try {
            snmpUtils = new SnmpUtilsWebClientReplaceSmartBarcode(this, getServletContext().getRealPath("/"));
        } catch (Exception e) {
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

    /** Passes when the web client's start page is there. */
    @Override
    public int getSelfTestStatus() {
        try {
            return getServletContext().getResource("/index.xhtml") != null ? 1 : 2;
        } catch (Exception e) {
            return 2;
        }
    }
}
