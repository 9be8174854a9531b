package obvatia.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import obvatia.snmp.agent.ABSSnmpAgent;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.util.SingletonException;

/**
 * Reports a web client's health values to the SNMP agent: one instance per agent type, a timer
 * samples the values and hands them to {@link #setAppInfo}. The settings are read from
 * {@code WEB-INF/snmp.properties} of the web app: {@code snmp.port} (the agent's port on
 * 127.0.0.1), {@code snmp.trapReceiver} ("host/port", optional) and {@code snmp.interval} (seconds
 * between samples). A trap is asked for when state or self test status changed since the last sample.
 */
public abstract class AbstractSnmpUtilsWeb {

    private static final Set<AbsSnmpAgentType> RUNNING = EnumSet.noneOf(AbsSnmpAgentType.class);
    private static final int MB = 1024 * 1024;

    protected ABSSnmpAgent snmpAgent;

    private final IAbsSnmpEnabledServlet servlet;
    private final AbsSnmpAgentType type;
    private final Timer timer;
    private int lastState = Integer.MIN_VALUE;
    private int lastSelfTestStatus = Integer.MIN_VALUE;

    protected AbstractSnmpUtilsWeb(IAbsSnmpEnabledServlet servlet, AbsSnmpAgentType type, String webAppPath) throws SingletonException {
        synchronized (RUNNING) {
            if (!RUNNING.add(type)) {
                throw new SingletonException("SNMP reporting of " + type + " is already running");
            }
        }
        this.servlet = servlet;
        this.type = type;
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(webAppPath, "WEB-INF", "snmp.properties"))) {
            settings.load(in);
            snmpAgent = ABSSnmpAgent.start(type, Integer.parseInt(settings.getProperty("snmp.port", "16161").trim()),
                settings.getProperty("snmp.trapReceiver"));
        } catch (IOException e) {
            synchronized (RUNNING) {
                RUNNING.remove(type);
            }
            throw new UncheckedIOException(e);
        }
        long interval = Long.parseLong(settings.getProperty("snmp.interval", "60").trim()) * 1000;
        timer = new Timer("SNMP " + type, true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, 0, interval);
    }

    private void sample() {
        int state = servlet.getServerState();
        int selfTestStatus = servlet.getSelfTestStatus();
        boolean sendTrap = state != lastState || selfTestStatus != lastSelfTestStatus;
        lastState = state;
        lastSelfTestStatus = selfTestStatus;
        Runtime rt = Runtime.getRuntime();
        MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        double cpu = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
        setAppInfo(sendTrap, state, servlet.getServletName(), (int) ((rt.totalMemory() - rt.freeMemory()) / MB), selfTestStatus,
            (int) (rt.maxMemory() / MB), (int) (nonHeap.getMax() < 0 ? -1 : nonHeap.getMax() / MB), (int) (nonHeap.getUsed() / MB),
            (int) Math.round(Math.max(cpu, 0) * 100));
    }

    /** Stops the sampling and drops this web client's values from the agent. */
    public void stop() {
        timer.cancel();
        ABSSnmpAgent.stop(type);
        synchronized (RUNNING) {
            RUNNING.remove(type);
        }
    }

    protected abstract void setAppInfo(boolean sendTrap, int state, String name, int memoryInUse, int selfTestStatus,
        int maxHeapMemory, int maxPermGenMemory, int permGenMemory, int cpuUsage);
}
