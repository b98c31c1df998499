/*
 * Bridges a local multicast group and a remote peer over TCP, using one port number for the
 * multicast channel, the peer connection and the local listener. A daemon thread takes each
 * message from the Channel and forwards it through TCPSender to the peer. On the main thread,
 * service accepts TCP connections. A connection from the peer address goes to a TCPReceiver whose
 * handler sends every frame back out on the channel. Any other connection is read as a single
 * admin command and answered. init must run before service, because the peer handler and the admin
 * commands use the channel and sender that init creates.
 */
package cn.melneria.common.multicast.proxy;

import cn.melneria.common.multicast.Channel;
import cn.melneria.common.multicast.Member;
import cn.melneria.common.multicast.Message;
import cn.melneria.common.multicast.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Proxy {
  /**
   * logger
   */
  static Log logger = null;

  private static final String USAGE =
      "java -cp classpath package.Proxy multicast_address port peer_address interval [daemon]\n"
          + "interval: 设置客户端重连对方服务器的间隔时间（单位为毫秒），避免由于对方连不上而导致的重连太多，使得自己太慢而导致不稳定";

  private InetAddress multicastAddress;

  private InetAddress bindInterface;

  private int port;

  private InetAddress peerAddress;

  /**
   * The pause in milliseconds after a failed connect before the sender tries again. main overrides
   * it with the command-line value.
   */
  private long clientCheckInterval = 10000L;

  private Channel channel;

  private Thread multicastRecvThread;

  private ServerSocket server;

  private TCPSender sender;

  private Member memberSelf;
  private Member memberPeer;

  public static void main(String[] args) throws IOException {
    final Proxy proxy = new Proxy();

    try {
      String multicastAddr = args[0];
      int port = Integer.parseInt(args[1]);
      String peerAddr = args[2];
      // Values outside 500 ms to 600000 ms (ten minutes) fall back to 10000. For example, 200
      // becomes 10000 and 30000 is kept. The value goes through Integer.parseInt, so it must fit
      // in an int.
      long interval = Integer.parseInt(args[3]);
      if (interval < 500L || interval > 1000 * 60 * 10) {
        interval = 10000L;
      }
      proxy.setMulticastAddress(InetAddress.getByName(multicastAddr));
      proxy.setPort(port);
      proxy.setPeerAddress(InetAddress.getByName(peerAddr));
      proxy.setClientCheckInterval(interval);
      // In daemon mode, output is appended to log/stdout_<port>.log and log/stderr_<port>.log. If
      // those files cannot be opened, the exception reaches the catch below, which prints the
      // usage text and exits.
      if (args.length > 4 && "daemon".equals(args[4])) {
        System.setOut(new PrintStream(new BufferedOutputStream(new FileOutputStream("log/stdout_"
            + port + ".log", true))));
        System.setErr(new PrintStream(new BufferedOutputStream(new FileOutputStream("log/stderr_"
            + port + ".log", true))));
      }
      logger = LogFactory.getLog(Proxy.class);
      // An optional sixth argument sets the local address for both the TCP sender and the
      // multicast channel. It also becomes the address in this proxy's member name.
      if (args.length > 5) {
        proxy.setBindInterface(InetAddress.getByName(args[5]));
        logger.info("bind to address: " + InetAddress.getByName(args[5]).getHostAddress());
      }
    } catch (Exception ex) {
      System.err.println(ex);
      System.out.println(USAGE);
      System.exit(1);
    }

    // The hook also runs on System.exit, so it covers the SHUTDOWN command and a failed bind as
    // well as an external stop. The streams are closed last so that buffered daemon-mode logs are
    // flushed.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        logger.info("close proxy.");
        proxy.close();
        System.out.close();
        System.err.close();
      }
    });
    proxy.init();
    proxy.service();
  }

  private void setPort(int port) {
    this.port = port;
  }

  private void setMulticastAddress(InetAddress multicastAddress) {
    this.multicastAddress = multicastAddress;
  }

  private void setPeerAddress(InetAddress peerAddress) {
    this.peerAddress = peerAddress;
  }

  public void setBindInterface(InetAddress bindInterface) {
    this.bindInterface = bindInterface;
  }

  public void setClientCheckInterval(long intervalMillis) {
    this.clientCheckInterval = intervalMillis;
  }

  /**
   * The sender's reconnect interval is set twice. The configured value set later is the one in
   * force.
   */
  private void init() throws IOException {
    logger.info("init TCP sender.");
    sender = new TCPSender();
    sender.setClientCheckInterval(10);
    sender.setPeer(peerAddress);
    if (bindInterface != null) {
      sender.setBindInterface(bindInterface);
      memberSelf = new Member(bindInterface.getHostAddress() + ":" + port);
    } else {
      memberSelf = new Member(Utils.getLocalAddress() + ":" + port);
    }
    sender.setPort(port);
    sender.setClientCheckInterval(this.clientCheckInterval);
    sender.setMember(memberSelf);

    logger.info("init multicast channel");
    channel = new Channel();
    channel.setMultiAddress(multicastAddress);
    if (bindInterface != null) {
      channel.setBindInterface(bindInterface);
    }
    channel.setPort(port);
    // The channel is set up before the forwarding thread starts, because that thread begins
    // receiving at once.
    channel.init();

    multicastRecvThread = new Thread(new MulticastRecvThread());
    multicastRecvThread.setDaemon(true);
    multicastRecvThread.start();
  }

  /**
   * Each close runs in its own try block, so a failure closing the channel does not stop the
   * sender from being closed.
   */
  final void close() {
    if (channel != null) {
      try {
        channel.close();
      } catch (Exception e) {
      }
    }
    if (sender != null) {
      try {
        sender.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Runs the accept loop on the calling thread until accept fails, and then returns. Connections
   * are handled one at a time: a peer connection is handed to a new thread, while an admin
   * connection is served on this thread.
   */
  private void service() {
    try {
      logger.info("bind port: " + port);
      server = new ServerSocket(port);
    } catch (IOException ex) {
      logger.error("", ex);
      System.exit(0);
    }
    logger.info("loop for listen and accept TCP connection");
    while (true) {
      Socket worker = null;
      try {
        worker = server.accept();
        logger.info("accept connect from " + worker.getInetAddress().getHostAddress());
      } catch (IOException e) {
        logger.error("", e);
        break;
      }
      InetAddress ia = worker.getInetAddress();
      // Connections are matched on the textual host address, so only connections from the
      // configured peer are treated as peer links. Each new peer connection replaces memberPeer,
      // so INFO reports only the newest link. Older receivers keep updating their own member
      // objects.
      if (ia.getHostAddress().equals(peerAddress.getHostAddress())) {
        logger.info("process peer TCP connection");
        TCPReceiver receiver = new TCPReceiver();
        receiver.setSocket(worker);
        memberPeer = new Member(peerAddress.getHostAddress() + ":" + port);
        receiver.setMember(memberPeer);
        receiver.setHandler(new TCPMessageHandler() {
          public void handleMessage(byte[] message, int offset, int length) {
            Message msg = new Message(message, offset, length);
            // A frame from the peer is sent on to the local multicast group.
            channel.send(msg);
            if (logger.isDebugEnabled()) {
              logger.debug("RECV PEER MSG: " + msg);
            }
          }
        });
        Thread receivePeerThread = new Thread(receiver);
        receivePeerThread.setDaemon(true);
        receivePeerThread.start();
      } else {
        logger.info("process admin TCP connection");
        BufferedReader in = null;
        Writer out = null;
        try {
          in = new BufferedReader(new InputStreamReader(worker.getInputStream()));
          out = new OutputStreamWriter(worker.getOutputStream());
          // admin commands only from this host's own addresses; a silent client may hold the
          // accept loop for 5 seconds at most
          worker.setSoTimeout(5000);
          // A client that closes without sending a line gives readLine null, and the reply is then
          // "null not support, use help". A read timeout throws an IOException, so the connection
          // is closed with no reply.
          String result = NetworkInterface.getByInetAddress(ia) != null ? process(in.readLine())
              : "admin commands are accepted from this host only";
          // The reply carries no line terminator. The client sees it end when the finally block
          // closes the socket.
          out.write(result);
          out.flush();
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          if (in != null) {
            try {
              in.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          if (out != null) {
            try {
              out.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          if (worker != null) {
            try {
              worker.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * Matches the command without regard to case. SHUTDOWN schedules System.exit 5000 ms later on a
   * Timer, so that this reply can still be written and the connection closed before the JVM stops.
   */
  private String process(String command) {
    if ("INFO".equalsIgnoreCase(command)) {
      return this.toString();
    } else if ("HELP".equalsIgnoreCase(command)) {
      return "command: [info|reset_stat|shutdown|help]";
    } else if ("RESET_STAT".equalsIgnoreCase(command)) {
      resetStatistic();
      return "Statistic infomation reseted.";
    } else if ("SHUTDOWN".equalsIgnoreCase(command)) {
      new Timer().schedule(new TimerTask() {
        public void run() {
          System.exit(0);
        }
      }, 5000L);
      return "Syetem shall shutdown after 5 seconds";
    } else {
      return command + " not support, use help";
    }
  }

  /**
   * Forwards every message received from the multicast channel to the peer. A failed send is
   * logged and the loop goes on; TCPSender itself counts the message as lost. A null from receive
   * ends the thread.
   */
  private class MulticastRecvThread implements Runnable {
    @Override
    public void run() {
      while (true) {
        Message msg = channel.receive();
        if (msg != null) {
          try {
            // The message's whole buffer array is sent as one frame.
            sender.send(msg.getBuffer(), 0, msg.getBuffer().length);
            if (logger.isDebugEnabled()) {
              logger.debug("FORWARD MSG: " + msg);
            }
          } catch (IOException e) {
            logger.error("SEND FAILED: message = " + msg, e);
          }
        } else {
          logger.info("MulticastRecvThread exit for receive null message.");
          break;
        }
      }
    }
  }

  /**
   * This is the text returned for INFO. Until a peer has connected, the PEER section shows "null".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("SELF:\n");
    buf.append(memberSelf).append('\n');
    buf.append("PEER:\n");
    buf.append(memberPeer).append('\n');
    buf.append("CHANNELS:\n");
    buf.append(channel);
    return buf.toString();
  }

  /**
   * Used by RESET_STAT. It clears the counters of this proxy's member, of the current peer member
   * and of the channel.
   */
  public void resetStatistic() {
    memberSelf.reset();
    // the peer member exists only after the peer has connected
    if (memberPeer != null) {
      memberPeer.reset();
    }
    channel.resetStatistic();
  }
}
