/*
 * Covers prefix matching in both directions and the first and random element helpers, including
 * their answers for empty and null lists.
 */
package cn.melneria.common.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CollectionUtilsTest {

    @Test
    public void startsWithAnyBothWays() {
        // With the list first, the question is whether some element starts with the given prefix.
        assertTrue(CollectionUtils.startsWithAny(asList("abc", "xyz"), "xy"));
        assertFalse(CollectionUtils.startsWithAny(asList("abc", "xyz"), "b"));
        // With the string first, the question is whether the string starts with some element of
        // the list.
        assertTrue(CollectionUtils.startsWithAny("abc", asList("x", "ab")));
        assertFalse(CollectionUtils.startsWithAny("abc", asList("x", "bc")));
    }

    @Test
    public void firstAndRandomOne() {
        assertEquals("a", CollectionUtils.first(asList("a", "b")));
        // An empty or a null list yields null instead of throwing.
        assertNull(CollectionUtils.first(Collections.<String>emptyList()));
        assertNull(CollectionUtils.first(null));
        List<String> list = asList("a", "b", "c");
        // Thirty draws only show that each result is a list member; they say nothing about how
        // evenly the choices spread.
        for (int i = 0; i < 30; i++) {
            assertTrue(list.contains(CollectionUtils.randomOne(list)));
        }
        assertNull(CollectionUtils.randomOne(Collections.emptyList()));
    }
}
