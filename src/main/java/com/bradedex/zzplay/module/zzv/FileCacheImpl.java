package com.bradedex.zzplay.module.zzv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
        String name = md5Hex(url);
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

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
