package obvatia.util;

import obvatia.reportserver.MainReportServer;
import obvatia.snmp.agent.ABSSnmpAgent;
import obvatia.snmp.agent.SNMPValuesDTO;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.rmi.RemoteException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Feeds the Report Server's health values to the SNMP agent: settings SNMPPort (agent port on
 * 127.0.0.1), SNMPTrapReceiver ("host/port", optional), SNMPInterval (seconds) of
 * ReportServer.properties. A trap is asked for when state or self test status changed.
 */
public final class ABSSnmpUtils {
    private static final int MB = 1024 * 1024;

    private ABSSnmpUtils() {
    }

    /** params[0] is the MainReportServer whose values are sent. */
    public static Timer createAndScheduleSNMPTimer(AbsSnmpAgentType type, Object[] params) {
        MainReportServer server = (MainReportServer) params[0];
        String port = server.getStringPropertyValue("SNMPPort");
        String interval = server.getStringPropertyValue("SNMPInterval");
        ABSSnmpAgent agent;
        try {
            agent = ABSSnmpAgent.start(type, port == null ? 16161 : Integer.parseInt(port.trim()),
                    server.getStringPropertyValue("SNMPTrapReceiver"));
        } catch (IOException | RuntimeException e) {
            ExceptionHandler.handleWithLogOnly(e, "SNMP agent could not be started: " + e.getMessage());
            return null;
        }
        Timer timer = new Timer("SNMP " + type, true);
        timer.schedule(new TimerTask() {
            private int lastState = Integer.MIN_VALUE;
            private int lastSelfTestStatus = Integer.MIN_VALUE;

            @Override
            public void run() {
                SNMPValuesDTO dto = new SNMPValuesDTO();
                try {
                    dto.setState(server.getServerState());
                } catch (RemoteException e) {
                    dto.setState(-1);
                }
                dto.setSelfTestStatus(server.getSelfTestStatus());
                dto.setSendTrap(dto.getState() != lastState || dto.getSelfTestStatus() != lastSelfTestStatus);
                lastState = dto.getState();
                lastSelfTestStatus = dto.getSelfTestStatus();
                Runtime rt = Runtime.getRuntime();
                MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
                double cpu = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                        .getProcessCpuLoad();
                dto.setName("ReportServer");
                dto.setMemoryInUse((int) ((rt.totalMemory() - rt.freeMemory()) / MB));
                dto.setMaxHeapMemory((int) (rt.maxMemory() / MB));
                dto.setMaxPermGenMemory((int) (nonHeap.getMax() < 0 ? -1 : nonHeap.getMax() / MB));
                dto.setPermGenMemory((int) (nonHeap.getUsed() / MB));
                dto.setCpuUsage((int) Math.round(Math.max(cpu, 0) * 100));
                agent.setInfo(type, dto);
            }
        }, 0, 1000L * (interval == null ? 60 : Long.parseLong(interval.trim())));
        return timer;
    }

    public static void stopSNMPAgent(AbsSnmpAgentType type) {
        ABSSnmpAgent.stop(type);
    }
}
