package obvatia.snmp.agent;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * Samples a client's health values with this JVM's memory and cpu; a trap is asked for when state
 * or self test status changed since the last sample.
 */
public class SnmpSampler {

    private static final int MB = 1024 * 1024;

    private int lastState = Integer.MIN_VALUE;
    private int lastSelfTestStatus = Integer.MIN_VALUE;

    public SNMPValuesDTO sample(String name, int state, int selfTestStatus) {
        SNMPValuesDTO dto = new SNMPValuesDTO();
        dto.setSendTrap(state != lastState || selfTestStatus != lastSelfTestStatus);
        lastState = state;
        lastSelfTestStatus = selfTestStatus;
        Runtime rt = Runtime.getRuntime();
        MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        double cpu = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
        dto.setState(state);
        dto.setName(name);
        dto.setMemoryInUse((int) ((rt.totalMemory() - rt.freeMemory()) / MB));
        dto.setSelfTestStatus(selfTestStatus);
        dto.setMaxHeapMemory((int) (rt.maxMemory() / MB));
        dto.setMaxPermGenMemory((int) (nonHeap.getMax() < 0 ? -1 : nonHeap.getMax() / MB));
        dto.setPermGenMemory((int) (nonHeap.getUsed() / MB));
        dto.setCpuUsage((int) Math.round(Math.max(cpu, 0) * 100));
        return dto;
    }
}
