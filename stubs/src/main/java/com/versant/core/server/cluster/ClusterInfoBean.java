/*
 * Stand-in for the VOA JDO cache's cluster status, as a transport reports it.
 */
package com.versant.core.server.cluster;

public interface ClusterInfoBean {

    String getClusterName();

    ClusterNode[] getMembers();

    String getId();
}
