/*
 * Adds prefix checks and element-picking helpers on top of the commons-collections
 * CollectionUtils, so callers get both through one class.
 */
package cn.melneria.common.util;

import java.util.Collection;
import java.util.Iterator;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {

	/**
	 * 判断集合中是否存在以指定前缀开头的元素
	 */
	public static <T extends CharSequence> boolean startsWithAny(Collection<T> coll, T prefix) {

		// A null collection throws NullPointerException here, and the first element with the
		// prefix ends the loop.
		for (T string : coll) {
			if (StringUtils.startsWith(string, prefix)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 判断字符串的开始字符是否存在匹配的元素
	 */
	public static <T extends CharSequence> boolean startsWithAny(T string, Collection<T> prefixs) {

		for (T prefix : prefixs) {
			if (StringUtils.startsWith(string, prefix)) {
				return true;
			}
		}

		return false;
	}

	public static <T> T first(Iterable<T> ite) {
		if (null != ite) {
			Iterator<T> it = ite.iterator();
			// Returns null for a null or empty iterable.
			return it.hasNext() ? it.next() : null;
		}
		return null;
	}

	public static <T> T randomOne(Collection<T> coll) {
		if (isNotEmpty(coll)) {
			return (T) get(coll, NumberUtils.nextInt(coll.size()));
		}
		return null;
	}
}
