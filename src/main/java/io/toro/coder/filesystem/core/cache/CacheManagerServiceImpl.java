/*
 * Runs as an OSGi component that owns one Ehcache manager: activation builds it with a single
 * cache, callers reach the manager or its caches through the two getters, and deactivation closes
 * it. The field is assigned only in init, so getters called before activation return null.
 */
package io.toro.coder.filesystem.core.cache;

import io.toro.coder.filesystem.api.cache.CacheManagerService;

import java.util.concurrent.TimeUnit;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.Duration;
import org.ehcache.expiry.Expirations;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class CacheManagerServiceImpl implements CacheManagerService {

    private static final Logger logger = LoggerFactory.getLogger(CacheManagerServiceImpl.class);

    private CacheManager cacheManager;

    @Activate
    private void init() {

        // Builds the "coderFileSystem" cache mapping String keys to byte arrays, tiered as 50 MB
        // on heap plus 100 MB off heap; each entry expires 15 minutes after it is written, even if
        // it is read in the meantime. build(true) initializes the manager immediately, so the
        // cache is usable once init returns.
        cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .withCache("coderFileSystem",
                        CacheConfigurationBuilder
                                .newCacheConfigurationBuilder(String.class, byte[].class,
                                        ResourcePoolsBuilder.newResourcePoolsBuilder()
                                                .heap(50, MemoryUnit.MB)
                                                .offheap(100, MemoryUnit.MB))
                                .withExpiry(Expirations.timeToLiveExpiration(Duration.of(
                                        15L,
                                        TimeUnit.MINUTES)))
                                .build()
                ).build(true);

        logger.info("initialized");
    }

    @Deactivate
    private void dispose() {
        logger.info("disposed");

        cacheManager.close();
    }

    @Override
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public <K, V> Cache<K, V> getCache(String name, Class<K> key, Class<V> value) {
        // The key and value classes must match the configured types, for example String.class and
        // byte[].class for "coderFileSystem".
        return cacheManager.getCache(name, key, value);
    }
}
