/*
 * Runs a class's main in a new JVM, using the test's own java and class path, in a chosen working
 * directory, with stderr merged into stdout. A daemon thread copies that output into out as it
 * arrives. type writes lines to the program's input, await polls out for up to 15 s, and exitCode
 * waits up to 15 s for the program to end. listen builds an in-process group member whose daemon
 * thread adds the text of each message it receives to a synchronized list made by heard.
 */
package cn.melneria.common.multicast;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A program of this module run as its USAGE line says, in a working directory of the test's own,
 * with its console read and typed to; and an in-process member of a group that keeps what it hears.
 */
public class Child {
    /**
     * A StringBuffer, because the reader thread appends to it while the test thread reads it.
     */
    public final StringBuffer out = new StringBuffer();
    private final Process process;
    private final Writer in;

    public Child(File dir, Class main, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream());
        final InputStream stdout = process.getInputStream();
        Thread reader = new Thread() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    // Stops at end of stream, when read gives -1, or on a read error.
                    for (int n; (n = stdout.read(buf)) > 0; ) {
                        out.append(new String(buf, 0, n));
                    }
                } catch (IOException e) {
                }
            }
        };
        // As a daemon thread, it cannot keep the test JVM alive when a child is left running.
        reader.setDaemon(true);
        reader.start();
    }

    public static File tempDir(String... subDirs) throws IOException {
        File dir = Files.createTempDirectory("child").toFile();
        for (String sub : subDirs) {
            new File(dir, sub).mkdirs();
        }
        return dir;
    }

    public void type(String line) throws IOException {
        in.write(line + "\n");
        // Without the flush the line may stay in the writer's buffer, and the program would keep
        // waiting for it.
        in.flush();
    }

    /** Waits until the output holds text, then returns the output. */
    public String await(String text) {
        return await(out, text);
    }

    public int exitCode() throws InterruptedException {
        // Fails, showing the output collected so far, if the program has not exited within 15 s;
        // exitValue is only defined after exit.
        assertTrue("still running:\n" + out, process.waitFor(15, TimeUnit.SECONDS));
        return process.exitValue();
    }

    public void kill() {
        process.destroyForcibly();
    }

    /**
     * seen may be out or a heard list, and String.valueOf is taken again on each poll, so for a
     * list the text is matched within its "[a, b]" form.
     */
    public static String await(Object seen, String text) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            if (String.valueOf(seen).contains(text)) {
                return String.valueOf(seen);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // fail throws, so the null is never returned.
        fail("no '" + text + "' in:\n" + seen);
        return null;
    }

    /** A member of group:port that keeps each message it hears. */
    public static Channel listen(String group, int port, final List<String> heard) throws IOException {
        final Channel channel = new Channel();
        channel.setMultiAddress(InetAddress.getByName(group));
        channel.setPort(port);
        channel.init();
        Thread receiver = new Thread() {
            public void run() {
                for (Message msg; (msg = channel.receive()) != null; ) {
                    heard.add(msg.toString());
                }
            }
        };
        receiver.setDaemon(true);
        receiver.start();
        return channel;
    }

    public static List<String> heard() {
        return Collections.synchronizedList(new ArrayList<String>());
    }
}
