package com.privomex.mule.objectstore;

import java.io.Serializable;
import java.util.concurrent.ConcurrentMap;

import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;

/**
 * Non-persistent ObjectStore backed by a ConcurrentMap. Storing a key that is already present keeps the existing value.
 * <p>Example spring-config.xml:</p>
 * <pre>
 *     &lt;spring:bean name="componentControlRecords" class="java.util.concurrent.ConcurrentHashMap" /&gt;

 *     &lt;bean name="componentControlRecordsObjectStore" class="com.privomex.mule.objectstore.ConcurrentMapObjectStore"&gt;
 *         &lt;property name="cache" ref="componentControlRecords" /&gt;
 *     &lt;/bean&gt;
 * </pre>
 *
 */
public class ConcurrentMapObjectStore implements ObjectStore {
	protected ConcurrentMap<Serializable, Serializable> cache;

	public ConcurrentMap<Serializable, Serializable> getCache() {
		return cache;
	}

	/**
	 * The map is injected and shared with whoever else holds it, such as the Spring bean in the
	 * example.
	 */
	public void setCache(ConcurrentMap<Serializable, Serializable> cache) {
		this.cache = cache;
	}

	@Override
	public boolean contains(Serializable key) throws ObjectStoreException {
		// Reads take no lock and rely on the map's own concurrency; a read may run while a store
		// for the same key is in progress.
		return cache.containsKey(key);
	}

	@Override
	public void store(Serializable key, Serializable value) throws ObjectStoreException {
		// Locking the map makes the check and the put one step, so two callers storing the same
		// key cannot both see it absent.
		synchronized (cache) {
			// only the first value stored for a key is kept
			if (!cache.containsKey(key)) {
				cache.put(key, value);
			}
		}
	}

	@Override
	public Serializable retrieve(Serializable key) throws ObjectStoreException {
		return cache.get(key);
	}

	@Override
	public Serializable remove(Serializable key) throws ObjectStoreException {
		return cache.remove(key);
	}

	@Override
	public boolean isPersistent() {
		return false;
	}
}
