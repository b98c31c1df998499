/*
 * Callback for one received frame, found in message from offset for length bytes.
 */
package cn.melneria.common.multicast.proxy;

public interface TCPMessageHandler {
  public void handleMessage(byte[] message, int offset, int length);
}
