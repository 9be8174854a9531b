/*
 * Starts the web client's SNMP reporter from a temporary web app whose WEB-INF/snmp.properties
 * names a free loopback port. While it runs, the test checks that a second reporter for the same
 * servlet is refused with SingletonException. It then polls the agent over SNMP v2c until the
 * sampled values of the fixed servlet below come back. The reporter is stopped at the end whatever
 * the outcome.
 */
package obvatia.webapp.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import obvatia.snmp.agent.ABSSnmpAgent;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.util.SingletonException;

class SnmpUtilsWebClientTest {

    /**
     * Fixed answers for the agent to sample: state 2, self-test status 1 and the servlet name,
     * which the assertion expects back as "2,<name>,1".
     */
    static final IAbsSnmpEnabledServlet SERVLET = new IAbsSnmpEnabledServlet() {
        public String getServletName() {
            return "webClientCleanroomPackingInstructionsServlet";
        }

        public int getServerState() {
            return 2;
        }

        public int getSelfTestStatus() {
            return 1;
        }
    };

    @Test
    void sampledValuesAreServedOverSnmpAndASecondReporterIsRefused(@TempDir Path webApp) throws Exception {
        int port;
        // The socket only finds a free port; closing it at the end of the try frees the port for
        // the agent configured below.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Files.createDirectories(webApp.resolve("WEB-INF"));
        Files.writeString(webApp.resolve("WEB-INF/snmp.properties"), "snmp.port=" + port + "\nsnmp.interval=60\n");
        AbsSnmpAgentType type = AbsSnmpAgentType.WEBCLIENTCLEANROOMPACKINGINSTRUCTIONS;
        SnmpUtilsWebClientCleanroomPackingInstructions snmpUtils = new SnmpUtilsWebClientCleanroomPackingInstructions(SERVLET, webApp.toString());
        try (Snmp client = new Snmp(new DefaultUdpTransportMapping())) {
            // The first reporter is still running here, so this second one for the same servlet
            // must throw.
            assertThrows(SingletonException.class, () -> new SnmpUtilsWebClientCleanroomPackingInstructions(SERVLET, webApp.toString()));
            client.listen();
            CommunityTarget<Address> target = new CommunityTarget<>(new UdpAddress(InetAddress.getLoopbackAddress(), port), new OctetString("public"));
            target.setVersion(SnmpConstants.version2c);
            target.setTimeout(500);
            PDU get = new PDU();
            get.add(new VariableBinding(ABSSnmpAgent.oid(type, 1)));
            get.add(new VariableBinding(ABSSnmpAgent.oid(type, 2)));
            get.add(new VariableBinding(ABSSnmpAgent.oid(type, 4)));
            String values = "";
            // Polls up to 20 times, each with a 500 ms timeout and a 100 ms pause, so about 12 s
            // at most. It stops once the first value is "2", the sampled server state; any earlier
            // reply or a timeout leaves the loop going.
            for (int i = 0; i < 20 && !values.startsWith("2,"); i++) {
                ResponseEvent<Address> answer = client.get(get, target);
                if (answer.getResponse() != null) {
                    // Joins the value strings in request order (OIDs 1, 2, 4) with commas; an
                    // empty binding list gives "".
                    values = answer.getResponse().getVariableBindings().stream().map(vb -> vb.toValueString())
                        .reduce((a, b) -> a + "," + b).orElse("");
                }
                Thread.sleep(100);
            }
            assertEquals("2,webClientCleanroomPackingInstructionsServlet,1", values);
        } finally {
            // In finally so the agent stops even when the SNMP exchange or the assertion fails.
            snmpUtils.stop();
        }
    }
}
