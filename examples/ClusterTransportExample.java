import cn.melneria.common.multicast.voa.PcMulticastClusterTransport;

import com.versant.core.server.cluster.VersantClusterMsgHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Does the VOA cache's part with PcMulticastClusterTransport: each line typed is sent to the
 * group, "status" prints the cluster status, and the end of input closes the transport.
 *
 * java -cp "002_multicast/target/*:002_multicast/target/lib/*" examples/ClusterTransportExample.java multicast_address port [bind_interface]
 */
public class ClusterTransportExample {

    public static void main(String[] args) throws Exception {
        PcMulticastClusterTransport transport = new PcMulticastClusterTransport();
        transport.setMulticastAddress(args[0]);
        transport.setMulticastPort(args[1]);
        if (args.length > 2) {
            transport.setBindInterface(args[2]);
        }
        transport.init(new VersantClusterMsgHandler() {
            public void handleMessage(byte[] buffer, int offset, int length) {
                System.out.println("received: " + new String(buffer, offset, length));
            }
        }, "example", 0);

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if ("status".equals(line)) {
                System.out.println(transport.getStatus());
            } else {
                byte[] message = line.getBytes();
                transport.sendMessage(message, 0, message.length);
            }
        }
        transport.close();
    }
}
