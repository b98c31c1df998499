package cn.melneria.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reads the test classpath folder blackip. */
public class IpSupportTest {

    @Test
    public void onlyBlacklistFilesCount() {
        assertTrue(IpSupport.isBlackIp("203.0.113.66"));
        assertTrue(IpSupport.isBlackIp("203.0.113.67"));
        assertFalse(IpSupport.isBlackIp("203.0.113.77"));
        assertFalse(IpSupport.isBlackIp("203.0.113.1"));
    }
}
