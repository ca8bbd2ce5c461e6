package com.privator.med_abdelmutalib;

/**
 * What the screens hold while they are connected to the cache service. AudioCacheService is one;
 * a screen drops its holder when the service disconnects.
 */
public interface CacheConnectionHolder {
}
