package obvatia.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import obvatia.snmp.agent.ABSSnmpAgent;
import obvatia.snmp.agent.SNMPValuesDTO;
import obvatia.snmp.agent.SnmpSampler;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.util.SingletonException;

/**
 * Reports a web client's health values to the SNMP agent: one instance per agent type, a timer
 * samples the values and hands them to {@link #setAppInfo}. The settings are read from
 * {@code WEB-INF/snmp.properties} of the web app: {@code snmp.port} (the agent's port on
 * 127.0.0.1), {@code snmp.trapReceiver} ("host/port", optional) and {@code snmp.interval} (seconds
 * between samples).
 */
public abstract class AbstractSnmpUtilsWeb {

    /**
     * Guarded by synchronizing on the set itself. It allows at most one reporter per agent type in
     * this class loader.
     */
    private static final Set<AbsSnmpAgentType> RUNNING = EnumSet.noneOf(AbsSnmpAgentType.class);

    protected ABSSnmpAgent snmpAgent;

    private final IAbsSnmpEnabledServlet servlet;
    private final AbsSnmpAgentType type;
    private final Timer timer;
    private final SnmpSampler sampler = new SnmpSampler();

    protected AbstractSnmpUtilsWeb(IAbsSnmpEnabledServlet servlet, AbsSnmpAgentType type, String webAppPath) throws SingletonException {
        synchronized (RUNNING) {
            // add returns false when the type is already there, so a second start is refused.
            if (!RUNNING.add(type)) {
                throw new SingletonException("SNMP reporting of " + type + " is already running");
            }
        }
        this.servlet = servlet;
        this.type = type;
        Properties settings = new Properties();
        // A missing or unreadable file frees the type again, so a later start can retry. The
        // UncheckedIOException is caught and logged by AbstractSnmpWebClientServlet.init.
        try (InputStream in = Files.newInputStream(Path.of(webAppPath, "WEB-INF", "snmp.properties"))) {
            settings.load(in);
            // Blanks around the number are trimmed; without the property the port is 16161.
            snmpAgent = ABSSnmpAgent.start(type, Integer.parseInt(settings.getProperty("snmp.port", "16161").trim()),
                settings.getProperty("snmp.trapReceiver"));
        } catch (IOException e) {
            synchronized (RUNNING) {
                RUNNING.remove(type);
            }
            throw new UncheckedIOException(e);
        }
        // Seconds to milliseconds, e.g. the default 60 gives 60000. Timer.schedule throws unless
        // the value is positive.
        long interval = Long.parseLong(settings.getProperty("snmp.interval", "60").trim()) * 1000;
        // A daemon thread, so it does not keep the JVM alive.
        timer = new Timer("SNMP " + type, true);
        // Delay 0: the first sample runs at once on the timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, 0, interval);
    }

    private void sample() {
        SNMPValuesDTO v = sampler.sample(servlet.getServletName(), servlet.getServerState(), servlet.getSelfTestStatus());
        setAppInfo(v.isSendTrap(), v.getState(), v.getName(), v.getMemoryInUse(), v.getSelfTestStatus(), v.getMaxHeapMemory(),
            v.getMaxPermGenMemory(), v.getPermGenMemory(), v.getCpuUsage());
    }

    /** Stops the sampling and drops this web client's values from the agent. */
    public void stop() {
        // Cancelled first, so no new sample is started after the agent has dropped the type's
        // values.
        timer.cancel();
        ABSSnmpAgent.stop(type);
        synchronized (RUNNING) {
            // Frees the type, so the web client can start reporting again after a redeploy.
            RUNNING.remove(type);
        }
    }

    protected abstract void setAppInfo(boolean sendTrap, int state, String name, int memoryInUse, int selfTestStatus,
        int maxHeapMemory, int maxPermGenMemory, int permGenMemory, int cpuUsage);
}
