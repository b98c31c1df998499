/*
 * Runs GlobalCachedProvider against a live memcached. A socket pool and client are set up once,
 * the provider is registered as a bean in a web application context, and the tests then reach it
 * through the static getInstance. Keys carry a time suffix, and expiry and counters are checked
 * against the real server.
 */
package cn.melneria.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.danga.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.GenericWebApplicationContext;

/** Against memcached on 127.0.0.1:11211. */
public class GlobalCachedProviderTest {

    /**
     * One shared instance, so the test can check that getInstance returns exactly the bean that
     * was registered.
     */
    static final GlobalCachedProvider PROVIDER = new GlobalCachedProvider();

    @BeforeClass
    public static void startWebApplication() {
        // SockIOPool.getInstance returns a process-wide pool; it is given its server and
        // initialised before the MemCachedClient is built and handed over.
        SockIOPool pool = SockIOPool.getInstance();
        pool.setServers(new String[] { "127.0.0.1:11211" });
        pool.initialize();
        PROVIDER.setMemCachedClient(new MemCachedClient());
        GenericWebApplicationContext context = new GenericWebApplicationContext();
        context.registerBean(GlobalCachedProvider.class, () -> PROVIDER);
        // Initialising the context through ContextLoader makes it the web application context for
        // this class loader; from then on getInstance must return PROVIDER.
        new ContextLoader(context).initWebApplicationContext(new MockServletContext());
    }

    @Test
    public void setsGetsDeletesAndCounts() throws Exception {
        GlobalCachedProvider cache = GlobalCachedProvider.getInstance();
        assertSame(PROVIDER, cache);
        // The nanoTime suffix keeps keys from clashing with data the server kept from earlier
        // runs.
        String key = "gcp" + System.nanoTime();
        cache.set(key, "v");
        cache.set(key + "n", 5);
        assertEquals("v", cache.get(key));
        // gets returns values in key order, with null in the slot of a missing key.
        assertArrayEquals(new Object[] { "v", 5, null }, cache.gets(new String[] { key, key + "n", key + "none" }));
        cache.delete(key);
        assertNull(cache.get(key));

        // The value expires one second ahead; sleeping 2.5 seconds leaves a margin before it must
        // be gone.
        cache.set(key, "soon", new Date(System.currentTimeMillis() + 1000));
        assertEquals("soon", cache.get(key));
        Thread.sleep(2500);
        assertNull(cache.get(key));

        // incr on an absent key starts the counter at 1, and each later call adds one.
        assertEquals(1, cache.incr(key + "c"));
        assertEquals(2, cache.incr(key + "c"));
        assertEquals(3, cache.incr(key + "c"));
    }
}
