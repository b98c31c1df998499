/*
 * Keeps an in-memory set of blacklisted IP strings, read from files whose names start with the
 * blacklist- prefix inside the classpath directory blackip. Class initialization runs load once. A
 * single-thread scheduled executor then reruns load every ten minutes, starting ten minutes after
 * startup, so isBlackIp sees the newest lists. Each load builds a fresh set first and then swaps
 * its contents into the shared synchronized set under that set's lock.
 */
package cn.melneria.common.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class IpSupport {
    
    //文件名开头
    public static final String BLACK_IP_FILE_NAME = "blacklist-";
    
    /**
     * Has a single worker, so two reloads never run at the same time.
     */
    public static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1);

    /**
     * Accepts a file only if it is non-null, exists and its lower-cased name starts with the
     * prefix, so BLACKLIST-a.txt qualifies and a.txt does not.
     */
    private static boolean isValidate(final File file) {
        return file != null && file.exists() && file.getName().toLowerCase().startsWith(BLACK_IP_FILE_NAME);
    }
    
    private static void load() {

        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        final URL blackIpFileDir = classLoader.getResource("blackip");
        if (blackIpFileDir == null) {
            System.out.println("没有配置和名单IP");
            return;
        }
        // toFile会解码URL里的%xx；jar里的目录不是文件，这时没有文件可列
        final File dir = FileUtils.toFile(blackIpFileDir);
        final File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            System.out.println("黑名单IP目录不可读: " + blackIpFileDir);
            return;
        }
        List<String> lists;
        // Lines are gathered here first, so a file that fails to read only loses its own entries
        // and the shared set is replaced in one locked step.
        Set<String> set = new HashSet<String>();
        for (final File file : files) {
            if (isValidate(file)) {
                System.out.println("Load black ip file: " + file);
                try {
                    if ((lists = FileUtils.readLines(file)) != null) {
                        for (String ip : lists) {
                            if (StringUtils.isNotBlank(ip)) {
                                // Entries are trimmed so they match addresses without surrounding
                                // spaces; blank lines are skipped and duplicates collapse in the
                                // set.
                                set.add(ip.trim());
                            }
                        }
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 换名单时加锁，isBlackIp读不到清空到一半的集合
        synchronized (BLACK_IP_SET) {
            BLACK_IP_SET.clear();
            BLACK_IP_SET.addAll(set);
        }
        System.out.println("加载的黑名单IP数量:"+BLACK_IP_SET.size());
    }

    public static boolean isBlackIp(final String ip) {
        return BLACK_IP_SET.contains(ip);
    }
    
    /**
     * Declared textually before the static block, so the set is already assigned when that block
     * calls load.
     */
    public static final Set<String> BLACK_IP_SET = Collections.synchronizedSet(new HashSet<String>());
    static {
        load();
        EXECUTOR.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                System.out.println("load black ip ");
                load();
            }
        }, 10, 10, TimeUnit.MINUTES);
    }
}
