package obvatia.snmp.agent;

import java.io.IOException;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import obvatia.util.AbsSnmpAgentType;

/**
 * The SNMP agent of one program (JVM): keeps the latest health values of each program type that
 * feeds it and answers SNMP GET requests (v1/v2c) for them on 127.0.0.1. A value's OID is
 * {@code BASE.<type>.<field>.0}, type = {@link AbsSnmpAgentType} ordinal + 1, field: 1 state,
 * 2 name, 3 memory in use, 4 self test status, 5 max heap, 6 max perm gen, 7 perm gen, 8 cpu usage.
 * A sample whose sendTrap is set is also sent as a v2c trap to the configured receiver.
 */
public final class ABSSnmpAgent implements CommandResponder {

    /** Under the example enterprise number of RFC 5612. */
    public static final OID BASE = new OID("1.3.6.1.4.1.32473.1");

    private static final Logger LOG = LogManager.getLogger();

    /**
     * Guarded by the class lock of the synchronized start and stop.
     */
    private static ABSSnmpAgent instance;
    /**
     * The types that feed the agent; it closes when the last one leaves.
     */
    private static final Set<AbsSnmpAgentType> FEEDERS = EnumSet.noneOf(AbsSnmpAgentType.class);

    private final Snmp snmp;
    private final Address trapReceiver;
    private final long startMillis = System.currentTimeMillis();
    /**
     * Written by the sampling timer threads and read by the SNMP listener thread, hence a
     * concurrent map.
     */
    private final Map<OID, Variable> values = new ConcurrentHashMap<>();

    private ABSSnmpAgent(int port, String trapReceiver) throws IOException {
        // Bound to the loopback address only, so it cannot be reached from other hosts. Port 0
        // takes any free port.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port));
        snmp = new Snmp(transport);
        // The responder is added before listening starts, so no request arrives without a handler.
        snmp.addCommandResponder(this);
        snmp.listen();
        LOG.info("SNMP agent listening on {}", transport.getListenAddress());
        this.trapReceiver = trapReceiver == null || trapReceiver.isBlank() ? null : GenericAddress.parse(trapReceiver);
    }

    /**
     * Starts the agent on 127.0.0.1:port (0: any free port) for the given program type, or joins
     * the one already running in this JVM. trapReceiver is "host/port" or empty for no traps.
     */
    public static synchronized ABSSnmpAgent start(AbsSnmpAgentType type, int port, String trapReceiver) throws IOException {
        // Only the first call's port and trapReceiver count. Later types join the agent as it was
        // started.
        if (instance == null) {
            instance = new ABSSnmpAgent(port, trapReceiver);
        }
        // A set: a type started twice counts once, and a single stop removes it.
        FEEDERS.add(type);
        return instance;
    }

    /** Drops the type's values; the agent stops with the last type that fed it. */
    public static synchronized void stop(AbsSnmpAgentType type) {
        if (instance == null) {
            return;
        }
        // E.g. ordinal 0 gives the prefix 1.3.6.1.4.1.32473.1.1. removeIf on the key set removes
        // the entries from the map.
        OID prefix = new OID(BASE).append(type.ordinal() + 1);
        instance.values.keySet().removeIf(oid -> oid.startsWith(prefix));
        FEEDERS.remove(type);
        // Closed only when the last type has left. Clearing instance lets the next start open a
        // new agent, possibly on another port.
        if (FEEDERS.isEmpty()) {
            try {
                instance.snmp.close();
            } catch (IOException e) {
                LOG.warn("Closing the SNMP agent failed", e);
            }
            instance = null;
        }
    }

    public static OID oid(AbsSnmpAgentType type, int field) {
        // Copied first because append changes the OID it is called on, and BASE is shared. E.g.
        // ordinal 1, field 3 gives 1.3.6.1.4.1.32473.1.2.3.0.
        return new OID(BASE).append(type.ordinal() + 1).append(field).append(0);
    }

    public void setWebClientReplaceSmartBarcodeInfo(SNMPValuesDTO dto) {
        setInfo(AbsSnmpAgentType.WEBCLIENTREPLACESMARTBARCODE, dto);
    }

    public void setWebClientCleanroomPackingInstructionsInfo(SNMPValuesDTO dto) {
        setInfo(AbsSnmpAgentType.WEBCLIENTCLEANROOMPACKINGINSTRUCTIONS, dto);
    }

    /** Keeps the sample as the type's current values and sends the trap it asks for. */
    public void setInfo(AbsSnmpAgentType type, SNMPValuesDTO dto) {
        // The order must match the field numbers 1 to 8 of the class comment. A null name is
        // stored as the text "null".
        Variable[] vars = {new Integer32(dto.getState()), new OctetString(String.valueOf(dto.getName())),
            new Integer32(dto.getMemoryInUse()), new Integer32(dto.getSelfTestStatus()), new Integer32(dto.getMaxHeapMemory()),
            new Integer32(dto.getMaxPermGenMemory()), new Integer32(dto.getPermGenMemory()), new Integer32(dto.getCpuUsage())};
        PDU trap = new PDU();
        trap.setType(PDU.TRAP);
        // sysUpTime counts hundredths of a second, e.g. 2500 ms gives 250. A v2c trap must carry
        // it and snmpTrapOID as its first two bindings.
        trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks((System.currentTimeMillis() - startMillis) / 10)));
        trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(BASE).append(type.ordinal() + 1)));
        for (int i = 0; i < vars.length; i++) {
            // The values are stored for GET requests whether or not a trap is sent.
            values.put(oid(type, i + 1), vars[i]);
            trap.add(new VariableBinding(oid(type, i + 1), vars[i]));
        }
        if (dto.isSendTrap() && trapReceiver != null) {
            // The community sent with the trap is "public".
            CommunityTarget<Address> target = new CommunityTarget<>(trapReceiver, new OctetString("public"));
            target.setVersion(SnmpConstants.version2c);
            try {
                snmp.send(trap, target);
            } catch (IOException e) {
                LOG.warn("Sending the SNMP trap to {} failed", trapReceiver, e);
            }
        }
    }

    @Override
    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        // Only GET is answered. Other request types get no response at all.
        if (request == null || request.getType() != PDU.GET) {
            return;
        }
        // The clone keeps the request id and the bindings, so the manager can match the response
        // to its request.
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(PDU.noError);
        response.setErrorIndex(0);
        // v1 has no per-binding exception values. A missing value sets noSuchName with the
        // binding's 1-based index; with several missing, the last one's index remains. v2c marks
        // each missing one noSuchInstance and keeps noError.
        boolean v1 = event.getMessageProcessingModel() == SnmpConstants.version1;
        int index = 1;
        for (VariableBinding vb : response.getVariableBindings()) {
            Variable value = values.get(vb.getOid());
            if (value != null) {
                vb.setVariable(value);
            } else if (v1) {
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(index);
                vb.setVariable(Null.instance);
            } else {
                vb.setVariable(Null.noSuchInstance);
            }
            index++;
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            LOG.warn("Answering an SNMP request failed", e);
        }
        // Marked processed so that no other responder handles the request too.
        event.setProcessed(true);
    }
}
