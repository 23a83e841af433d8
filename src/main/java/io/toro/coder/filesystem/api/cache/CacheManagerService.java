/*
 * Gives the Ehcache manager and its caches, typed by key class and value class.
 */
package io.toro.coder.filesystem.api.cache;

import org.ehcache.Cache;
import org.ehcache.CacheManager;

public interface CacheManagerService {

  CacheManager getCacheManager();

  <K, V> Cache<K, V> getCache(String name, Class<K> key, Class<V> value);
}
