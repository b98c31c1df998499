/*
 * Connects a cluster's message handler to a multicast Channel. init reads the address, port and
 * optional bind interface (keys from the properties resource win over setter values), opens the
 * channel and starts two daemon threads. sendMessage queues outgoing bytes in messageQueue, which
 * SendThread drains and sends, while ReceiverThread passes each received buffer to the handler.
 * The caller and both threads share the channel, handler, thread fields and threadRun flag, so
 * init must run before sendMessage. close stops the threads, closes the channel and empties the
 * queue, and getStatus reports the channel's members as cluster nodes.
 */
package cn.melneria.common.multicast.voa;

import cn.melneria.common.multicast.Channel;
import cn.melneria.common.multicast.Member;
import cn.melneria.common.multicast.Message;

import com.versant.core.common.BindingSupportImpl;
import com.versant.core.server.cluster.ClusterInfoBean;
import com.versant.core.server.cluster.ClusterNode;
import com.versant.core.server.cluster.VersantClusterMsgHandler;
import com.versant.core.server.cluster.VersantClusterTransport;

import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOFatalException;

/**
 * VOA second-level cache cluster transport.
 */
public class PcMulticastClusterTransport implements VersantClusterTransport {

    /**
     * Rebuilt on every init from the classpath resource, and keys found there override the setter
     * values.
     */
    static Properties config;
    Channel channel;
    VersantClusterMsgHandler msgHandler;
    Thread receiveThread;
    Thread sendThread;
    /**
     * Cleared by close. Both loops also stop when their thread is no longer the one stored in
     * receiveThread or sendThread.
     */
    boolean threadRun = true;
    String serverName;
    int serverPort;

    /**
     * Holds pending outgoing Message objects and is also the monitor that SendThread waits on and
     * addMessage notifies.
     */
    final List messageQueue = new ArrayList();

    private String multicastAddress;
    private String multicastPort;
    private String bindInterface;

    /**
     * Used only when the properties resource has no multicast_address key, so it must be set
     * before init to take effect.
     */
    public void setMulticastAddress(String multicastAddress) {
        this.multicastAddress = multicastAddress;
    }

    /**
     * init parses this as an int. If neither this value nor multicast_port is set, parsing null
     * fails and init throws a fatal exception.
     */
    public void setMulticastPort(String multicastPort) {
        this.multicastPort = multicastPort;
    }

    public void setBindInterface(String bindInterface) {
        this.bindInterface = bindInterface;
    }

    public void init(VersantClusterMsgHandler msgHandler, String serverName, int serverPort) {
        // A repeated init first closes the channel and stops the threads of the previous call.
        if (channel != null) {
            close();
        }
        this.msgHandler = msgHandler;
        this.serverName = serverName;
        this.serverPort = serverPort;
        loadConfig();

        try {
            channel = new Channel();
            channel.setMultiAddress(InetAddress.getByName(config.getProperty("multicast_address", this.multicastAddress)));
            channel.setPort(Integer.parseInt(config.getProperty("multicast_port", this.multicastPort)));

            String bindInterface = config.getProperty("bind_interface", this.bindInterface);
            // A blank value such as "  " skips binding. A name that fails to resolve is only
            // printed, and init continues without a bind interface.
            if (bindInterface != null && !"".equals(bindInterface.trim())) {
                try {
                    InetAddress bindIntf = InetAddress.getByName(bindInterface);
                    channel.setBindInterface(bindIntf);
                } catch (Exception ex) {
                    System.out.println("bind_interface property error:" + ex.getMessage());
                }
            }
            channel.init();
        } catch (Exception e) {
            // Any failure while configuring or opening the channel, including a malformed port
            // number, surfaces as the binding's fatal exception.
            throw BindingSupportImpl.getInstance().fatal(e.getMessage(), e);
        }
        // A repeated init interrupts the threads left from the previous call before new ones are
        // started; each thread runs only while it is the current one.
        threadRun = true;
        if (receiveThread != null) {
            receiveThread.interrupt();
        }
        if (sendThread != null) {
            sendThread.interrupt();
        }
        // Each thread is stored in its field before start, so the identity check at the top of its
        // loop passes. As daemon threads they do not keep the JVM alive.
        receiveThread = new Thread(new ReceiverThread(), "PcMulticastClusterTransport:ReceiveThread");
        receiveThread.setDaemon(true);
        receiveThread.start();
        sendThread = new Thread(new SendThread(), "PcMulticastClusterTransport:SendThread");
        sendThread.setDaemon(true);
        sendThread.start();
    }

