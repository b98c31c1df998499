/*
 * Sends length-prefixed frames to a peer over a single TCP socket that is opened lazily. send
 * connects when the socket is not ready, writes Utils.word2bytes(length) as two header bytes
 * followed by the data, and updates the member's first, last, count and size fields. If the
 * connection is down or a write fails, the message is counted as lost and the socket is marked not
 * ready, so the next send connects again. New attempts are held back until clientCheckInterval has
 * passed since the last failure. close writes an empty frame, which TCPReceiver treats as the end
 * of the stream.
 */
package cn.melneria.common.multicast.proxy;

import cn.melneria.common.multicast.Member;
import cn.melneria.common.multicast.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCPSender {

  private static final Log LOG = LogFactory.getLog(TCPSender.class);
  
  private static final int HEADER_SIZE = 2;

  /**
   * 0 means no usable socket and 1 means connected with output ready.
   */
  private int clientReady;
  private long clientCheckInterval = 10000L;
  /**
   * Starts at 0, so the first connect attempt is never held back.
   */
  private long lastClientFailTime;

  private OutputStream output;
  private Socket client;

  private InetAddress peer;
  private InetAddress bindInterface;
  private int port;

  private Member sendMember;

  public TCPSender() {}

  public void setPort(int port) {
    this.port = port;
  }

  public void setPeer(InetAddress peer) {
    this.peer = peer;
  }

  public void setBindInterface(InetAddress bindInterface) {
    this.bindInterface = bindInterface;
  }

  public void setClientCheckInterval(long intervalMillis) {
    this.clientCheckInterval = intervalMillis;
  }

  public void setMember(Member member) {
    this.sendMember = member;
  }

  public void send(byte[] data, int offset, int length) throws IOException {
    // For example, with a 10000 ms interval and a failure at time t, a send at t+3000 skips
    // connecting, counts lost and logs "client not ready!". A send at t+10000 tries to connect
    // again.
    if (clientReady == 0) {
      connect();
    }
    if (clientReady != 0) {
      try {
        // The frame is the 2 header bytes plus the data. For example, length 5 gives a 7-byte
        // frame whose first two bytes come from word2bytes(5).
        byte[] msg = new byte[HEADER_SIZE + length];
        byte[] size = Utils.word2bytes(length);
        msg[0] = size[0];
        msg[1] = size[1];
        System.arraycopy(data, offset, msg, HEADER_SIZE, length);
        output.write(msg, 0, msg.length);
        if (sendMember.first == 0) {
          sendMember.first = System.currentTimeMillis();
        }
        sendMember.last = System.currentTimeMillis();
        sendMember.count++;
        // size counts payload bytes only, without the header.
        sendMember.size += length;
      } catch (java.io.IOException e) {
        clientReady = 0;
        // the next send connects anew: this socket is done with
        try {
          client.close();
        } catch (Exception ex) {
          LOG.error("", ex);
        }
        sendMember.lost++;
        lastClientFailTime = System.currentTimeMillis();
        LOG.warn("", e);
      }
    } else {
      sendMember.lost++;
      LOG.warn("client not ready!");
    }
  }

  public void send(String message) throws IOException {
    // getBytes uses the platform default charset.
    byte[] data = message.getBytes();
    this.send(data, 0, data.length);
  }

  private void connect() {
    // Throttles reconnects. While the interval has not passed since the last failure, the attempt
    // is skipped and clientReady stays 0.
    if (System.currentTimeMillis() - lastClientFailTime < clientCheckInterval) {
      return;
    }
    try {
      if (bindInterface != null) {
        client = new Socket(peer, port, bindInterface, 0);
      } else {
        client = new Socket(peer, port);
      }
      output = client.getOutputStream();
      clientReady = 1;
      return;
    } catch (java.net.ConnectException e) {
    } catch (java.io.IOException e) {
      LOG.warn("", e);
    }
    if (client != null) {
      try {
        client.close();
      } catch (java.lang.Exception e) {
        LOG.error("", e);
      }
    }
    lastClientFailTime = System.currentTimeMillis();
  }

  public void close() throws IOException {
    // The end-of-stream marker is written only while connected. The socket is closed in every
    // case, and an error from the write still reaches the caller after the finally block.
    if (output != null && clientReady == 1) {
      try {
        byte[] msg = new byte[HEADER_SIZE];
        msg[0] = msg[1] = 0;
        output.write(msg);
        output.flush();
      } finally {
        try {
          output.close();
        } catch (Exception e) {
          LOG.error("", e);
        }
        try {
          client.close();
        } catch (Exception e) {
          LOG.error("", e);
        }
      }
    }
  }

  /**
   * Reports the send statistics through the member's string form. It shows "null" if no member was
   * set.
   */
  public String toString() {
    return String.valueOf(sendMember);
  }
}
