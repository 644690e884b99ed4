package com.bradedex.zzplay.module.zzv;

import app.network.SignUtil;

import java.io.File;

/**
 * Names the cache file of each URL inside one cache folder: the MD5 of the URL, plus the URL's file
 * extension so the type stays visible.
 */
public class FileCacheImpl implements FileNameGenerator {

    private static final int MAX_EXTENSION_LENGTH = 4;

    private final File cacheRoot;

    public FileCacheImpl(File cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    @Override
    public File getCacheFile(String url) {
        String name = SignUtil.sign(url);
        String extension = getExtension(url);
        return new File(cacheRoot, extension.isEmpty() ? name : name + "." + extension);
    }

    private static String getExtension(String url) {
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        if (dot <= slash || path.length() - dot - 1 > MAX_EXTENSION_LENGTH) {
            return "";
        }
        return path.substring(dot + 1);
    }
}
