/*
 * Runs Proxy, ProxyAdmin and DummyProxy as child JVMs, and TCPSender in process, and checks group
 * traffic, admin replies and the bytes on the wire. A daemon Proxy is probed until it accepts TCP
 * on the group's port. It then serves both as the admin server and as the receiving end of a peer
 * link. Each admin command is a separate ProxyAdmin run that must exit with 0.
 */
package cn.melneria.common.multicast.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.melneria.common.multicast.Channel;
import cn.melneria.common.multicast.Child;
import cn.melneria.common.multicast.Member;
import cn.melneria.common.multicast.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Proxy, ProxyAdmin and DummyProxy through their mains, in one loopback-only namespace: a Proxy
 * whose peer is 127.0.0.1 is its own peer; one whose peer is 127.0.0.2 takes admin connections from
 * 127.0.0.1.
 */
public class ProxyProgramsTest {

    @Test
    public void proxyCarriesTheGroupToItsPeerAndBack() throws Exception {
        Child proxy = new Child(Child.tempDir(), Proxy.class, "239.1.1.4", "12111", "127.0.0.1", "1000");
        // The member joins only after the proxy has reported its listen loop.
        proxy.await("loop for listen and accept TCP connection");
        List<String> heard = Child.heard();
        Channel member = Child.listen("239.1.1.4", 12111, heard);
        member.send(new Message("ping"));
        Child.await(heard, "ping");
        member.close();
        // It is killed, since nothing here stops it.
        proxy.kill();
    }

    @Test
    public void adminAndPeerConnectionsOfADaemon() throws Exception {
        File dir = Child.tempDir("log");
        Child proxy = new Child(dir, Proxy.class, "239.1.1.5", "12112", "127.0.0.2", "1000", "daemon");
        // Tries a TCP connection every 100 ms, at most 150 times, until the daemon accepts.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", 12112).close();
                break;
            } catch (ConnectException e) {
                assertTrue(i < 150);
                Thread.sleep(100);
            }
        }
        // An idle connection stays open while an admin command runs, and the command is still
        // answered.
        Socket silent = new Socket("127.0.0.1", 12112);
        assertTrue(admin("help").contains("command: [info|reset_stat|shutdown|help]"));
        silent.close();
        Socket stranger = new Socket();
        stranger.bind(new InetSocketAddress("127.0.0.3", 0));
        stranger.connect(new InetSocketAddress("127.0.0.1", 12112));
        stranger.getOutputStream().write("shutdown\r\n".getBytes());
        assertEquals("admin commands are accepted from this host only", new BufferedReader(new InputStreamReader(stranger.getInputStream())).readLine());
        stranger.close();
        assertTrue(admin("bogus").contains("bogus not support, use help"));

        List<String> heard = Child.heard();
        Channel member = Child.listen("239.1.1.5", 12112, heard);
        Socket peer = new Socket();
        peer.bind(new InetSocketAddress("127.0.0.2", 0));
        peer.connect(new InetSocketAddress("127.0.0.1", 12112));
        OutputStream toProxy = peer.getOutputStream();
        // A frame is a two-byte length with the high byte first, here 0 and 5, followed by that
        // many bytes; the proxy puts "hello" on the group.
        toProxy.write(new byte[] { 0, 5, 'h', 'e', 'l', 'l', 'o' });
        toProxy.flush();
        Child.await(heard, "hello");
        assertTrue(admin("info").contains("PEER:\n127.0.0.2:12112, "));
        // The peer line's counts end in 1 and 5, that is one frame of five bytes, before the
        // channel list.
        assertTrue(admin("info").contains(", 1, 5, 0\nCHANNELS:\nSELF(239.1.1.5:12112)"));
        assertTrue(admin("reset_stat").contains("Statistic infomation reseted."));
        assertTrue(admin("info").contains(", 0, 0, 0\nCHANNELS:"));
        assertTrue(admin("shutdown").contains("Syetem shall shutdown after 5 seconds"));
        assertEquals(0, proxy.exitCode());
        // In daemon mode the output goes to files under log in the working directory, named
        // stdout_ and stderr_ with the port.
        assertTrue(new String(Files.readAllBytes(new File(dir, "log/stderr_12112.log").toPath())).contains("bind port: 12112"));
        assertTrue(new File(dir, "log/stdout_12112.log").exists());
        peer.close();
        member.close();

        Child usage = new Child(dir, ProxyAdmin.class, "127.0.0.1", "12112");
        // Without a command, ProxyAdmin prints its usage and exits with 1.
        assertEquals(1, usage.exitCode());
        assertTrue(usage.out.toString().contains("ProxyAdmin host port command"));
    }

    @Test
    public void senderFramesTheSliceItIsGiven() throws Exception {
        // A one-connection backlog lets the sender connect and close before accept is called, and
        // the bytes wait in the socket.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        TCPSender sender = new TCPSender();
        sender.setPeer(InetAddress.getByName("127.0.0.1"));
        sender.setPort(peer.getLocalPort());
        sender.setMember(new Member("self"));
        // Offset 2 and length 2 pick "hi" out of "xxhiyy".
        sender.send("xxhiyy".getBytes(), 2, 2);
        sender.close();
        InputStream in = peer.accept().getInputStream();
        byte[] got = new byte[8];
        int n = 0;
        // Reads until end of stream or until eight bytes are held.
        for (int r; (r = in.read(got, n, got.length - n)) > 0; n += r) {
        }
        // The frame is the length 0, 2, then 104 and 105 for "h" and "i", then two zero bytes.
        assertEquals("[0, 2, 104, 105, 0, 0]", Arrays.toString(Arrays.copyOf(got, n)));
        peer.close();
    }

    private static String admin(String command) throws Exception {
        Child admin = new Child(Child.tempDir(), ProxyAdmin.class, "127.0.0.1", "12112", command);
        assertEquals(0, admin.exitCode());
        return admin.out.toString();
    }

    @Test
    public void dummyProxyTalksToItsPeer() throws Exception {
        // Its own listener is its peer here; a line sent before that listener is up is lost, and
        // the sender retries the connection after 10 s.
        Child dummy = new Child(Child.tempDir(), DummyProxy.class, "127.0.0.1", "12113");
        for (int i = 0; !dummy.out.toString().contains("> hello"); i++) {
            assertTrue(dummy.out.toString(), i < 15);
            dummy.type("hello");
            Thread.sleep(1000);
        }
        // "test 1" sends a run of ten A's, which the dummy then prints as received.
        dummy.type("test 1");
        dummy.await("> AAAAAAAAAA");
        dummy.type("info");
        dummy.await(":12113, ");
        dummy.type("quit");
        assertEquals(0, dummy.exitCode());
        assertTrue(dummy.out.toString().contains("Exit program"));

        // With only the peer given, DummyProxy prints its usage and exits with 1.
        Child bad = new Child(Child.tempDir(), DummyProxy.class, "127.0.0.1");
        assertEquals(1, bad.exitCode());
        assertTrue(bad.out.toString().contains("peer_address port"));
    }
}
