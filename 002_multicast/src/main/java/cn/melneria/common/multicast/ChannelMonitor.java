/*
 * Command-line probe that multicasts a single-byte admin request and prints who answers. Each
 * Channel receiving on that group and port replies to codes 0 to 2 straight back to this socket's
 * address, so the same socket collects the replies. Collection stops after one second with no
 * reply or after maxMembers replies. With a TTL of 0 it expects only the node on the bind
 * interface and exits with status 1 if that address did not answer; any argument or I/O error also
 * exits with 1.
 */
package cn.melneria.common.multicast;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

public class ChannelMonitor {
    private static final String USAGE = "java -cp classpath package.ChannelMonitor multicast_address port bind_interface command [ttl]";

    public static void main(String[] args) {
        try {
            MulticastSocket sendSocket = new MulticastSocket();
            InetAddress multicastAddr = InetAddress.getByName(args[0]);
            int port = Integer.parseInt(args[1]);

            InetAddress bindInterface = InetAddress.getByName(args[2]);
            byte command = Byte.parseByte(args[3]);
            sendSocket.setInterface(bindInterface);

            int maxMembers = 1000;
            if(args.length > 4) {
                int ttl = Integer.parseInt(args[4]);
                sendSocket.setTimeToLive(ttl);
                // TTL 0 keeps the request on this host, so at most one reply is read.
                if(ttl == 0) maxMembers = 1;
            }

            byte[] data =  new byte[]{command};
            DatagramPacket request = new DatagramPacket(data, 1, multicastAddr, port);
            sendSocket.send(request);

            Set members = new HashSet();
            byte[] buffer = new byte[65507];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // The timeout applies to each receive, so collection ends after one second without a
            // new reply.
            sendSocket.setSoTimeout(1000);
            for(int i=0; i < maxMembers; i++){
                try {
                    sendSocket.receive(response);
                    int len = response.getLength();
                    String msg = "";
                    // One-byte replies, the answers to codes 0 and 2, print with an empty body;
                    // longer ones are the member lines sent for code 1.
                    if(len >1) {
                        byte[] body = new byte[len];
                        System.arraycopy(response.getData(), 0, body, 0, len);
                        msg = new String(body, "iso8859-1");
                    }
                    System.out.println(response.getAddress().getHostAddress() + ":" + msg);
                    // Holds IPs only, so several replies from one host count once.
                    members.add(response.getAddress().getHostAddress());
                } catch (SocketTimeoutException e) {
                        break;
                }
            }
            if(maxMembers==1 && !members.contains(bindInterface.getHostAddress())) {
                System.out.println(bindInterface.getHostAddress()+" not response!");
                System.exit(1);
            }
        }catch(Exception ex) {
                System.err.println(ex);
                System.out.println(USAGE);
                System.exit(1);
        }
    }
}
