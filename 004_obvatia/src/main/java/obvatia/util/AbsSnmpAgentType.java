package obvatia.util;

/**
 * The programs that report their health values to the SNMP agent, one entry each.
 */
public enum AbsSnmpAgentType {
    REPORTSERVER,
    WEBCLIENTREPLACESMARTBARCODE,
    WEBCLIENTCLEANROOMPACKINGINSTRUCTIONS
}
