package com.bradedex.zzplay.module.zzv;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * {@link ProxyCache} that keeps all data in memory.
 * Works on supplied {@code byte[]} otherwise doesn't allocate a new one.
 *
 */
public class MemoryProxyCache implements ProxyCache {

    private volatile byte[] data;
    private volatile boolean completed;

    public MemoryProxyCache(byte[] data) {
        this.data = QuestionPageData.checkNotNull(data);
    }

    public MemoryProxyCache() {
        this(new byte[0]);
    }

    @Override
    public void complete() {
        completed = true;
    }

    @Override
    public int available() throws ProxyCacheException{
        return data.length;
    }

    @Override
    public void append(byte[] newData, int length) throws ProxyCacheException {
        QuestionPageData.checkNotNull(data);
        QuestionPageData.checkArgument(length >= 0 && length <= newData.length);
        byte[] appendedData = Arrays.copyOf(data, data.length + length);
        System.arraycopy(newData, 0, appendedData, data.length, length);
        data = appendedData;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void close() throws ProxyCacheException {
        // do nothing
    }

    @Override
    public int read2(byte[] buffer, long offset, int length) throws ProxyCacheException {
        if (offset >= data.length) {
            return -1;
        }
        if (offset > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Too long offset for memory cache " + offset);
        }
        // offset is a position in the cached data; the buffer is filled from its start
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        stream.skip(offset);
        return stream.read(buffer, 0, length);
    }
}
