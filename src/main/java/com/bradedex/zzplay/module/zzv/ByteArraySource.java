package com.bradedex.zzplay.module.zzv;

import java.io.ByteArrayInputStream;

/**
 * {@link Source} that works on supplied {@code byte[]} and reads data from it.
 *
 */
public class ByteArraySource implements Source {

    private final byte[] data;
    private ByteArrayInputStream stream;

    public ByteArraySource(byte[] data) {
        this.data = data;
    }

    @Override
    public void close() throws ProxyCacheException {
        // nothing to do
    }

    @Override
    public void seek(int position) throws ProxyCacheException {
        stream = new ByteArrayInputStream(data);
        stream.skip(position);
    }

    @Override
    public int available() throws ProxyCacheException {
        return data.length;
    }

    @Override
    public int read(byte[] buffer) throws ProxyCacheException {
        return stream.read(buffer, 0, buffer.length);
    }
}
