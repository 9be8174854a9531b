package obvatia.scan.servlet;

import obvatia.snmp.AbstractSnmpUtilsWeb;
import obvatia.snmp.AbstractSnmpWebClientServlet;
import obvatia.util.SingletonException;
import obvatia.webapp.snmp.SnmpUtilsWebClientReplaceSmartBarcode;

/**
 * Starts the replace smart barcode web client (loaded at start): reports its health over SNMP
 * until it is destroyed.
 */
public class WebClientReplaceSmartBarcodeServlet extends AbstractSnmpWebClientServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected AbstractSnmpUtilsWeb startSnmpUtils(String webAppPath) throws SingletonException {
        return new SnmpUtilsWebClientReplaceSmartBarcode(this, webAppPath);
    }

    /** Passes when the web client's start page is there. */
    @Override
    public int getSelfTestStatus() {
        try {
            // 1 passes and 2 fails. Any exception counts as a failure, so sampling goes on.
            return getServletContext().getResource("/index.xhtml") != null ? 1 : 2;
        } catch (Exception e) {
            return 2;
        }
    }
}
