/*
 * Wraps a pair of multicast sockets into a chat-style channel that also keeps traffic statistics
 * for each sender. init must run after the address, port and interface setters and before send or
 * receive. It joins the group on a receiving socket bound to the group port and opens a separate
 * sending socket on an ephemeral port. receive answers one-byte admin requests in place, drops the
 * channel's own packets and counts everyone else's into the shared others map, while send counts
 * into self. Closing the sockets makes a blocked receive return null.
 */
package cn.melneria.common.multicast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Channel {
    private static final Log LOG = LogFactory.getLog(Channel.class);

    private MulticastSocket sendSocket, recvSocket;
    private int recvPort = 11122;
    private int sendPort = 0;
    private InetAddress multicastAddress;
    private InetAddress bindInterface;
    /**
     * Every address of every local interface; used together with sendPort to recognise and drop
     * packets this channel sent itself.
     */
    private Set localIps;

    private Member self;
    /**
     * Keyed by the "ip:port" of the remote sending socket, the same form as self's key, so one
     * remote process is one entry however many messages it sends.
     */
    private Map others;

    public void setMultiAddress(InetAddress multiAddress) {this.multicastAddress = multiAddress;}
    public void setPort(int port) {this.recvPort = port;}
    public void setBindInterface(InetAddress bindInterface) {
        this.bindInterface = bindInterface;
    }

    public void init() throws IOException {
        recvSocket = new MulticastSocket(recvPort);
        if(bindInterface != null){
            recvSocket.setInterface(bindInterface);
        }
        recvSocket.joinGroup(multicastAddress);
        // Asks for a receive buffer ten times the default so more datagrams can queue while the
        // reader is busy; the OS may grant less.
        recvSocket.setReceiveBufferSize(recvSocket.getReceiveBufferSize() * 10);
        
        sendSocket = new MulticastSocket();

        String localIp = null;
        if(bindInterface != null){
            sendSocket.setInterface(bindInterface);
            localIp = bindInterface.getHostAddress();
        } else {
            localIp = Utils.getLocalAddress();
        }
        // The ephemeral port the system picked; self's key uses it, so it has the same "ip:port"
        // form a receiver sees as the packet source.
        sendPort = sendSocket.getLocalPort();
        self = new Member(localIp + ":" + sendPort);
        localIps = Utils.getAllLocalAddress();
        // the receiving thread fills it while the console reads and clears it
        others = new ConcurrentHashMap();
    }

    public void close() throws IOException {
        if(sendSocket != null) sendSocket.close();
        if(recvSocket != null) {
            recvSocket.leaveGroup(multicastAddress);
            recvSocket.close();
        }
    }

    public Message receive() {
        // 65507 bytes is the largest IPv4 UDP payload, so no datagram is cut short.
        byte[] buffer = new byte[65507];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while(true) {
                recvSocket.receive(packet);
                String srcIp = packet.getAddress().getHostAddress();
                int srcPort = packet.getPort();
                int length = packet.getLength();
                // single-byte packets are admin requests
                if(length == 1){
                    // Admin packets are handled before the own-packet check, so requests from this
                    // host are answered too, and none of them reaches the caller.
                    processAdminMessage(packet);
                    continue;
                }

                // Skips a packet only when it comes from a local address and from this channel's
                // sending port, which are its own looped-back sends; another process on the same
                // host has a different port and is counted.
                if(!localIps.contains(srcIp) || srcPort != sendPort) {
                    String key = srcIp + ":" + srcPort;
                    Member other = (Member)others.get(key);
                    if(other == null) {
                        other = new Member(key);
                        other.first = System.currentTimeMillis();
                        others.put(key, other);
                    }

                    other.last = System.currentTimeMillis();
                    other.count++;
                    other.size += length;
                    // Copies exactly length bytes, so the message does not carry the unused rest
                    // of the 65507-byte buffer.
                    return new Message(packet.getData(), 0, length);
                }
            }
        } catch(SocketException se) {
            LOG.info("Multicast receive socket closed.");
        } catch (IOException e) {
            LOG.error("Error when receive multicast message", e);
        }

        return null;
    }
    
    /**
     * Replies from the receive socket to the requester's address. Codes 0 and 2 get a one-byte
     * reply and code 1 gets this channel's statistics line; any other code gets no reply.
     */
    private void processAdminMessage(DatagramPacket packet) {
        try {
            byte request = packet.getData()[0];
            byte[] data = null;
            
            switch(request) {
            case 0 : // alive check
                data = new byte[1];
                break;
                
            case 1 : // member info
                data = self.toString().getBytes();
                break;
                
            case 2 : // reset statistic
                resetStatistic();
                data = new byte[1];
                break;
            }

            if(data != null) {
                DatagramPacket response = new DatagramPacket(data, data.length, packet.getSocketAddress());
                recvSocket.send(response);
            }

        } catch (Throwable t) {
            LOG.error("Error occur when process admin message", t);
        }
    }

    public void send(Message message) {
        byte[] data = message.getBuffer();
        int size = data.length;
        // An oversized message is never sent but still counts in lost. Counters are updated before
        // the actual send, so a failed send shows in both count and lost.
        if(size > Message.MAX_SIZE) {
            LOG.error(size + " bytes : " + Message.MAX_SIZE_MESSAGE);
            self.last = System.currentTimeMillis();
            self.lost++;
            return;
        }

        DatagramPacket packet = new DatagramPacket(data, size, multicastAddress, recvPort);
        try {
            if(self.first == 0) {
                self.first = System.currentTimeMillis();
            }
            self.last = System.currentTimeMillis();
            self.count++;
            self.size += size;
            sendSocket.send(packet);
        } catch (IOException e) {
            self.lost++;
            LOG.error("Error when send multicast message", e);
        }
    }
    /**
     * Remote members are dropped entirely and come back on their next message with a fresh first
     * time.
     */
    public void resetStatistic(){
        self.reset();
        others.clear();
    }
    /**
     * Self always comes first, then remote members with the most recent activity first; for
     * example, others with last 100 and 300 come out as self, 300, 100.
     */
    public List getStatistic() {
        List result = new ArrayList();
        result.addAll(others.values());
        Collections.sort(result);
        result.add(0, self);
        return result;
    }

    public String toString(){
        StringBuffer info = new StringBuffer();
        info.append("SELF(").append(multicastAddress.getHostAddress());
        info.append(':').append(recvPort).append(")\n");
        info.append(self).append('\n');
        info.append("OTHERS:\n");
        long count = 0;
        long size = 0;
        List sortList = new ArrayList();
        sortList.addAll(others.values());
        Collections.sort(sortList);
        for(Iterator itr = sortList.iterator(); itr.hasNext(); ) {
            Member other = (Member)itr.next();
            info.append(other).append('\n');
            count += other.count;
            size += other.size;
        }
        // These totals sum only the remote members, not self's sent traffic.
        info.append("TOTAL RECEIVE: ").append(count).append(", ").append(size);
        return info.toString();
    }

   
}
