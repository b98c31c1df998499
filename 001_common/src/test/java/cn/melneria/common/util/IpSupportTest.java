/*
 * Checks IpSupport.isBlackIp against addresses read from a blackip folder on the classpath. It
 * also checks that the folder is still found when its URL carries an encoded space, by loading a
 * second copy of IpSupport in its own class loader.
 */
package cn.melneria.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Reads the test classpath folder blackip. */
public class IpSupportTest {

    @Test
    public void onlyBlacklistFilesCount() {
        // The first two addresses must be reported as blacklisted and the last two must not.
        assertTrue(IpSupport.isBlackIp("203.0.113.66"));
        assertTrue(IpSupport.isBlackIp("203.0.113.67"));
        assertFalse(IpSupport.isBlackIp("203.0.113.77"));
        assertFalse(IpSupport.isBlackIp("203.0.113.1"));
    }

    /** A fresh IpSupport whose blackip folder lies under a path with a space, %20 in its URL. */
    @Test
    public void readsAFolderWhoseUrlIsEncoded() throws Exception {
        // The temporary directory's name contains a space, so the folder's file URL holds %20.
        File dir = new File(Files.createTempDirectory("black ip").toFile(), "blackip");
        dir.mkdirs();
        Files.write(new File(dir, "blacklist-x").toPath(), "198.51.100.9\n".getBytes());
        // A null parent isolates this loader, so IpSupport and the libraries it uses load afresh,
        // and its static setup reads this folder instead of the normal test classpath.
        ClassLoader loader = new URLClassLoader(new URL[] { dir.getParentFile().toURI().toURL(), location(IpSupport.class),
                location(FileUtils.class), location(org.apache.commons.lang3.StringUtils.class) }, null);
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The new loader is also made the thread's context loader, and the finally block restores
        // the old one so later tests run with the usual loader.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // Reflection is needed because the freshly loaded class is a different Class object
            // from the IpSupport this test was compiled against.
            Class<?> fresh = Class.forName(IpSupport.class.getName(), true, loader);
            assertEquals(true, fresh.getMethod("isBlackIp", String.class).invoke(null, "198.51.100.9"));
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    /**
     * Returns the directory or jar a class was loaded from, so the isolated loader can find that
     * class again.
     */
    private static URL location(Class<?> c) {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }
}
