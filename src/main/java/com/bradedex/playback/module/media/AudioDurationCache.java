package com.bradedex.playback.module.media;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Durations of audio files in milliseconds, each read once: MovieMaker asks for the same
 * recordings at several steps. An entry counts only while the file keeps its size and time.
 */
public class AudioDurationCache {
    private static final Map<String, long[]> durations = new HashMap<>();

    /**
     * 0 when the file cannot be read.
     */
    public static synchronized long getCachedAudioDuration(String path) {
        File file = new File(path);
        long[] entry = durations.get(path);
        if (entry != null && entry[0] == file.length() && entry[1] == file.lastModified()) {
            return entry[2];
        }
        long duration = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(in.getFD());
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = value == null ? 0 : Long.parseLong(value);
            } finally {
                retriever.release();
            }
        } catch (Exception e) {
            return 0;
        }
        if (duration > 0) {
            durations.put(path, new long[]{file.length(), file.lastModified(), duration});
        }
        return duration;
    }
}
