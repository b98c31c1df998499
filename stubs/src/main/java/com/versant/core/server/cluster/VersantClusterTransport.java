/*
 * Stand-in for the VOA JDO cache's cluster transport interface: the cache loads a transport of this
 * type. Only the members that PcMulticastClusterTransport implements are here.
 */
package com.versant.core.server.cluster;

public interface VersantClusterTransport {

    void init(VersantClusterMsgHandler msgHandler, String serverName, int serverPort);

    void sendMessage(byte[] buffer, int offset, int length);

    ClusterInfoBean getStatus();

    void close();
}
