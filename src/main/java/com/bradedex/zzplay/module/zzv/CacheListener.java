package com.bradedex.zzplay.module.zzv;

import java.io.File;

/**
 * Listener for progress of caching data.
 *
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
