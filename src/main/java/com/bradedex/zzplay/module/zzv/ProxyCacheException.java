package com.bradedex.zzplay.module.zzv;

/**
 * A cache file or a data source could not be used; the message names which and why.
 */
public class ProxyCacheException extends Exception {

    public ProxyCacheException(String message) {
        super(message);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