    public void close() {
        threadRun = false;
        try {
            if (receiveThread != null) {
                receiveThread.interrupt();
            }
        } catch (Exception e) {
        }
        try {
            if (sendThread != null) {
                sendThread.interrupt();
            }
        } catch (Exception e) {
        }
        receiveThread = null;
        sendThread = null;
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
        }
        channel = null;
        msgHandler = null;
        synchronized (messageQueue) {
            messageQueue.clear();
        }
    }

    public void sendMessage(byte[] buffer, int offset, int length) {
        addMessage(buffer, offset, length);
    }

    private void addMessage(byte[] buf, int offset, int length) {
        // Without a channel (closed, or dropped after a failed send) nothing would send the
        // message: the caller is told instead of the list growing.
        if (channel == null) {
            throw BindingSupportImpl.getInstance().fatal("multicast channel is closed", null);
        }
        synchronized (messageQueue) {
            messageQueue.add(new Message(buf, offset, length));
            // Wakes SendThread if it is waiting on an empty queue.
            messageQueue.notify();
        }
    }

    private class SendThread implements Runnable {

        public void run() {
            // An interrupt from close or a later init ends the wait below, and the loop then
            // re-checks the flag and the thread identity.
            while (PcMulticastClusterTransport.this.threadRun && sendThread == Thread.currentThread()) {
                Object[] o = null;
                synchronized (messageQueue) {
                    try {
                        while (messageQueue.size() <= 0) {
                            messageQueue.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                    // The batch is copied and the list cleared under the lock, so sends run
                    // without holding it and new messages can be queued meanwhile. After an
                    // interrupt the copy may be empty.
                    o = messageQueue.toArray();
                    messageQueue.clear();
                }
                for (int i = 0; i < o.length; i++) {
                    Object message = o[i];
                    try {
                        if (channel != null) {
                            channel.send((Message) message);
                        }
                    } catch (Exception e) {
                        // A send failure closes and drops the channel, which makes later
                        // sendMessage calls throw. The exception thrown here ends this thread.
                        try {
                            channel.close();
                        } catch (Throwable t) {
                        }
                        channel = null;
                        throw BindingSupportImpl.getInstance().fatal(e.getMessage(), e);
                    }
                }
            }
        }
    }

    private class ReceiverThread implements Runnable {

        public void run() {
            while (PcMulticastClusterTransport.this.threadRun && receiveThread == Thread.currentThread()) {
                Message msg = null;
                try {
                    msg = channel.receive();
                    if (msg != null) {
                        // The whole received buffer is handed over from offset 0.
                        msgHandler.handleMessage(msg.getBuffer(), 0, msg.getBuffer().length);
                    }
                } catch (JDOFatalException jdo) {
                    // String.valueOf turns a null message into "null", so this test cannot throw.
                    // Errors starting with "Unknown method" mark traffic not meant for this
                    // handler and are skipped. Other fatal errors are printed, and in both cases
                    // the loop keeps receiving.
                    if (String.valueOf(jdo.getMessage()).startsWith ("Unknown method")){
                        System.err.println("Receive message not for VOA JDO. ignored. msg="+msg);
                    } else {
                        jdo.printStackTrace();
                    }
                } catch (Exception e) {
                    // Any other error closes and drops the channel and ends this thread by
                    // throwing. Receiving only resumes after another init.
                    try {
                        channel.close();
                    } catch (Throwable t) {
                    }
                    channel = null;
                    throw BindingSupportImpl.getInstance().fatal(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Get VOA Cluster status
     *
     * @return ClusterInfoBean
     */
    public ClusterInfoBean getStatus() {
        // Without a channel, members stays null, which toString tolerates.
        ClusterStatusBean status = new ClusterStatusBean();
        if (channel != null) {
            List memberList = channel.getStatistic();
            status.members = new ClusterNode[memberList.size()];

            for (int i = 0, count = memberList.size(); i < count; i++) {
                Member member = (Member) memberList.get(i);

                // Member keys are expected in host:port form, so a key of "node1:4446" gives host
                // "node1". The node id is the list index.
                int pos = member.key.indexOf(':');
                status.members[i] = new ClusterNode(i + "", member.key.substring(0, pos),
                        member.toString(), "", 0);
            }
        }
        // The id and cluster name are fixed values and do not come from the channel.
        status.id = "0";
        status.clusterName = "self";
        return status;
    }

    /**
     * Serializable snapshot built by getStatus, which fills the public fields directly.
     */
    public static class ClusterStatusBean implements ClusterInfoBean, Serializable {

        public String clusterName;
        public ClusterNode[] members;
        public String id;

        public String getClusterName() {
            return clusterName;
        }

        public ClusterNode[] getMembers() {
            return members;
        }

        public String getId() {
            return id;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer("Cache: ");
            sb.append(clusterName).append(":");
            sb.append("\n{\n");
            for (int i = 0; members != null && i < members.length; i++) {
                ClusterNode clusterNode = members[i];
                sb.append(clusterNode.toString()).append("\n");
            }
            sb.append("\n}\n");
            return sb.toString();
        }
    }

    private static void loadConfig() {
        config = new Properties();
        InputStream is = null;
        // A missing resource leaves config empty, so the setter values apply. Read errors are
        // printed rather than thrown.
        try {
            is = PcMulticastClusterTransport.class.getResourceAsStream("/pc_multicast.properties");
            if (is != null) {
                config.load(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not loading succeeded.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
