package obvatia.util;

/**
 * A web client whose health values are reported over SNMP.
 */
public interface IAbsSnmpEnabledServlet {

    /** The web client's name as reported. */
    String getServletName();

    /** 2 while the web client is started, 0 otherwise. */
    int getServerState();

    /** 1 when the self test passed, 2 when it failed, -1 when it did not run. */
    int getSelfTestStatus();
}
