package com.bradedex.zzplay.module.zzv;

/**
 * Where cached data comes from: a byte array or the remote file itself.
 */
public interface Source {

    /** Total length of the data in bytes. */
    int available() throws ProxyCacheException;

    /** Positions the next read at the given byte. */
    void seek(int position) throws ProxyCacheException;

    /** Reads into buffer; returns the count read, or -1 at the end of the data. */
    int read(byte[] buffer) throws ProxyCacheException;

    void close() throws ProxyCacheException;
}
