/*
 * Starts ChannelClient, ChannelMonitor and ChannelTester as separate JVMs through Child, and
 * checks their console output against what in-process group members send and hear. Each test uses
 * its own group and port, so one test's traffic does not reach another test's members. The member
 * is always listening before a program starts, so it hears what the program announces on joining.
 * A program that joins later can miss a message, which is why two of the loops resend until the
 * program reacts.
 */
package cn.melneria.common.multicast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** ChannelClient, ChannelMonitor and ChannelTester through their mains; needs the multicast route. */
public class ChannelProgramsTest {

    @Test
    public void clientTalksToTheGroup() throws Exception {
        List<String> heard = Child.heard();
        Channel member = Child.listen("239.1.1.1", 12101, heard);
        Child client = new Child(Child.tempDir(), ChannelClient.class, "239.1.1.1", "12101");
        Child.await(heard, " join group");
        client.type("hello");
        Child.await(heard, "> hello");
        member.send(new Message("from member"));
        client.await("from member");
        client.type("test 2");
        // With "test 2" the client prints 20, and the member hears a run of twenty A's.
        client.await("channel> 20\n");
        Child.await(heard, "> AAAAAAAAAAAAAAAAAAAA");
        client.type("info");
        String key = ((Member) member.getStatistic().get(0)).key;
        // One message of 11 bytes is counted, which is the length of "from member"; the client
        // lists itself by group and port.
        assertTrue(client.await("TOTAL RECEIVE: 1, 11").contains("SELF(239.1.1.1:12101)\n"));
        assertTrue(client.out.toString().contains("OTHERS:\n127.0.0.1" + key.substring(key.lastIndexOf(':')) + ", "));
        client.type("reset_info");
        client.type("info");
        client.await("TOTAL RECEIVE: 0, 0");
        client.type("start_test");
        client.type("stop_test");
        client.type("quit");
        Child.await(heard, " exit group");
        assertEquals(0, client.exitCode());
        // start_test and stop_test put the exact texts "start" and "stop" on the group.
        assertTrue(heard.containsAll(Arrays.asList("start", "stop")));

        Child silent = new Child(Child.tempDir(), ChannelClient.class, "239.1.1.1", "12101", "silence");
        heard.clear();
        // Sends a message, resets and asks for info every 600 ms until the silent client reports
        // one received message, and fails after 25 rounds.
        for (int i = 0; !silent.out.toString().contains("TOTAL RECEIVE: 1"); i++) {
            assertTrue(silent.out.toString(), i < 25);
            member.send(new Message("quiet" + i));
            silent.type("reset_info");
            Thread.sleep(300);
            silent.type("info");
            Thread.sleep(300);
        }
        silent.type("quit");
        assertEquals(0, silent.exitCode());
        // A silent client counts what it receives but prints none of it, and since the clear the
        // member has heard nothing from it, not even on quit.
        assertFalse(silent.out.toString().contains("quiet"));
        assertTrue(heard.isEmpty());
        member.close();

        // With only the group given, the client prints its usage and exits with 1.
        Child bad = new Child(Child.tempDir(), ChannelClient.class, "239.1.1.1");
        assertEquals(1, bad.exitCode());
        assertTrue(bad.out.toString().contains("ChannelClient multicast_address port [silence]"));
    }

    @Test
    public void monitorAsksEachMember() throws Exception {
        Channel member = Child.listen("239.1.1.2", 12102, Child.heard());
        Channel other = Child.listen("239.1.1.2", 12102, Child.heard());
        other.send(new Message("counted"));
        // "counted" is 7 bytes, so the member's statistic shows one message of 7.
        Child.await(member, "TOTAL RECEIVE: 1, 7");
        String key = ((Member) member.getStatistic().get(0)).key;

        Child info = new Child(Child.tempDir(), ChannelMonitor.class, "239.1.1.2", "12102", "127.0.0.1", "1");
        assertEquals(0, info.exitCode());
        assertTrue(info.out.toString().contains("127.0.0.1:" + key + ", "));
        Child reset = new Child(Child.tempDir(), ChannelMonitor.class, "239.1.1.2", "12102", "127.0.0.1", "2", "0");
        assertEquals(0, reset.exitCode());
        assertTrue(reset.out.toString().startsWith("127.0.0.1:\n"));
        assertEquals(1, member.getStatistic().size());
        member.close();
        other.close();

        // Nothing listens on 12103, so the monitor reports that the host did not respond and exits
        // with 1.
        Child nobody = new Child(Child.tempDir(), ChannelMonitor.class, "239.1.1.2", "12103", "127.0.0.1", "0", "0");
        assertEquals(1, nobody.exitCode());
        assertTrue(nobody.out.toString().contains("127.0.0.1 not response!"));
    }

    @Test
    public void testerSendsItsDataBetweenStartAndStop() throws Exception {
        File dir = Child.tempDir("testdata", "testlog");
        Files.write(new File(dir, "testdata/7").toPath(), "line-a\nline-b\n".getBytes());
        List<String> heard = Child.heard();
        Channel member = Child.listen("239.1.1.3", 12104, heard);
        Child tester = new Child(dir, ChannelTester.class, "239.1.1.3", "12104", "7", "20");
        // The tester may join after the first "start" is sent, so the message is resent every 300
        // ms, at most 50 times, until the tester prints it.
        for (int i = 0; !tester.out.toString().contains("start"); i++) {
            assertTrue(tester.out.toString(), i < 50);
            member.send(new Message("start"));
            Thread.sleep(300);
        }
        Child.await(heard, "line-b");
        // "logged" goes out ahead of "stop", and the tester's log file named by its id, 7, must
        // then hold it.
        member.send(new Message("logged"));
        member.send(new Message("stop"));
        assertEquals(0, tester.exitCode());
        assertTrue(tester.out.toString().contains("Send task OK"));
        assertTrue(tester.out.toString().contains("TOTAL RECEIVE: "));
        assertTrue(Files.readAllLines(new File(dir, "testlog/7").toPath()).contains("logged"));
        member.close();
    }
}
