/*
 * Stand-in for the VOA JDO cache's description of one cluster member: it keeps the values it is
 * built from and shows them.
 */
package com.versant.core.server.cluster;

import java.io.Serializable;

public class ClusterNode implements Serializable {

    private final String id;
    private final String host;
    private final String status;
    private final String serverName;
    private final int serverPort;

    public ClusterNode(String id, String host, String status, String serverName, int serverPort) {
        this.id = id;
        this.host = host;
        this.status = status;
        this.serverName = serverName;
        this.serverPort = serverPort;
    }

    public String toString() {
        return id + " " + host + " [" + status + "] " + serverName + ":" + serverPort;
    }
}
