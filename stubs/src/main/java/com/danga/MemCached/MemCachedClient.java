/*
 * Stand-in for the memcached client under its old package name: the served Whalin client does the
 * work. Set up its SockIOPool before use.
 */
package com.danga.MemCached;

public class MemCachedClient extends com.whalin.MemCached.MemCachedClient {
}
