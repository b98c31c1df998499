/*
 * Mutable traffic counters for one channel endpoint, identified by its "ip:port" key. Channel
 * updates the public fields directly, and equality and hashing use the key alone. first and last
 * are epoch milliseconds where 0 means not yet set, and ordering puts the most recently active
 * member first.
 */
package cn.melneria.common.multicast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Member implements Comparable {
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    public String key;
    public long first = 0;
    public long last = 0;
    public long count = 0;
    public long size = 0;
    public long lost = 0;

    public Member(String key) {this.key = key;}

    public void reset() {
        first= 0;
        last = 0;
        count = 0;
        size = 0;
        lost = 0;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(key).append(", ");
        // A zero time prints as the epoch in local time.
        buf.append(dateFormat.format(new Date(first))).append(", ");
        buf.append(dateFormat.format(new Date(last))).append(", ");
        buf.append(count).append(", ");
        buf.append(size).append(", ").append(lost);
        return buf.toString();
    }

    public int compareTo(Object o) {
        if(!(o instanceof Member)) return 0;
        if(this == o) return 0;
        // Reversed comparison: a member with last 300 sorts before one with last 100.
        return Long.compare(((Member)o).last, last);
    }

    public int hashCode() {
        return key.hashCode();
    }

    public boolean equals(Object o) {
        if(!(o instanceof Member)) return false;
        return ((Member)o).key.equals(key);
    }
}
