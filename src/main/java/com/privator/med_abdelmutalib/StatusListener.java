package com.privator.med_abdelmutalib;

import com.privator.med_abdelmutalib.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap when the state of one of its entries changes.
 */
public interface StatusListener {
    /**
     * Called with the entry's file name and the state it has just moved to.
     */
    void onStatusChanged(String fileName, CacheState state);
}
