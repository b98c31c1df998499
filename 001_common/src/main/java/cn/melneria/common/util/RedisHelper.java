/*
 * Wraps one Redis Cluster client, built by the constructor and held in a static field, so
 * getJedisCluster and every instance share whichever client was created last. getInstance looks
 * the bean up in the Spring web application context. Most operations go straight through that
 * client: plain string values, ints parsed from a stored string by NumberUtils.split, Redis lists
 * rewritten index by index, and string sets joined with SPLIT. keys and flushAll instead borrow a
 * connection from each node's pool and close it afterwards.
 */
package cn.melneria.common.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.web.context.ContextLoader;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisHelper {

    /**
     * Separator written after each element by setStringArray and split on by getStringHashSet.
     */
    public static final String SPLIT = ";";
    /**
     * Static, so constructing another RedisHelper replaces the client seen by every instance and
     * by getJedisCluster.
     */
    private static JedisCluster jedisCluster;

    /**
     * Fetches the existing bean from the current Spring web application context; it does not
     * construct one.
     */
    public static RedisHelper getInstance() {
        return ContextLoader.getCurrentWebApplicationContext().getBean(RedisHelper.class);
    }

    public static JedisCluster getJedisCluster() {
        return jedisCluster;
    }

    /**
     * Nodes may be separated by ASCII or full-width commas and semicolons, and each piece is
     * parsed as host:port. The pool config allows 512 connections in total and 64 idle ones per
     * node pool.
     */
    public RedisHelper(String hostAndPorts) {
        // 创建连接池配置类
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(512);
        config.setMaxIdle(64);
        // 创建集群节点信息集合
        Set<HostAndPort> nodes = new HashSet<HostAndPort>();
        for (String hostAndPort : hostAndPorts.split("(,|;|，|；)")) {
            // 创建集群节点对象
            nodes.add(HostAndPort.parseString(hostAndPort));
        }
        // 创建集群客户端
        // 参数：集群节点信息、连接池配置
        jedisCluster = new JedisCluster(nodes, config);
    }

    /**
     * Runs KEYS on every cluster node and unions the results; each borrowed connection is closed
     * in finally so it goes back to its pool.
     */
    public Set<String> keys(String pattern) {
        Set<String> result = new HashSet<>();
        Map<String, JedisPool> hmPool = jedisCluster.getClusterNodes();
        for (JedisPool pool : hmPool.values()) {
            Jedis jedis = pool.getResource();
            try {
                result.addAll(jedis.keys(pattern));
            } finally {
                jedis.close();
            }
        }
        return result;
    }

    /**
     * A missing key gives null through split's blank check; parse or client failures are logged
     * and also give null.
     */
    public int[] get(String key) {
        try {
            return NumberUtils.split(getStr(key));
        } catch (Exception e) {
            System.err.println("load cache error " + key);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any client error is printed and reported as null, the same as a missing key.
     */
    public String getStr(String key) {
        try {
            return jedisCluster.get(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void delete(String key) {
        jedisCluster.del(key);
    }

    /**
     * Each node is flushed separately, and a failure on one node is printed without stopping the
     * rest.
     */
    public void flushAll() {
        Map<String, JedisPool> hmPool = jedisCluster.getClusterNodes();
        for (JedisPool pool : hmPool.values()) {
            try {
                Jedis jedis = pool.getResource();
                try {
                    System.out.println("jedis flush all info:" + jedis.info());
                    System.out.println("jedis flush all clusterInfo:" + jedis.clusterInfo());
                    jedis.flushAll();
                } finally {
                    jedis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For an existing list, only positions already present are overwritten, starting five before
     * startIdx (not below 0) and stopping before endIdx, so the list never grows. E.g. startIdx 8,
     * endIdx 12 and length 10 rewrite indices 3 to 9. For a new key, values[0] through
     * values[endIdx - 1] are pushed in order. Errors are logged, not thrown.
     */
    public void set(String key, int[] values, int startIdx, int endIdx) {
        try {
            if (jedisCluster.exists(key)) {
                int len = jedisCluster.lrange(key, 0, -1).size();
                for (int i = ((startIdx - 5) > 0 ? (startIdx - 5) : 0); i < endIdx; i++) {
                    if (i < len) {
                        jedisCluster.lset(key, i, values[i] + "");
                    }
                }
            } else {
                for (int i = 0; i < endIdx; i++) {
                    jedisCluster.rpush(key, values[i] + "");
                }
            }
        } catch (Exception e) {
            System.err.println("set cache error " + key);
            e.printStackTrace();
        }

    }

    public void setStr(String key, String value) {
        jedisCluster.set(key, value);
    }


    /**
     * Each string is followed by SPLIT, the trailing one included; a null or empty input writes
     * nothing and leaves any old value in place.
     */
    public void setStringArray(String key, Iterable<String> strings) {
        StringBuffer stringBuffer = new StringBuffer();
        if (strings != null) {
            for (String string : strings) {
                stringBuffer.append(string).append(SPLIT);
            }
        }
        if (stringBuffer.length() > 0) {
            jedisCluster.set(key, stringBuffer.toString());
        }
    }

    /**
     * String.split drops trailing empty strings, so the final separator adds no empty element. A
     * missing or blank value returns null rather than an empty set.
     */
    public HashSet<String> getStringHashSet(String key) {
        String str = getStr(key);
        if (StringUtils.isNotBlank(str)) {
            String[] strArr = str.split(SPLIT);
            if (strArr != null && strArr.length != 0) {
                HashSet<String> newSet = new HashSet<>();
                for (String s : strArr) {
                    newSet.add(s);
                }
                return newSet;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public long del(String... keys) {
        return jedisCluster.del(keys);
    }

    public long setExpire(String key, int seconds) {
        return jedisCluster.expire(key, seconds);
    }

    public long ttl(String key) {
        return jedisCluster.ttl(key);
    }
}
