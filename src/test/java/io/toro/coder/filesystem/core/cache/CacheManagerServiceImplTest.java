/*
 * Checks, through the CacheManagerService registered in OSGi, that the "coderFileSystem" cache
 * keeps a byte-array value under a string key.
 */
package io.toro.coder.filesystem.core.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.toro.coder.filesystem.api.cache.CacheManagerService;
import io.toro.coder.filesystem.core.OsgiHost;

import org.ehcache.Cache;
import org.junit.jupiter.api.Test;

class CacheManagerServiceImplTest {

  @Test
  void sharedCacheStoresAndReturnsAValue() throws Exception {
    final CacheManagerService service = OsgiHost.service(CacheManagerService.class);
    final Cache<String, byte[]> cache = service.getCache("coderFileSystem", String.class, byte[].class);
    cache.put("key", new byte[] {1, 2});
    assertArrayEquals(new byte[] {1, 2}, cache.get("key"));
    // For a name it was not configured with, the service is expected to return null rather than
    // create a cache.
    assertNull(service.getCache("unconfigured", String.class, byte[].class));
  }
}
