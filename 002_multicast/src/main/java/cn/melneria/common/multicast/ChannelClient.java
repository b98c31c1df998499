/*
 * Interactive console client. It joins the group named on the command line and starts a daemon
 * thread that prints every received message, then turns each typed line into either a command or a
 * chat message. The reader thread and the console share the one static Channel. The loop ends on
 * "quit" or end of input, and closing the channel makes the reader thread's receive return null.
 * Silence mode suppresses the join and exit announcements and the printing of received messages,
 * while statistics still accumulate.
 */
package cn.melneria.common.multicast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Date;

public class ChannelClient {
    private static final String USAGE = "java -cp classpath package.ChannelClient multicast_address port [silence]\n";
    private static String self;
    private static Channel channel;
    private static ReceiverThread receiveThread;
    private static boolean silence = false;
    
    public static void main(String[] args) throws IOException {
        // Used as the prefix of every chat line; Utils.getLocalAddress may give null or
        // "localhost".
        self = Utils.getLocalAddress();
        channel = new Channel();
        try {
            channel.setMultiAddress(InetAddress.getByName(args[0]));
            channel.setPort(Integer.parseInt(args[1]));
            if(args.length > 2 && "silence".equals(args[2])) silence = true;
        } catch(Exception ex) {
            System.err.println(ex);
            System.out.println(USAGE);
            System.exit(1);
        }

        channel.init();
        receiveThread = new ReceiverThread();
        Thread thread = new Thread(receiveThread);
        // Daemon, so a reader still blocked in receive cannot keep the JVM alive after main
        // returns.
        thread.setDaemon(true);
        thread.start();
        if(!silence) channel.send(new Message(new StringBuffer().append(self).append(" join group").toString()));

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("channel> ");
        String line;
        while((line = console.readLine()) != null) {
            if("quit".equalsIgnoreCase(line)) break;
            process(line);
            System.out.print("channel> ");
        }

        if(!silence) channel.send(new Message(new StringBuffer().append(self).append(" exit group").toString()));
        channel.close();
        System.out.println("Exit program");
    }

    private static void process(String line) {
        // Sends size repetitions of ten 'A's; for example, "test 3" sends 30 A's after the prefix,
        // and the printed byte count, 30, excludes the prefix.
        if(line.startsWith("test ")) {
            StringBuffer buf = new StringBuffer();
            int size;
            try {
                size = Integer.parseInt(line.substring(5));
            } catch(NumberFormatException e) {
                System.out.println("usage: test number");
                return;
            }
            for(int i=0; i<size; i++)
                buf.append("AAAAAAAAAA");

            System.out.println(buf.toString().getBytes().length);
            channel.send(new Message(self + "> " + buf.toString()));
        } else if("info".equalsIgnoreCase(line)){
            System.out.println(new StringBuffer().append("当前时间:")
                    .append(Member.dateFormat.format(new Date())).toString());
            System.out.println(channel);
        } else if("reset_info".equalsIgnoreCase(line)){
            channel.resetStatistic();
        } else if("start_test".equalsIgnoreCase(line)){
			// "start" and "stop" are the exact bodies ChannelTester waits for to begin and end a
			// run.
			channel.send(new Message("start"));
        } else if("stop_test".equalsIgnoreCase(line)){
        	channel.send(new Message("stop"));
        } else {
            channel.send(new Message(self + "> " + line));
        }
    }

    private static class ReceiverThread implements Runnable {
        public void run() {
            for(;;) {
                Message msg = channel.receive();
                // A null message means the channel was closed or failed, so the thread ends.
                if(msg == null) break;
                else {
                    if(!silence) {
                        System.out.println("\n" + msg);
                        System.out.print("channel> ");
                    }
                }
            }
        }
    }
}
