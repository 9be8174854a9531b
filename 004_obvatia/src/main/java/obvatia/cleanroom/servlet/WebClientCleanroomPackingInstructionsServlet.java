package obvatia.cleanroom.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import obvatia.cleanroom.model.ServletInitParams;
import obvatia.util.ExceptionHandler;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.webapp.snmp.SnmpUtilsWebClientCleanroomPackingInstructions;

/**
 * Starts the cleanroom packing instructions web client (loaded at start): takes its settings from
 * the web app's parameters and reports its health over SNMP until it is destroyed.
 */
public class WebClientCleanroomPackingInstructionsServlet extends HttpServlet implements IAbsSnmpEnabledServlet {

    private static final long serialVersionUID = 1L;

    private transient SnmpUtilsWebClientCleanroomPackingInstructions snmpUtils;
    private volatile int serverState;

    @Override
    public void init() throws ServletException {
        ServletInitParams.getInstance().setRowsPerPageForGrids(getServletContext().getInitParameter("rowsPerPageForGrids"));
        serverState = 2;
        try {
            snmpUtils = new SnmpUtilsWebClientCleanroomPackingInstructions(this, getServletContext().getRealPath("/"));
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

    /** Passes when the grid settings are there. */
    @Override
    public int getSelfTestStatus() {
        return ServletInitParams.getInstance().getRowsPerPageForGrids() != null ? 1 : 2;
    }
}
