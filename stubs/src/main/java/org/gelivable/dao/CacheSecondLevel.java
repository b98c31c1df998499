/*
 * Stand-in for the gelivable DAO's second-level cache interface, which GlobalCachedProvider
 * implements.
 */
package org.gelivable.dao;

import java.util.Date;

public interface CacheSecondLevel {

    void delete(String key);

    Object get(String key);

    Object[] gets(String[] keys);

    void set(String key, Object obj);

    void set(String key, Object obj, Date expiry);

    long incr(String key);
}
