package obvatia.cleanroom.servlet;

import jakarta.servlet.ServletException;

import obvatia.cleanroom.model.ServletInitParams;
import obvatia.snmp.AbstractSnmpUtilsWeb;
import obvatia.snmp.AbstractSnmpWebClientServlet;
import obvatia.util.SingletonException;
import obvatia.webapp.snmp.SnmpUtilsWebClientCleanroomPackingInstructions;

/**
 * Starts the cleanroom packing instructions web client (loaded at start): takes its settings from
 * the web app's parameters and reports its health over SNMP until it is destroyed.
 */
public class WebClientCleanroomPackingInstructionsServlet extends AbstractSnmpWebClientServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void init() throws ServletException {
        // Must come before super.init. That starts the SNMP sampling, whose first sample runs at
        // once and asks getSelfTestStatus.
        ServletInitParams.getInstance().setRowsPerPageForGrids(getServletContext().getInitParameter("rowsPerPageForGrids"));
        super.init();
    }

    @Override
    protected AbstractSnmpUtilsWeb startSnmpUtils(String webAppPath) throws SingletonException {
        return new SnmpUtilsWebClientCleanroomPackingInstructions(this, webAppPath);
    }

    /** Passes when the grid settings are there. */
    @Override
    public int getSelfTestStatus() {
        // 1 passes and 2 fails. The value is null when the web app has no context parameter
        // rowsPerPageForGrids.
        return ServletInitParams.getInstance().getRowsPerPageForGrids() != null ? 1 : 2;
    }
}
