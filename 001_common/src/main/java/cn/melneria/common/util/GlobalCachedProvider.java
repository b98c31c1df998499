package cn.melneria.common.util;

import com.danga.MemCached.MemCachedClient;

import java.util.Date;

import org.gelivable.dao.CacheSecondLevel;
import org.gelivable.web.EnvUtils;

public class GlobalCachedProvider implements CacheSecondLevel {
	
	MemCachedClient memCachedClient;
	
	public static GlobalCachedProvider getInstance(){
		// Looks up the instance in the environment's bean container. Its memcached client must be
		// injected through the setter before any call.
		return (GlobalCachedProvider) EnvUtils.getEnv().getBean(GlobalCachedProvider.class);
	}
	
	public void setMemCachedClient(MemCachedClient memCachedClient) {
		this.memCachedClient = memCachedClient;
	}

	@Override
	public void delete(String key) {
		memCachedClient.delete(key);
	}

	@Override
	public Object get(String key) {
		return memCachedClient.get(key);
	}

	@Override
	public Object[] gets(String[] keys) {
		return memCachedClient.getMultiArray(keys);
	}

	@Override
	public void set(String key, Object obj) {
		memCachedClient.set(key, obj);
	}

	@Override
	public void set(String key, Object obj, Date expiry) {
		memCachedClient.set(key, obj, expiry);
	}

	@Override
	public long incr(String key) {
		long rt = 1;
		
		// A missing key is added as the text "1" and 1 is returned; an existing one, or one that
		// another caller added first, is incremented by memcached. It is stored as decimal text so
		// later incr calls can add to it.
		if (!memCachedClient.add(key, String.valueOf(rt))) {
			rt = memCachedClient.incr(key);
		}
		
		return rt;
	}

}
