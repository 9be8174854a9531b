/*
 * Reports the cleanroom packing instructions web client's status to the SNMP agent. The
 * constructor registers the servlet and web app path with AbstractSnmpUtilsWeb under this client's
 * agent type. setAppInfo copies its nine arguments into a fresh SNMPValuesDTO and hands it to the
 * agent setter reserved for this client.
 */
package obvatia.webapp.snmp;

import obvatia.snmp.AbstractSnmpUtilsWeb;
import obvatia.snmp.agent.SNMPValuesDTO;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.util.SingletonException;

public class SnmpUtilsWebClientCleanroomPackingInstructions extends AbstractSnmpUtilsWeb  {
	
	public SnmpUtilsWebClientCleanroomPackingInstructions(IAbsSnmpEnabledServlet webClientCleanroomPackingInstructionsServlet, String webAppPath) throws SingletonException {
		
		// The agent type identifies this application to the base class; a SingletonException from
		// the base constructor propagates to the caller.
		super(webClientCleanroomPackingInstructionsServlet, AbsSnmpAgentType.WEBCLIENTCLEANROOMPACKINGINSTRUCTIONS, webAppPath);
		
	}

	@Override
	protected void setAppInfo(boolean sendTrap, int state, String name, int memoryInUse, int selfTestStatus, int maxHeapMemory, int maxPermGenMemory, int permGenMemory, int cpuUsage) {

		// A new DTO is built on each call, so no report reuses the object from a previous one.
		SNMPValuesDTO snmpValuesDTO = new SNMPValuesDTO();
		snmpValuesDTO.setSendTrap(sendTrap);
		snmpValuesDTO.setState(state);
		snmpValuesDTO.setName(name);
		snmpValuesDTO.setMemoryInUse(memoryInUse);
		snmpValuesDTO.setSelfTestStatus(selfTestStatus);
		snmpValuesDTO.setMaxHeapMemory(maxHeapMemory);
		snmpValuesDTO.setMaxPermGenMemory(maxPermGenMemory);
		snmpValuesDTO.setPermGenMemory(permGenMemory);
		snmpValuesDTO.setCpuUsage(cpuUsage);
		
		// snmpAgent is inherited from the base class, and this setter is the one slot specific to
		// this client.
		snmpAgent.setWebClientCleanroomPackingInstructionsInfo(snmpValuesDTO);
		
	}
	
}
