package com.bradedex.zzplay.module.zzv;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * File helpers of the video cache.
 */
class QuestionItem {

    /** Cache headers and size files hold UTF-8 text, such as "ZZV" or a decimal length. */
    static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void makeDirectory(File directory) throws ProxyCacheException {
        if (directory.exists()) {
            if (!directory.isDirectory()) {
                throw new ProxyCacheException("File " + directory + " is not a directory!");
            }
        } else if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new ProxyCacheException("Directory " + directory + " can't be created");
        }
    }
}
