package obvatia.snmp.agent;

/**
 * One sample of a program's health values, as the SNMP agent reports them (memory in MB, cpu in %).
 */
public class SNMPValuesDTO {

    private boolean sendTrap;
    private int state;
    private String name;
    private int memoryInUse;
    private int selfTestStatus;
    private int maxHeapMemory;
    private int maxPermGenMemory;
    private int permGenMemory;
    private int cpuUsage;

    public boolean isSendTrap() {
        return sendTrap;
    }

    public void setSendTrap(boolean sendTrap) {
        this.sendTrap = sendTrap;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMemoryInUse() {
        return memoryInUse;
    }

    public void setMemoryInUse(int memoryInUse) {
        this.memoryInUse = memoryInUse;
    }

    public int getSelfTestStatus() {
        return selfTestStatus;
    }

    public void setSelfTestStatus(int selfTestStatus) {
        this.selfTestStatus = selfTestStatus;
    }

    public int getMaxHeapMemory() {
        return maxHeapMemory;
    }

    public void setMaxHeapMemory(int maxHeapMemory) {
        this.maxHeapMemory = maxHeapMemory;
    }

    public int getMaxPermGenMemory() {
        return maxPermGenMemory;
    }

    public void setMaxPermGenMemory(int maxPermGenMemory) {
        this.maxPermGenMemory = maxPermGenMemory;
    }

    public int getPermGenMemory() {
        return permGenMemory;
    }

    public void setPermGenMemory(int permGenMemory) {
        this.permGenMemory = permGenMemory;
    }

    public int getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }
}
