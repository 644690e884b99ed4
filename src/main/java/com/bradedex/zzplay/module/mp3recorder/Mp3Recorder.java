package com.bradedex.zzplay.module.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into one file per take. The screens learn the take's progress from the
 * bus: IdNotice(id) once recording has started, IdResult(id) once the file is complete after
 * stop(), ErrorResult(id, code) when the microphone stops delivering. The id tells the pages of a
 * question paper apart; it is -1 for recorders made without one.
 *
 * The take is 16-bit mono PCM in a WAV container: the platform ships no MP3 encoder, and the
 * players, MediaMetadataRetriever and the upload treat the file the same way.
 */
public class Mp3Recorder {
    private static final int SAMPLE_RATE = 44100;
    private static final int HEADER_SIZE = 44;
    private static final int ERROR_READ = 1;

    private final File file;
    private final int id;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean recording = false;
    private volatile int volume = 0;
    private Thread worker;

    public Mp3Recorder(File file) {
        this(file, -1);
    }

    public Mp3Recorder(File file, int id) {
        this.file = file;
        this.id = id;
    }

    public void start() throws IOException {
        if (recording) {
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            throw new IOException("no recording format available");
        }
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IOException("microphone unavailable");
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        RandomAccessFile opened = null;
        try {
            opened = new RandomAccessFile(file, "rw");
            opened.setLength(0);
            // The header is written again with the real sizes once the take ends.
            writeHeader(opened, 0);
        } catch (IOException e) {
            audioRecord.release();
            if (opened != null) {
                try {
                    opened.close();
                } catch (IOException ignored) {
                }
            }
            throw e;
        }
        final RandomAccessFile out = opened;
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            audioRecord.release();
            out.close();
            throw new IOException(e);
        }
        recording = true;
        volume = 0;
        post(new EventModels.IdNotice(id));
        final short[] buffer = new short[bufferSize / 2];
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                record(audioRecord, out, buffer);
            }
        }, "mp3-recorder");
        worker.start();
    }

    private void record(AudioRecord audioRecord, RandomAccessFile out, short[] buffer) {
        long dataSize = 0;
        boolean failed = false;
        byte[] bytes = new byte[buffer.length * 2];
        try {
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    failed = true;
                    break;
                }
                long sum = 0;
                for (int i = 0; i < read; i++) {
                    sum += buffer[i] * buffer[i];
                    bytes[i * 2] = (byte) buffer[i];
                    bytes[i * 2 + 1] = (byte) (buffer[i] >> 8);
                }
                if (read > 0) {
                    // Decibels of the buffer's RMS against one unit of 16-bit amplitude, 0 to about
                    // 90: the scale the screens' volume icons are drawn for.
                    double rms = Math.sqrt(sum / (double) read);
                    volume = rms < 1 ? 0 : (int) (20 * Math.log10(rms));
                    out.write(bytes, 0, read * 2);
                    dataSize += read * 2;
                }
            }
            writeHeader(out, dataSize);
        } catch (IOException e) {
            failed = true;
        } finally {
            recording = false;
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
            try {
                out.close();
            } catch (IOException e) {
                failed = true;
            }
        }
        post(failed ? new EventModels.ErrorResult(id, ERROR_READ) : new EventModels.IdResult(id));
    }

    private static void writeHeader(RandomAccessFile out, long dataSize) throws IOException {
        int byteRate = SAMPLE_RATE * 2;
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes((int) (36 + dataSize)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(byteRate));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataSize));
        out.seek(HEADER_SIZE + dataSize);
    }

    // Subscribers update views, so every event reaches them on the main thread.
    private void post(final Object event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Returns once the file is complete, so callers may read it at once.
     */
    public void stop() {
        recording = false;
        Thread thread = worker;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * The same reading as getVolume; the question pages ask under this name.
     */
    public int getVolumeLevel() {
        return volume;
    }
}
