/*
 * Stand-in for the VOA JDO cache's handler of cluster messages: the cache hands one to the
 * transport, which passes every message it receives from the other members to it.
 */
package com.versant.core.server.cluster;

public interface VersantClusterMsgHandler {

    void handleMessage(byte[] buffer, int offset, int length);
}
