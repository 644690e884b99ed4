package com.bradedex.zzplay.module.zzv;

import java.io.File;

/**
 * Generates names for cached files.
 *
 */
public interface FileNameGenerator {

    File getCacheFile(String url);
}
