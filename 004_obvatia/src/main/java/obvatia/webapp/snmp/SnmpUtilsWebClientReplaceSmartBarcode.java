/*
 * Reports the replace smart barcode web client's status to the SNMP agent. The constructor passes
 * the servlet and web app path to AbstractSnmpUtilsWeb with this client's agent type. setAppInfo
 * copies its nine arguments into a new SNMPValuesDTO and stores it through the agent setter for
 * this client.
 */
package obvatia.webapp.snmp;

import obvatia.snmp.AbstractSnmpUtilsWeb;
import obvatia.snmp.agent.SNMPValuesDTO;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.util.SingletonException;

public class SnmpUtilsWebClientReplaceSmartBarcode extends AbstractSnmpUtilsWeb  {
	
	public SnmpUtilsWebClientReplaceSmartBarcode(IAbsSnmpEnabledServlet webClientReplaceSmartBarcodeServlet, String webAppPath) throws SingletonException {
		
		// A SingletonException thrown by the base constructor is not caught here and reaches
		// whoever creates this object.
		super(webClientReplaceSmartBarcodeServlet, AbsSnmpAgentType.WEBCLIENTREPLACESMARTBARCODE, webAppPath);
		
	}

	@Override
	protected void setAppInfo(boolean sendTrap, int state, String name, int memoryInUse, int selfTestStatus, int maxHeapMemory, int maxPermGenMemory, int permGenMemory, int cpuUsage) {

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
		
		// The agent keeps this client's values apart from other clients, such as the cleanroom
		// packing instructions client.
		snmpAgent.setWebClientReplaceSmartBarcodeInfo(snmpValuesDTO);
		
	}
	
}
