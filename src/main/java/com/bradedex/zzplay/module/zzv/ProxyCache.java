package com.bradedex.zzplay.module.zzv;

/**
 * Cache data storage.
 *
 */
public interface ProxyCache {

    int read2(byte[] buffer, long offset, int length) throws ProxyCacheException;
    void append(byte[] data, int length) throws ProxyCacheException;
    void complete() throws ProxyCacheException;
    void close() throws ProxyCacheException;

    /** Returns count of bytes available in cache. */
    int available() throws ProxyCacheException;
    boolean isCompleted();
}
