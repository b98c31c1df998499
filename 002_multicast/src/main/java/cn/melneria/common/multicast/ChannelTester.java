/*
 * Load-test node driven by the group. After init it ignores traffic until a message whose body is
 * "start", then starts a thread that sends the lines of testdata/<tester_no> one by one, interval
 * milliseconds apart. From then on it writes every received message to testlog/<tester_no> until
 * "stop" arrives. The receive loop and the sender share the static Channel, and the final
 * statistics are printed before the channel closes.
 */
package cn.melneria.common.multicast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;

public class ChannelTester {
    private static final String USAGE = "java -cp classpath package.ChannelTester multicast_address port tester_no [interval]\n";
    private static Channel channel;

    public static void main(String[] args) throws IOException {
        channel = new Channel();
        String testNo = "";
        long interval = 10;
        try {
            channel.setMultiAddress(InetAddress.getByName(args[0]));
            channel.setPort(Integer.parseInt(args[1]));
            testNo = new StringBuffer()
            	.append(Integer.parseInt(args[2])).toString();
            if(args.length > 3) interval = Long.parseLong(args[3]);
        } catch(Exception ex) {
            System.err.println(ex);
            System.out.println(USAGE);
            System.exit(1);
        }

        channel.init();
        // Created now but started only on "start", so a tester never sends before the group is
        // told to begin.
        Thread t = new Thread(new ChannelTester.SendThread(testNo, interval));
        
        // The testlog directory must already exist, otherwise the FileWriter throws and main ends.
        PrintWriter output = new PrintWriter(
	            new BufferedWriter(new FileWriter(
	            		new StringBuffer("testlog/")
	                	.append(testNo).toString())));
        int status = 0;
        for(;;) {
            Message msg = channel.receive();
            if(msg == null) break;
            
            if(status == 0) {
            	if("start".equalsIgnoreCase(msg.toString())){
            		status = 1;
            		t.start();
            		System.out.println(msg);
            	}
            }
            else if(status == 1){
            	// "stop" is checked before logging, so it never appears in the log.
            	if("stop".equalsIgnoreCase(msg.toString())){
            		System.out.println(msg);
            		break;
            	}
            	output.println(msg);
            } 
        }
        output.close();
        
        System.out.println(channel);
        channel.close();
    }
    private static class SendThread implements Runnable {
    	private String input;
		private long interval;
		public SendThread(String input, long interval) {
			super();
			this.input = input;
			this.interval = interval;
		}

		public void run() {
        	// The time reported covers reading, sending and sleeping, so it is at least the number
        	// of lines times interval milliseconds.
        	long start = System.currentTimeMillis();
            try (BufferedReader br = new BufferedReader(new FileReader(
						new StringBuffer("testdata/").append(input).toString()))) {
				String line = null;
				while((line = br.readLine()) != null){
					channel.send(new Message(line));
					Thread.sleep(interval);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            System.out.println(
            		new StringBuffer("Send task OK. Timeusage: ")
            			.append(System.currentTimeMillis() - start)
            			.toString());
        }
    }
}
