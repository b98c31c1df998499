/*
 * A console test client for the proxy. It sends text typed on the console to a peer over a
 * TCPSender and prints every framed message that arrives on the same port. The main thread reads
 * console lines and sends them. A daemon ReceiverThread accepts incoming connections and runs one
 * TCPReceiver thread per connection. Typing "quit" or reaching end of input sends an exit
 * announcement, closes the sender and returns from main. Returning from main stops the JVM because
 * every other thread is a daemon.
 */
package cn.melneria.common.multicast.proxy;

import cn.melneria.common.multicast.Member;
import cn.melneria.common.multicast.Message;
import cn.melneria.common.multicast.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DummyProxy {

  private static final Log LOG = LogFactory.getLog(DummyProxy.class);
  private static final String USAGE = "java -cp classpath package.Proxy peer_address port";

  /**
   * The local address, put before every text this client sends so that receivers can tell senders
   * apart.
   */
  private static String self;

  private static TCPSender sender;

  private static Thread receiveThread;

  public static void main(String[] args) throws IOException {
    self = Utils.getLocalAddress();
    InetAddress peerAddress = null;
    int port = 0;
    try {
      peerAddress = InetAddress.getByName(args[0]);
      port = Integer.parseInt(args[1]);
    } catch (Exception ex) {
      System.err.println(ex);
      System.out.println(USAGE);
      System.exit(1);
    }
    // Both members are keyed "address:port". The peer member collects receive statistics and the
    // self member collects send statistics.
    Member memberPeer = new Member(peerAddress.getHostAddress() + ":" + port);
    Member memberSelf = new Member(Utils.getLocalAddress() + ":" + port);

    ReceiverThread recv = new ReceiverThread();
    recv.setPort(port);
    recv.setMember(memberPeer);
    receiveThread = new Thread(recv);
    // A daemon thread, so the accept loop, which never returns on its own, does not keep the JVM
    // alive after main finishes.
    receiveThread.setDaemon(true);
    receiveThread.start();

    sender = new TCPSender();
    sender.setPeer(peerAddress);
    sender.setPort(port);
    sender.setMember(memberSelf);

    // TCPSender connects lazily, so this first send is also the connection attempt.
    sender.send(self + " join group");
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    String line;
    System.out.print("proxy> ");
    // A null from readLine (end of input) leaves the loop the same way "quit" does, so the exit
    // announcement is still sent.
    while ((line = console.readLine()) != null) {
      if ("quit".equalsIgnoreCase(line)) {
        break;
      }
      process(line);
      System.out.print("proxy> ");
    }
    sender.send(self + " exit group");
    sender.close();
    System.out.println("Exit program");
  }

  /**
   * Handles one console line. For example, "test 3" appends "AAAAAAAAAA" three times, prints the
   * byte count 30 and sends "<self>> " followed by the 30 characters. A count that is not a number
   * prints the usage text and sends nothing. "info" prints the sender's statistics. Any other line
   * is sent as typed, after the prefix.
   */
  private static void process(String line) throws IOException {
    if (line.startsWith("test ")) {
      StringBuffer buf = new StringBuffer();
      int size;
      try {
        size = Integer.parseInt(line.substring("test ".length()));
      } catch (NumberFormatException e) {
        System.out.println("usage: test number");
        return;
      }
      for (int i = 0; i < size; i++) {
        buf.append("AAAAAAAAAA");
      }
      // Prints the payload's byte length in the platform charset, which is 10 × size for this
      // ASCII text.
      System.out.println(buf.toString().getBytes().length);
      sender.send(self + "> " + buf.toString());
    } else if ("info".equalsIgnoreCase(line)) {
      System.out.println(sender);
    } else if ("reset_info".equalsIgnoreCase(line)) {
      ;
    } else {
      sender.send(self + "> " + line);
    }
  }

  /**
   * Listens on the same port the sender targets. Every connection gets its own receiver thread,
   * and all of them share one peer member, so their counts add up in one place.
   */
  public static class ReceiverThread implements Runnable {
    private ServerSocket server;
    private int port;
    private Member memberPeer;

    public ReceiverThread() {}

    public void setPort(int port) {
      this.port = port;
    }

    public void setMember(Member memberPeer) {
      this.memberPeer = memberPeer;
    }

    public void run() {
      try {
        server = new ServerSocket(port);
      } catch (IOException ex) {
        LOG.error("", ex);
        // The receiver cannot work without its listening port, so a failed bind ends the whole
        // program.
        System.exit(0);
      }
      while (true) {
        Socket s = null;
        try {
          s = server.accept();
        } catch (IOException e) {
          LOG.error("", e);
          // When accept fails the loop stops taking new connections, but receiver threads already
          // running carry on.
          break;
        }
        TCPReceiver receiver = new TCPReceiver();
        receiver.setSocket(s);
        receiver.setMember(memberPeer);
        receiver.setHandler(new TCPMessageHandler() {
          public void handleMessage(byte[] message, int offset, int length) {
            Message msg = new Message(message, offset, length);
            System.out.println(msg);
            // Prints the prompt again, because incoming output breaks into the console line.
            System.out.print("proxy> ");
          }
        });
        Thread receivePeerThread = new Thread(receiver);
        receivePeerThread.setDaemon(true);
        receivePeerThread.start();
      }
    }
  }
}
