/*
 * Runs RedisHelper against a live Redis cluster. The helper is registered as a bean with a node
 * address, the web application context is started once, and the tests reach it through
 * getInstance. Keys carry the {t} hash tag so they all fall in one slot, which cluster mode needs
 * for multi-key calls such as del.
 */
package cn.melneria.common.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.GenericWebApplicationContext;

/** Against Redis in cluster mode on 127.0.0.1:7000. */
public class RedisHelperTest {

    static GenericWebApplicationContext context = new GenericWebApplicationContext();

    @BeforeClass
    public static void startWebApplication() {
        // The node string is passed to RedisHelper's constructor when the bean is created.
        context.registerBean(RedisHelper.class, "127.0.0.1:7000");
        new ContextLoader(context).initWebApplicationContext(new MockServletContext());
    }

    @Test
    public void storesReadsAndExpires() {
        RedisHelper redis = RedisHelper.getInstance();
        assertSame(context.getBean(RedisHelper.class), redis);
        // flushAll runs first so no keys from earlier runs remain.
        redis.flushAll();
        redis.setStr("{t}s", "v");
        assertEquals("v", redis.getStr("{t}s"));
        redis.setStr("{t}ints", "1;2, 3");
        // get reads stored text as an int array, so "1;2, 3" gives 1, 2, 3, and a missing key
        // gives null.
        assertArrayEquals(new int[] { 1, 2, 3 }, redis.get("{t}ints"));
        assertNull(redis.get("{t}none"));

        // setStringArray stores the items joined with a trailing semicolon and keeps duplicates;
        // getStringHashSet splits the text back into a set, so the duplicate a collapses.
        redis.setStringArray("{t}arr", asList("a", "b", "a"));
        assertEquals("a;b;a;", redis.getStr("{t}arr"));
        assertEquals(new HashSet<String>(asList("a", "b")), redis.getStringHashSet("{t}arr"));
        // An empty list writes nothing, so the earlier value stays.
        redis.setStringArray("{t}arr", Collections.<String>emptyList());
        assertEquals("a;b;a;", redis.getStr("{t}arr"));
        assertNull(redis.getStringHashSet("{t}none"));

        // keys returns every key that matches the pattern.
        assertEquals(new HashSet<String>(asList("{t}s", "{t}ints", "{t}arr")), redis.keys("{t}*"));
        // setExpire returns 1 for an existing key; ttl then shows close to the seconds set, and -1
        // for a key with no expiry.
        assertEquals(1, redis.setExpire("{t}arr", 100));
        assertTrue(redis.ttl("{t}arr") > 90);
        assertEquals(-1, redis.ttl("{t}s"));
        redis.delete("{t}s");
        assertNull(redis.getStr("{t}s"));
        // del counts only keys that existed, so two of the three here.
        assertEquals(2, redis.del("{t}ints", "{t}arr", "{t}none"));
        redis.setStr("{t}s", "v");
        redis.flushAll();
        // After flushAll no key matches *.
        assertTrue(redis.keys("*").isEmpty());
    }

    @Test
    public void intListsAreCreatedThenOnlyOverwritten() {
        RedisHelper redis = RedisHelper.getInstance();
        redis.delete("{t}list");
        // The first call on an absent key creates a list of eight values, 0 to 7.
        redis.set("{t}list", new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 3, 8);
        // On an existing list this call only overwrites entries 2 to 7 with the values at the same
        // indexes of its array, and the list keeps its length of eight.
        redis.set("{t}list", new int[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 }, 7, 10);
        assertEquals(asList("0", "1", "12", "13", "14", "15", "16", "17"), RedisHelper.getJedisCluster().lrange("{t}list", 0, -1));
        // This call replaces only entries 1 and 2, with 21 and 22, and the length still stays
        // eight.
        redis.set("{t}list", new int[] { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 }, 6, 3);
        assertEquals(asList("0", "21", "22", "13", "14", "15", "16", "17"), RedisHelper.getJedisCluster().lrange("{t}list", 0, -1));
    }
}
