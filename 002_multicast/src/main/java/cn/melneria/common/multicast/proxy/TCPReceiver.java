/*
 * Reads length-prefixed frames from a socket and passes each one to a handler. A frame is two
 * header bytes, decoded by Utils.bytes2Word into the body length, followed by that many body
 * bytes. After each frame the receiving member's first, last, count and size fields are updated.
 * The loop ends at end of stream, at a zero-length frame or on an IOException, and the stream and
 * socket are closed in every case.
 */
package cn.melneria.common.multicast.proxy;

import cn.melneria.common.multicast.Member;
import cn.melneria.common.multicast.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCPReceiver implements Runnable {

  private static final Log LOG = LogFactory.getLog(TCPReceiver.class);
  
  private static final int HEADER_SIZE = 2;

  private Socket socket;

  private InputStream input;

  private TCPMessageHandler handler;

  private Member recvMember;
  
  public void setSocket(Socket socket) {
    this.socket = socket;
  }

  public void setHandler(TCPMessageHandler handler) {
    this.handler = handler;
  }

  public void setMember(Member member) {
    this.recvMember = member;
  }

  public void run() {
    try {
      int b, size;
      input = socket.getInputStream();
      final byte[] head = new byte[HEADER_SIZE];
      // One body buffer is reused for every frame, so a handler must use or copy the bytes before
      // it returns.
      final byte[] body = new byte[65507];
      while (true) {
        b = -1;
        for (int i = 0; i < HEADER_SIZE; i++) {
          b = input.read();
          if (b != -1) {
            head[i] = (byte) b;
          }
        }
        // Once the stream has ended, every later read also returns -1. So checking the last byte
        // read catches an end anywhere in the header.
        if (b == -1) {
          LOG.warn("Stream ended.");
          break;
        }
        size = Utils.bytes2Word(head, 0);
        // A zero length marks an orderly close. TCPSender.close writes exactly these two zero
        // bytes.
        if (size == 0) {
          break;
        }
        b = -1;
        for (int i = 0; i < size; i++) {
          b = input.read();
          if (b != -1) {
            body[i] = (byte) b;
          }
        }
        if (b == -1) {
          LOG.warn("Stream ended.");
          break;
        }
        handler.handleMessage(body, 0, size);
        // Zero means "not set yet", so first records the time of the first frame only.
        if (recvMember.first == 0) {
          recvMember.first = System.currentTimeMillis();
        }
        recvMember.last = System.currentTimeMillis();
        recvMember.count++;
        recvMember.size += size;
      }
    } catch (java.io.IOException e) {
      LOG.error("Error when reveive message from TCP Peer.", e);
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (Exception e) {
          LOG.error("Error when cleanup.", e);
        }
      }
      if (socket != null) {
        try {
          socket.close();
        } catch (Exception e) {
          LOG.error("Error when cleanup", e);
        }
      }
    }
  }
}
