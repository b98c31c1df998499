/*
 * Drives PcMulticastClusterTransport as its cache user would. Two instances on one group and port
 * in this JVM send slices to each other, and a handler that throws does not stop later delivery.
 * The tests then check the member list, that sending after close fails with JDOFatalException,
 * that init after close works again, and that a missing port makes init fail.
 */
package cn.melneria.common.multicast.voa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.melneria.common.multicast.Child;

import com.versant.core.server.cluster.ClusterNode;
import com.versant.core.server.cluster.VersantClusterMsgHandler;

import java.util.List;

import javax.jdo.JDOFatalException;

import org.junit.Test;

/** The transport as the VOA cache joins it: setters, init, sendMessage, getStatus, close. */
public class PcMulticastClusterTransportTest {

    /**
     * Records each message as text; with refuse set, it throws once, on the next message, after
     * recording it.
     */
    static class Handler implements VersantClusterMsgHandler {
        final List<String> got = Child.heard();
        boolean refuse;

        public void handleMessage(byte[] buffer, int offset, int length) {
            got.add(new String(buffer, offset, length));
            if (refuse) {
                refuse = false;
                throw new JDOFatalException("Unknown method id 99");
            }
        }
    }

    static PcMulticastClusterTransport transport(Handler handler, String port) {
        PcMulticastClusterTransport transport = new PcMulticastClusterTransport();
        transport.setMulticastAddress("239.1.1.6");
        transport.setMulticastPort(port);
        transport.setBindInterface("127.0.0.1");
        transport.init(handler, "server", 8080);
        return transport;
    }

    @Test
    public void twoTransportsExchangeMessages() throws Exception {
        Handler a = new Handler();
        Handler b = new Handler();
        PcMulticastClusterTransport ta = transport(a, "12121");
        PcMulticastClusterTransport tb = transport(b, "12121");
        byte[] data = "xx-evict-42-yy".getBytes();
        // Offset 3 and length 8 send "evict-42" out of "xx-evict-42-yy".
        ta.sendMessage(data, 3, 8);
        Child.await(b.got, "evict-42");
        assertArrayEquals(new String[] { "evict-42" }, b.got.toArray(new String[0]));

        b.refuse = true;
        ta.sendMessage("not-for-jdo".getBytes(), 0, 11);
        ta.sendMessage("after".getBytes(), 0, 5);
        Child.await(b.got, "after");
        // a has received none of the messages it sent itself.
        assertTrue(a.got.isEmpty());

        ClusterNode[] members = tb.getStatus().getMembers();
        assertEquals(2, members.length);
        assertTrue(members[0].toString().startsWith("0 127.0.0.1 [127.0.0.1:"));
        assertTrue(members[1].toString().startsWith("1 127.0.0.1 [127.0.0.1:"));
        // b has received 3 messages from a, 8 + 11 + 5 = 24 bytes, including the one its handler
        // threw on.
        assertTrue(members[1].toString().contains(", 3, 24, 0] :0"));
        assertTrue(tb.getStatus().toString().startsWith("Cache: self:"));
        ta.close();
        tb.close();
        try {
            ta.sendMessage(data, 0, 2);
            fail();
        } catch (JDOFatalException e) {
        }

        ta.init(a, "server", 8080);
        tb.init(b, "server", 8080);
        ta.sendMessage("again".getBytes(), 0, 5);
        Child.await(b.got, "again");
        ta.close();
        tb.close();
    }

    @Test
    public void missingPortIsFatal() {
        try {
            transport(new Handler(), null);
            fail();
        } catch (JDOFatalException e) {
            // The transport wraps the NumberFormatException from a null port in a
            // JDOFatalException, as its cause.
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
    }
}
