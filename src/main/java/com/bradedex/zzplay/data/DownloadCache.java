/*
 * Lazily builds one CacheManager over a FileCacheImpl rooted at the voice cache directory, then
 * derives sibling file paths from the cache file named for a URL. createCache sets fileStore as a
 * side effect, so each path method calls ensureCache before reading fileStore. The partial and
 * size names add suffixes to that file's name, in the same directory.
 */
package com.bradedex.zzplay.data;

import android.app.Activity;
import android.text.TextUtils;

import com.bradedex.zzplay.module.zzv.CacheListener;
import com.bradedex.zzplay.module.zzv.CacheManager;
import com.bradedex.zzplay.module.zzv.FileCacheImpl;
import com.bradedex.zzplay.module.zzv.FileNameGenerator;
import com.bradedex.player.tool.AppUtil;

import java.io.File;

public class DownloadCache {

    private static CacheManager cache = null;

    private static FileNameGenerator fileStore = null;

    private static void ensureCache(){
        getCache();
    }

    public static CacheManager getCache(){
        if (cache == null){
            cache = createCache();
        }
        return cache;
    }

    /**
     * Reads fileStore directly, so getCache must have run before this is called.
     */
    public static File getFile(String key){
        return fileStore.getCacheFile(key);
    }

    public static String getFilePath(String key){
        ensureCache();
        return fileStore.getCacheFile(key).getAbsolutePath();
    }

    public static File getPartialFile(String url){
        if (TextUtils.isEmpty(url)){
            return null;
        }
        ensureCache();

        File realFile = getFile(url);
        // A cache file named "abc" gives "abc.download" beside it.
        String partialName = String.format("%s%s",realFile.getName(),".download");
        return new File(realFile.getParentFile(),partialName);
    }

    public static File getPlainFile(String url){
        if (TextUtils.isEmpty(url)){
            return null;
        }
        ensureCache();

        File realFile = getFile(url);
        // The empty suffix keeps the cache file's own name, so the plain, final and data paths all
        // equal the cache file's path.
        String partialName = String.format("%s%s",realFile.getName(),"");
        return new File(realFile.getParentFile(),partialName);
    }

    public static File getSizeFile(String url){
        if (TextUtils.isEmpty(url)){
            return null;
        }
        ensureCache();

        File realFile = getFile(url);
        // A cache file named "abc" gives "abc.download.size", in the same directory as the partial
        // file.
        String partialName = String.format("%s%s%s",realFile.getName(),".download",".size");
        return new File(realFile.getParentFile(),partialName);
    }

    public static File getFinalFile(String url){
        if (TextUtils.isEmpty(url)){
            return null;
        }
        ensureCache();

        File realFile = getFile(url);
        String partialName = String.format("%s%s",realFile.getName(),"");
        return new File(realFile.getParentFile(),partialName);
    }

    public static File getDataFile(String url){
        if (TextUtils.isEmpty(url)){
            return null;
        }
        ensureCache();

        File realFile = getFile(url);
        String partialName = String.format("%s%s",realFile.getName(),"");
        return new File(realFile.getParentFile(),partialName);
    }

    private static CacheManager createCache(){
        CacheManager manager = null;
        // fileStore is kept as a FileNameGenerator for path lookups, and the same object is cast
        // and passed to the manager.
        fileStore = new FileCacheImpl(new File(AppUtil.getVoiceCacheDir())); //缓存地址
        manager = new CacheManager((FileCacheImpl) fileStore);
        return manager;
    }

    public static void releaseCache(Activity activity){
        // The activity must implement CacheListener or this cast throws. Neither cache nor
        // fileStore is cleared, so later calls reuse them.
        if (cache != null){
            cache.removeListener((CacheListener) activity);
        }
    }
}
