package obvatia.bl;

/**
 * Modules that a licence can enable.
 */
public enum ABSModules {
    /**
     * SNMP and ENTERPRISE are the only modules a licence can enable.
     */
    SNMP, ENTERPRISE
}
