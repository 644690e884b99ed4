package com.bradedex.playback.module.media;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the FFmpeg engine binding that the app ships on devices (a native library that is
 * not available here). It runs the ffmpeg program of the machine instead: the one named by the
 * system property "zzplay.ffmpeg", else the first "ffmpeg" on the PATH. Without one isAvailable()
 * is false and MovieMaker reports that it cannot make videos. Runs go one at a time, in order, on
 * one worker thread.
 */
public class FFmpegRunner {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)");
    private static FFmpegRunner instance;

    public static class FFmpegCommand {
        public String[] args;
        public String cmdId;
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ffmpeg");
            thread.setDaemon(true);
            return thread;
        }
    });
    private volatile boolean cancelled = false;
    private volatile Process running;

    private FFmpegRunner() {
    }

    public static synchronized FFmpegRunner getInstance() {
        if (instance == null) {
            instance = new FFmpegRunner();
        }
        return instance;
    }

    public static boolean isAvailable() {
        return findProgram() != null;
    }

    private static String findProgram() {
        String configured = System.getProperty("zzplay.ffmpeg");
        if (!TextUtils.isEmpty(configured)) {
            return new File(configured).canExecute() ? configured : null;
        }
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File program = new File(dir, "ffmpeg");
            if (program.isFile() && program.canExecute()) {
                return program.getAbsolutePath();
            }
        }
        return null;
    }

    public void executeArgs(String[] args, NoOpCommandCallback callback) {
        FFmpegCommand command = new FFmpegCommand();
        command.args = args;
        executeList(Collections.singletonList(command), callback);
    }

    public void executeList(final List<FFmpegCommand> commands, final NoOpCommandCallback callback) {
        cancelled = false;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String lastId = null;
                for (FFmpegCommand command : commands) {
                    String error = cancelled ? "cancelled" : runCommand(command.args, callback);
                    if (error != null) {
                        callback.onFailure(error);
                        return;
                    }
                    lastId = command.cmdId;
                    callback.onCommandDone(command.cmdId);
                }
                callback.onSuccess(lastId);
            }
        });
    }

    /**
     * Stops the running command; the run then fails with "cancelled".
     */
    public void cancel() {
        cancelled = true;
        Process process = running;
        if (process != null) {
            process.destroy();
        }
    }

    // Returns null on success, else what went wrong: ffmpeg's last output line.
    private String runCommand(String[] args, NoOpCommandCallback callback) {
        String program = findProgram();
        if (program == null) {
            return "ffmpeg not found";
        }
        List<String> command = new ArrayList<>();
        command.add(program);
        command.add("-nostdin");
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            running = process;
            String lastLine = readOutput(process.getInputStream(), callback);
            int exitCode = process.waitFor();
            running = null;
            if (cancelled) {
                return "cancelled";
            }
            return exitCode == 0 ? null : lastLine;
        } catch (IOException e) {
            return e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "interrupted";
        }
    }

    // ffmpeg ends its progress lines with \r, so either line end closes a line.
    private String readOutput(InputStream in, NoOpCommandCallback callback) throws IOException {
        StringBuilder line = new StringBuilder();
        String lastLine = "";
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            if (line.length() == 0) {
                continue;
            }
            lastLine = line.toString();
            line.setLength(0);
            Matcher time = TIME.matcher(lastLine);
            if (time.find()) {
                long seconds = Long.parseLong(time.group(1)) * 3600
                        + Long.parseLong(time.group(2)) * 60 + Long.parseLong(time.group(3));
                callback.onProgress(seconds);
            }
        }
        return line.length() > 0 ? line.toString() : lastLine;
    }
}
