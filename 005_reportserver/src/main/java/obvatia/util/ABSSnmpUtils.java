/*
 * Starts an SNMP agent for the given type and a daemon Timer that samples the server's state and
 * self-test status into it at once and then at each interval. It returns null when the agent
 * cannot start, else the timer, which the caller cancels; stopSNMPAgent stops the agent
 * separately.
 */
package obvatia.util;

import obvatia.reportserver.MainReportServer;
import obvatia.snmp.agent.ABSSnmpAgent;
import obvatia.snmp.agent.SnmpSampler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Feeds the Report Server's health values to the SNMP agent: settings SNMPPort (agent port on
 * 127.0.0.1), SNMPTrapReceiver ("host/port", optional), SNMPInterval (seconds) of
 * ReportServer.properties.
 */
public final class ABSSnmpUtils {
    private ABSSnmpUtils() {
    }

    /** params[0] is the MainReportServer whose values are sent. */
    public static Timer createAndScheduleSNMPTimer(AbsSnmpAgentType type, Object[] params) {
        MainReportServer server = (MainReportServer) params[0];
        String port = server.getStringPropertyValue("SNMPPort");
        String interval = server.getStringPropertyValue("SNMPInterval");
        ABSSnmpAgent agent;
        try {
            // Without SNMPPort the port is 16161; a non-numeric value throws
            // NumberFormatException, which the catch below logs and turns into a null result.
            agent = ABSSnmpAgent.start(type, port == null ? 16161 : Integer.parseInt(port.trim()),
                    server.getStringPropertyValue("SNMPTrapReceiver"));
        } catch (IOException | RuntimeException e) {
            ExceptionHandler.handleWithLogOnly(e, "SNMP agent could not be started: " + e.getMessage());
            return null;
        }
        // Daemon, so sampling does not keep the process alive.
        Timer timer = new Timer("SNMP " + type, true);
        SnmpSampler sampler = new SnmpSampler();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int state;
                try {
                    // A failed state read is sent as -1 instead of ending the timer.
                    state = server.getServerState();
                } catch (RemoteException e) {
                    state = -1;
                }
                agent.setInfo(type, sampler.sample("ReportServer", state, server.getSelfTestStatus()));
            }
        }, 0, 1000L * (interval == null ? 60 : Long.parseLong(interval.trim())));
        return timer;
    }

    public static void stopSNMPAgent(AbsSnmpAgentType type) {
        ABSSnmpAgent.stop(type);
    }
}
