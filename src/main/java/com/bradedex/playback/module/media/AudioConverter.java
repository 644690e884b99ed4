package com.bradedex.playback.module.media;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Level matching on the raw 16-bit little-endian PCM files that MovieMaker cuts the video's audio
 * and the recordings into. A level is the mean absolute sample value, 0 to 32768.
 */
public class AudioConverter {

    /**
     * NaN when the file cannot be read or holds no sample.
     */
    public static double getAverageLevel(String pcmPath) {
        long sum = 0;
        long count = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(pcmPath))) {
            int low;
            while ((low = in.read()) != -1) {
                int high = in.read();
                if (high == -1) {
                    break;
                }
                sum += Math.abs((short) ((high << 8) | low));
                count++;
            }
        } catch (IOException e) {
            return Double.NaN;
        }
        return count == 0 ? Double.NaN : sum / (double) count;
    }

    /**
     * Writes src scaled so that its level meets targetLevel, the gain kept between minGain and
     * maxGain; samples are clipped to 16 bits. False when src cannot be read or dst written.
     */
    public static boolean normalizeVolume(String srcPath, String dstPath, double targetLevel,
                                          double minGain, double maxGain) {
        double level = getAverageLevel(srcPath);
        if (Double.isNaN(level)) {
            return false;
        }
        double gain = level > 0 ? targetLevel / level : maxGain;
        gain = Math.max(minGain, Math.min(maxGain, gain));
        try (InputStream in = new BufferedInputStream(new FileInputStream(srcPath));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(dstPath))) {
            int low;
            while ((low = in.read()) != -1) {
                int high = in.read();
                if (high == -1) {
                    break;
                }
                long scaled = Math.round((short) ((high << 8) | low) * gain);
                int sample = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
                out.write(sample & 0xff);
                out.write((sample >> 8) & 0xff);
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
