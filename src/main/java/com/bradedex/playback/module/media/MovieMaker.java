package com.bradedex.playback.module.media;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Single shared instance from getInstance; one make call runs at a time because the latches,
 * flags, totals and fileSizes are instance fields that each run resets.
 */
public class MovieMaker {
    /**
     * Error codes passed as the first argument of ProgressListener.onError; ERROR_UNSUPPORTED is
     * reported when FFmpegRunner was not available at construction.
     */
    public static final int ERROR_STORAGE_INSUFFICIENT = 0;
    public static final int ERROR_NULL_DATA = 1;
    public static final int ERROR_NO_VIDEO = 2;
    public static final int ERROR_VIDEO_MUTE = 3;
    public static final int ERROR_USER_AUDIO = 4;
    public static final int ERROR_VOLUME_ADJUST = 5;
    public static final int ERROR_AUDIO_CONCAT = 6;
    public static final int ERROR_BG_MUTE = 7;
    public static final int ERROR_MIX = 8;
    public static final int ERROR_COMPOSE = 9;
    public static final int ERROR_UNSUPPORTED = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_DONE = 2;

    /**
     * Created lazily by getInstance; the handler field is built in the same construction, so the
     * first getInstance call decides which thread's Looper receives callbacks.
     */
    private static MovieMaker instance;

    /**
     * Set once in the constructor; make reports ERROR_UNSUPPORTED instead of starting the pipeline
     * when this is false.
     */
    private boolean supported = false;
    private ProgressListener callback;
    /**
     * One latch per pipeline stage, each created with count 1 by initLatches and set back to null
     * by resetState, so FFmpeg callbacks null-check before counting down.
     */
    private CountDownLatch muteVideoAudioLatch;
    private CountDownLatch processUserAudioLatch;
    private CountDownLatch adjustVolumeLatch;
    private CountDownLatch concatAudioLatch;
    private CountDownLatch muteBgAudioLatch;
    private CountDownLatch mixAudioLatch;
    /**
     * failed is written by each stage's callback and read by the pipeline thread after the latch
     * opens; cancelled makes callbacks return early and stops error messages from reaching the
     * listener.
     */
    private boolean failed = false;
    private boolean cancelled = false;

    private ResourcePackage resourcePackage;

    private long requiredBytes = 0;
    /**
     * Running sum of byte weights reported for the ProcessUserAudio step; notifyProgress divides
     * it by userAudioTotal, and initLatches resets it to zero for each run.
     */
    private long processedUserAudio = 0;
    /**
     * These totals are filled by estimateRequiredSpace and serve as the denominators in
     * notifyProgress and as the final value reported when a stage succeeds.
     */
    private long videoAudioTotal = 0;
    private long userAudioTotal = 0;
    private long volumeAdjustTotal = 0;
    private long bgAudioTotal = 0;
    private long concatTotal = 0;

    /**
     * Maps each intermediate file path to an estimated size in bytes; onCommandDone uses the size
     * as a progress weight keyed by command id, and clearTempFiles deletes every key.
     */
    private Map<String, Long> fileSizes = new HashMap<String, Long>();

    /**
     * Runs the FFmpegRunner availability check only once, so the result stays fixed for the life
     * of the singleton.
     */
    private MovieMaker() {
        supported = FFmpegRunner.isAvailable();
    }

    /**
     * Pipeline stages that notifyProgress maps onto fixed bands of the 0–100 progress range.
     */
    enum Step {
        MuteVideoAudio,
        ProcessUserAudio,
        ExtractStandardAudioSegment,
        AdjustUserAudioVolume,
        ConcatUserAudio,
        MuteBgAudio,
        MixAudio,
    }

    /**
     * Runs one FFmpeg process with the video as its only input and one output per user segment,
     * each cut to that segment's startTime–endTime window of the video's audio and written as raw
     * 16-bit stereo PCM at 48 kHz; success then runs the volume adjustment and opens
     * adjustVolumeLatch.
     */
    private void extractStandardAudio(String videoFilePath, List<AudioSegment> userAudioSegmentList) {
        //提取出来的都是标准音频
        List<String> commandList = new ArrayList<>();
        commandList.add("-i");
        commandList.add(videoFilePath);

        // Output i is named from the video path and the index i, and adjustUserAudioVolume
        // rebuilds the same name from the same index, so both loops must walk the same list in the
        // same order.
        for (int i = 0; i < userAudioSegmentList.size(); i++) {
            String outputFileName = indexedSegmentPath(videoFilePath, i);
            AudioSegment audioSegment = userAudioSegmentList.get(i);

            commandList.add("-ss");
            commandList.add(audioSegment.startTime);
            commandList.add("-to");
            commandList.add(audioSegment.endTime);
            commandList.add("-acodec");
            commandList.add("pcm_s16le");
            commandList.add("-f");
            commandList.add("s16le");
            commandList.add("-ar");
            commandList.add("48000");
            commandList.add("-ac");
            commandList.add("2");
            commandList.add("-vn");
            commandList.add("-y");
            commandList.add(outputFileName);

            // Registered with size 0 only so that clearTempFiles deletes these PCM cuts; a weight
            // of 0 adds nothing to progress.
            fileSizes.put(outputFileName, 0l);
        }

        String[] command = new String[commandList.size()];
        FFmpegRunner.getInstance().executeArgs(commandList.toArray(command), new NoOpCommandCallback() {
            @Override
            public void onSuccess(String cmdId) {
                if (cancelled)
                    return;
                notifyProgress(volumeAdjustTotal, Step.ExtractStandardAudioSegment);
                adjustUserAudioVolume();
                notifyProgress(volumeAdjustTotal, Step.AdjustUserAudioVolume);
                failed = false;
                if (adjustVolumeLatch != null)
                    adjustVolumeLatch.countDown();
            }

            @Override
            public void onFailure(String error) {
                if (cancelled)
                    return;
                failed = true;
                if (adjustVolumeLatch != null)
                    adjustVolumeLatch.countDown();
            }
        });
    }

    /**
     * For each user segment, measures the average level of the matching cut of the video audio and
     * re-levels the user recording toward it, writing to audioPath plus "_vol"; a segment keeps
     * its old path when the measurement is unusable or normalization returns false.
     */
    private void adjustUserAudioVolume() {
        for (int i = 0; i < resourcePackage.audioSegments.size(); i++) {
            AudioSegment audioSegment = resourcePackage.audioSegments.get(i);
            if (audioSegment == null)
                continue;

            String adjustedAudioFile = audioSegment.audioPath + "_vol";
            // Index i must match the index extractStandardAudio used for the same segment,
            // otherwise the wrong cut of the video would set the level.
            String standardAudioFile = indexedSegmentPath(resourcePackage.videoPath, i);
            double standardMeanVolume = AudioConverter.getAverageLevel(standardAudioFile);
            // A NaN or non-positive level means no usable reference, so the segment is left
            // untouched rather than scaled toward zero.
            if (Double.isNaN(standardMeanVolume) || standardMeanVolume <= 0)
                continue;
            boolean ok = AudioConverter.normalizeVolume(audioSegment.audioPath, adjustedAudioFile, standardMeanVolume, 1.0, 1.6);
            if (ok) {
                // Later stages read audioPath, so swapping it here makes concatUserAudio take the
                // adjusted file; the new path is registered so it is deleted with the other
                // temporary files.
                audioSegment.audioPath = adjustedAudioFile;
                fileSizes.put(audioSegment.audioPath, 0l);
            }
        }
    }

    /**
     * Estimates the size of AAC audio at 128000 bits per second; for 60 seconds, 128000 × 60 / 8 =
     * 960000 bytes.
     */
    private long videoAudioBytes(long duration) {
        long bytesPerSecond = 128000;
        return bytesForBitrate(bytesPerSecond, duration);
    }

    /**
     * Converts a bitrate in bits per second and a duration into bytes; Math.max keeps a negative
     * duration from producing a negative size.
     */
    private long bytesForBitrate(long bitrate, long duration) {
        return Math.max(0, bitrate * duration / 8);
    }

    /**
     * Raw PCM at 48000 Hz, 16 bits and 2 channels is 1536000 bits per second, so 10 seconds gives
     * 1536000 × 10 / 8 = 1920000 bytes.
     */
    private long pcmBytes(long duration) {
        long bitrate = 48000l * 16 * 2;
        return bytesForBitrate(bitrate, duration);
    }

    /**
     * Joins every user segment into one raw PCM track aligned to the video timeline: each segment
     * gets leading silence equal to the gap since the previous segment's actualEndTime, then all
     * are concatenated in list order; it depends on actualEndTime having been set by
     * stretchUserAudio.
     */
    private void concatUserAudio(List<AudioSegment> userAudioSegmentList, final String userAudioPath) {
        List<String> commandList = new ArrayList<>();

        // Each input is declared as raw s16le, 48 kHz stereo because the files are headerless PCM,
        // so FFmpeg cannot detect their format itself.
        for (AudioSegment segment : userAudioSegmentList) {
            commandList.add("-f");
            commandList.add("s16le");
            commandList.add("-ar");
            commandList.add("48000");
            commandList.add("-ac");
            commandList.add("2");
            commandList.add("-i");
            commandList.add(segment.audioPath);
        }

        commandList.add("-filter_complex");
        StringBuilder filterComplexBuilder = new StringBuilder();
        StringBuilder padsBuilder = new StringBuilder();
        // Timeline cursor in milliseconds; it starts at 0 so the first segment is padded by its
        // whole startTime.
        int curEndTime = 0;
        for (int i = 0; i < userAudioSegmentList.size(); i++) {
            AudioSegment curSegment = userAudioSegmentList.get(i);
            // Segments 2000–5000 ms and then 8000 ms onward give delays 2000 and 3000, producing
            // "[0]adelay=2000|2000[out0];[1]adelay=3000|3000[out1];" before the concat.
            int delayMs = AppUtil.parseLongTimeMillis(curSegment.startTime) - curEndTime;
            if (delayMs > 0) {
                // The delay is repeated for both channels, so left and right stay in sync.
                filterComplexBuilder.append(String.format("[%d]adelay=%d|%d[out%d];", i, delayMs, delayMs, i));
                padsBuilder.append(String.format("[out%d]", i));
            } else {
                padsBuilder.append(String.format("[%d]", i));
            }
            // Advances the cursor to where the processed audio really ends, which may be later
            // than endTime when stretchUserAudio let a recording run into free time.
            curEndTime = AppUtil.parseLongTimeMillis(curSegment.actualEndTime);
        }

        // Video streams are disabled (v=0) because every input is audio only; n must equal the
        // number of pads built above.
        padsBuilder.append(String.format("concat=n=%d:v=0:a=1", userAudioSegmentList.size()));
        filterComplexBuilder.append(padsBuilder);
        commandList.add(filterComplexBuilder.toString());

        commandList.add("-acodec");
        commandList.add("pcm_s16le");
        commandList.add("-f");
        commandList.add("s16le");
        commandList.add("-ar");
        commandList.add("48000");
        commandList.add("-ac");
        commandList.add("2");
        commandList.add("-y");
        commandList.add(userAudioPath);

        String[] command = new String[commandList.size()];
        FFmpegRunner.getInstance().executeArgs(commandList.toArray(command), new NoOpCommandCallback() {

            @Override
            public void onSuccess(String cmdId) {
                if (cancelled)
                    return;
                notifyProgress(concatTotal, Step.ConcatUserAudio);
                failed = false;
                if (concatAudioLatch != null)
                    concatAudioLatch.countDown();
            }

            @Override
            public void onFailure(String error) {
                if (cancelled)
                    return;
                failed = true;
                if (concatAudioLatch != null)
                    concatAudioLatch.countDown();
            }
        });
    }

    /**
     * Walks the user segments in order and records into needCropTimeList every time range not
     * covered by a segment, from time 0 up to the background audio's length, with an empty end
     * string marking the open tail range; matching placeholder AudioSegments are added to
     * allAudioSegments and their estimated PCM sizes to fileSizes. Segments at 1–3 s and 5–6 s
     * give ranges [0, 1 s], [3 s, 5 s] and [6 s, ""].
     */
    private void splitSegments(List<AudioSegment> userAudioSegmentList,
                               List<String[]> needCropTimeList,
                               List<AudioSegment> allAudioSegments) {
        if (userAudioSegmentList == null || userAudioSegmentList.isEmpty())
            return;

        AudioSegment audioSegment;
        String startTime = "00:00:00.000";
        Iterator<AudioSegment> iterator = userAudioSegmentList.iterator();
        while (iterator.hasNext()) {
            audioSegment = iterator.next();
            // Compares both the raw strings and the parsed milliseconds so that differently
            // formatted equal times still count as no gap.
            if (startTime.equals(audioSegment.startTime) ||
                    (AppUtil.parseLongTimeMillis(startTime) == AppUtil.parseLongTimeMillis(audioSegment.startTime))) {
                startTime = audioSegment.endTime;
                allAudioSegments.add(audioSegment);
                continue;
            }

            int startMs = AppUtil.parseLongTimeMillis(startTime);
            int segmentStart = AppUtil.parseLongTimeMillis(audioSegment.startTime);
            // A segment that starts before the cursor overlaps the previous one; its startTime is
            // moved up to the cursor, changing the shared segment object, and no gap is recorded.
            if (segmentStart < startMs) {
                audioSegment.startTime = startTime;
                startTime = audioSegment.endTime;
                allAudioSegments.add(audioSegment);
                continue;
            }

            // Gap from the cursor to this segment's start; muteBgAudio silences the background
            // during these ranges.
            String[] cropInfo = new String[]{startTime, audioSegment.startTime};
            needCropTimeList.add(cropInfo);

            AudioSegment cropAudioSegment = new AudioSegment();
            cropAudioSegment.startTime = startTime;
            cropAudioSegment.endTime = audioSegment.startTime;
            // The placeholder path is built from the package id and the gap's millisecond bounds
            // and is used here as a fileSizes key.
            cropAudioSegment.audioPath = segmentPath(resourcePackage.packageId, startTime, audioSegment.startTime);
            allAudioSegments.add(cropAudioSegment);
            allAudioSegments.add(audioSegment);
            // The cursor follows endTime here, not actualEndTime, so the background is muted from
            // the scheduled end of each segment.
            startTime = audioSegment.endTime;

            // Duration is truncated to whole seconds before sizing, so a 1999 ms gap is estimated
            // as 1 second of PCM.
            long cropAudioSegmentDurationSeconds = (AppUtil.parseLongTimeMillis(cropAudioSegment.endTime) -
                    AppUtil.parseLongTimeMillis(cropAudioSegment.startTime)) / 1000;
            long cropAudioSegmentBytes = pcmBytes(cropAudioSegmentDurationSeconds);
            fileSizes.put(cropAudioSegment.audioPath, cropAudioSegmentBytes);
        }

        // The tail range with an empty end makes muteBgAudio mute from the cursor until the end of
        // the track.
        String[] cropInfo = new String[]{startTime, ""};
        needCropTimeList.add(cropInfo);

        AudioSegment cropAudioSegment = new AudioSegment();
        cropAudioSegment.startTime = startTime;
        // The tail end comes from the background audio's duration, or from 0 when there is no
        // background path.
        cropAudioSegment.endTime = userAudioEndTime();
        cropAudioSegment.audioPath = segmentPath(resourcePackage.packageId, startTime);
        allAudioSegments.add(cropAudioSegment);

        long audioSegmentDurationSeconds = (AppUtil.parseLongTimeMillis(cropAudioSegment.endTime) -
                AppUtil.parseLongTimeMillis(cropAudioSegment.startTime)) / 1000;
        long cropAudioSegmentBytes = pcmBytes(audioSegmentDurationSeconds);
        fileSizes.put(cropAudioSegment.audioPath, cropAudioSegmentBytes);
    }

    private void padOrStretchUserAudio(List<AudioSegment> userAudioSegmentList) {
        if (userAudioSegmentList == null || userAudioSegmentList.isEmpty())
            return;

        List<FFmpegRunner.FFmpegCommand> commandList = new ArrayList<>();
        Iterator<AudioSegment> iterator = userAudioSegmentList.iterator();
        AudioSegment audioSegment;
        while (iterator.hasNext()) {
            audioSegment = iterator.next();
            if (audioSegment == null)
                continue;

            long playTime = getAudioDuration(audioSegment.audioPath);
            long segmentTime = AppUtil.parseLongTimeMillis(audioSegment.endTime) - AppUtil.parseLongTimeMillis(audioSegment.startTime);
            String dst;
            String commands[];

            if (playTime == segmentTime) {
                dst = audioSegment.audioPath + "tp";
                commands = new String[]{
                        "-i", audioSegment.audioPath,
                        "-acodec", "pcm_s16le", "-f", "s16le", "-ar", "48000", "-ac", "2",
                        "-y", dst
                };
            } else {
                long diff = segmentTime - playTime;
                if (diff > 200) {
                    dst = audioSegment.audioPath + "ts";
                    commands = new String[]{
                            "-i", audioSegment.audioPath,
                            "-t", String.valueOf(diff / 1000f),
                            "-f", "lavfi",
                            "-i", "anullsrc=channel_layout=mono:sample_rate=44100",
                            "-filter_complex", "[0:0][1:0]concat=n=2:v=0:a=1,pan=stereo|c0=c0|c1=c0",
                            "-acodec", "pcm_s16le", "-f", "s16le", "-ar", "48000", "-ac", "2", "-y", dst
                    };
                } else {
                    float scale = playTime / (segmentTime * 1.0f);
                    if (scale >= 0.5 && scale <= 4) {
                        dst = audioSegment.audioPath + "ta";
                        String atempo = "atempo=";
                        if (scale > 2) {
                            atempo += "2.0,atempo=";
                            scale /= 2.0f;
                        }

                        atempo += scale;
                        commands = new String[]{
                                "-i", audioSegment.audioPath,
                                "-filter_complex", atempo + ",pan=stereo|c0=c0|c1=c0",
                                "-acodec", "pcm_s16le", "-f", "s16le", "-ar", "48000", "-ac", "2",
                                "-y", dst
                        };
                    } else if (scale > 4) {
                        dst = audioSegment.audioPath + "tac";
                        commands = new String[]{
                                "-i", audioSegment.audioPath,
                                "-filter_complex", "atempo=2.0,atempo=2.0,pan=stereo|c0=c0|c1=c0",
                                "-ss", "0", "-t", String.valueOf(segmentTime / 1000f),
                                "-acodec", "pcm_s16le", "-f", "s16le", "-ar", "48000", "-ac", "2",
                                "-y", dst
                        };
                    } else {
                        dst = audioSegment.audioPath + "tc";
                        commands = new String[]{
                                "-i", audioSegment.audioPath,
                                "-ss", "0", "-t", String.valueOf(segmentTime / 1000f),
                                "-filter:a", "pan=stereo|c0=c0|c1=c0",
                                "-acodec", "pcm_s16le", "-f", "s16le", "-ar", "48000", "-ac", "2",
                                "-y", dst
                        };
                    }
                }
            }

            audioSegment.audioPath = dst;

            FFmpegRunner.FFmpegCommand cmd = new FFmpegRunner.FFmpegCommand();
            cmd.args = commands;
            cmd.cmdId = audioSegment.audioPath;
            commandList.add(cmd);
            fileSizes.put(audioSegment.audioPath, pcmBytes(segmentTime / 1000));
        }
        if (commandList.size() > 0) {
            FFmpegRunner.getInstance().executeList(commandList, new NoOpCommandCallback() {
                @Override
                public void onSuccess(String cmdId) {
                    if (cancelled)
                        return;

                    notifyProgress(userAudioTotal, Step.ProcessUserAudio);
                    failed = false;
                    if (processUserAudioLatch != null)
                        processUserAudioLatch.countDown();
                }

                @Override
                public void onFailure(String error) {
                    if (cancelled)
                        return;
                    failed = true;
                    if (processUserAudioLatch != null)
                        processUserAudioLatch.countDown();
                }

                @Override
                public void onCommandDone(String cmdId) {
                    if (cancelled)
                        return;

                    if (fileSizes.containsKey(cmdId)) {
                        long fsize = fileSizes.get(cmdId);
                        notifyProgress(fsize, Step.ProcessUserAudio);
                    }
                }
            });
        } else {
            if (cancelled)
                return;

            notifyProgress(userAudioTotal, Step.ProcessUserAudio);
            failed = false;
            if (processUserAudioLatch != null)
                processUserAudioLatch.countDown();
        }
    }

    /**
     * Prepares each user recording for its slot and converts it to raw 48 kHz stereo PCM. A
     * recording that fits is only re-encoded; a longer one may run on into free time up to the
     * segment's limitTime or the end of the background audio, and if it still does not fit it is
     * sped up with atempo or cut. It sets actualEndTime and audioPath on each segment, then runs
     * all commands as one list and opens processUserAudioLatch when the list finishes.
     */
    private void stretchUserAudio(List<AudioSegment> userAudioSegmentList) {
        if (userAudioSegmentList == null || userAudioSegmentList.isEmpty())
            return;

        List<FFmpegRunner.FFmpegCommand> commandList = new ArrayList<>();
        Iterator<AudioSegment> iterator = userAudioSegmentList.iterator();
        AudioSegment audioSegment;
        while (iterator.hasNext()) {
            audioSegment = iterator.next();
            if (audioSegment == null)
                continue;

            long realTime = getAudioDuration(audioSegment.audioPath);
            long defaultTime = AppUtil.parseLongTimeMillis(audioSegment.endTime) - AppUtil.parseLongTimeMillis(audioSegment.startTime);
            String dst;
            String commands[];

            // Durations are in milliseconds: realTime is the recording's measured length and
            // defaultTime is the slot length from endTime minus startTime.
            if (realTime <= defaultTime) {
                dst = audioSegment.audioPath + "tp";
                commands = new String[] {
                        "-i", audioSegment.audioPath,
                        "-acodec", "pcm_s16le", "-f", "s16le", "-ar", "48000", "-ac", "2",
                        "-y", dst
                };
            } else {
                long nextSegmentStartTime;
                // With limitTime set, the room runs from the segment start to limitTime; without
                // it, it runs to the end of the background audio, which is 0 when there is no
                // background, making the room negative.
                if (!TextUtils.isEmpty(audioSegment.limitTime)) {
                    nextSegmentStartTime = AppUtil.parseLongTimeMillis(audioSegment.limitTime) -
                            AppUtil.parseLongTimeMillis(audioSegment.startTime);
                } else {
                    String userAudioEndTime = userAudioEndTime();
                    nextSegmentStartTime = AppUtil.parseLongTimeMillis(userAudioEndTime) -
                            AppUtil.parseLongTimeMillis(audioSegment.startTime);
                }

                // Keeps 10 ms of space before the next boundary.
                nextSegmentStartTime -= 10;

                long maxAllowTime;
                // The allowed length is never shorter than the slot itself, so a negative or small
                // room falls back to defaultTime.
                if (nextSegmentStartTime > defaultTime) {
                    maxAllowTime = nextSegmentStartTime;
                } else {
                    maxAllowTime = defaultTime;
                }

                // The recording fits within the extended room, so it keeps its full length and
                // only the format changes.
                if (realTime <= maxAllowTime) {
                    dst = audioSegment.audioPath + "tp";
                    commands = new String[] {
                            "-i", audioSegment.audioPath,
                            "-acodec", "pcm_s16le", "-f", "s16le", "-ar", "48000", "-ac", "2",
                            "-y", dst
                    };
                } else {
                    // Here realTime exceeds maxAllowTime, so scale is above 1; for example 9000 ms
                    // of audio with 6000 ms allowed gives scale 1.5 and the filter "atempo=1.5".
                    float scale = realTime / (maxAllowTime * 1.0f);
                    if (scale >= 0.5 && scale <= 4) {
                        dst = audioSegment.audioPath + "ta";
                        String atempo = "atempo=";
                        // The value is split across two atempo filters when above 2, so scale 3
                        // becomes "atempo=2.0,atempo=1.5"; the pan filter copies the first channel
                        // into both stereo channels.
                        if (scale > 2) {
                            atempo += "2.0,atempo=";
                            scale /= 2.0f;
                        }

                        atempo += scale;
                        commands = new String[] {
                                "-i", audioSegment.audioPath,
                                "-filter_complex", atempo + ",pan=stereo|c0=c0|c1=c0",
                                "-acodec", "pcm_s16le", "-f", "s16le", "-ar", "48000", "-ac", "2",
                                "-y", dst
                        };
                    } else if (scale > 4) {
                        // Above 4× the audio is sped up by the most two chained atempo=2.0 filters
                        // allow, and the result is then cut to maxAllowTime.
                        dst = audioSegment.audioPath + "tac";
                        commands = new String[] {
                                "-i", audioSegment.audioPath,
                                "-filter_complex", "atempo=2.0,atempo=2.0,pan=stereo|c0=c0|c1=c0",
                                "-ss", "0", "-t", String.valueOf(maxAllowTime / 1000f),
                                "-acodec", "pcm_s16le", "-f", "s16le", "-ar", "48000", "-ac", "2",
                                "-y", dst
                        };
                    } else {
                        // Shortens the audio to maxAllowTime by cutting rather than changing its
                        // tempo.
                        dst = audioSegment.audioPath + "tc";
                        commands = new String[] {
                                "-i", audioSegment.audioPath,
                                "-ss", "0", "-t", String.valueOf(maxAllowTime / 1000f),
                                "-filter:a", "pan=stereo|c0=c0|c1=c0",
                                "-acodec", "pcm_s16le", "-f", "s16le", "-ar", "48000", "-ac", "2",
                                "-y", dst
                        };
                    }
                    // After speeding up or cutting, the output lasts maxAllowTime, and that value
                    // drives actualEndTime and the size estimate below.
                    realTime = maxAllowTime;
                }
            }

            // actualEndTime = start + output length; concatUserAudio uses it to compute the next
            // segment's padding.
            audioSegment.actualEndTime = AppUtil.formatMillisTime(AppUtil.parseLongTimeMillis(audioSegment.startTime) + realTime);
            audioSegment.audioPath = dst;

            FFmpegRunner.FFmpegCommand cmd = new FFmpegRunner.FFmpegCommand();
            cmd.args = commands;
            // Using the output path as the command id lets onCommandDone find this command's size
            // in fileSizes.
            cmd.cmdId = audioSegment.audioPath;
            commandList.add(cmd);
            // The size weight uses whole seconds of PCM; 6000 ms becomes 6 × 192000 = 1152000
            // bytes.
            fileSizes.put(audioSegment.audioPath, pcmBytes(realTime / 1000));
        }
        if (commandList.size() > 0) {
            FFmpegRunner.getInstance().executeList(commandList, new NoOpCommandCallback() {
                @Override
                public void onSuccess(String cmdId) {
                    if (cancelled)
                        return;

                    notifyProgress(userAudioTotal, Step.ProcessUserAudio);
                    failed = false;
                    if (processUserAudioLatch != null)
                        processUserAudioLatch.countDown();
                }

                @Override
                public void onFailure(String error) {
                    if (cancelled)
                        return;
                    failed = true;
                    if (processUserAudioLatch != null)
                        processUserAudioLatch.countDown();
                }

                // Called after each command in the list, and adds that output's estimated size to
                // the running ProcessUserAudio progress.
                @Override
                public void onCommandDone(String cmdId) {
                    if (cancelled)
                        return;

                    if (fileSizes.containsKey(cmdId)) {
                        long fsize = fileSizes.get(cmdId);
                        notifyProgress(fsize, Step.ProcessUserAudio);
                    }
                }
            });
        } else {
            // With no commands built, for example when every entry is null, the latch is opened
            // here directly so the pipeline thread does not wait forever.
            if (cancelled)
                return;

            notifyProgress(userAudioTotal, Step.ProcessUserAudio);
            failed = false;
            if (processUserAudioLatch != null)
                processUserAudioLatch.countDown();
        }
    }

    /**
     * Deletes every path recorded in fileSizes; it copies the keys first, and the final output
     * path is never registered, so it survives.
     */
    private void clearTempFiles() {
        if (fileSizes != null && fileSizes.size() > 0) {
            List<String> fileKeys = new ArrayList<>(fileSizes.keySet());
            if (fileKeys.size() > 0) {
                for (String key : fileKeys) {
                    if (!TextUtils.isEmpty(key))
                        AppUtil.deleteFile(key);
                }
            }
        }
    }

    /**
     * Deletes the output file for the current volume-adjust setting only; a file made under the
     * other setting is left in place.
     */
    public static void deleteResourceOutput(String resourceId) {
        if (TextUtils.isEmpty(resourceId))
            return;

        String resourceOutputPath = getOutputPath(resourceId);
        if (!TextUtils.isEmpty(resourceOutputPath))
            AppUtil.deleteFile(resourceOutputPath);
    }

    /**
     * Path of the concatenated user PCM track in the voice cache directory, named from the package
     * id plus "concat".
     */
    private String concatAudioPath(String packageId) {
        return String.format("%s%sconcat", AppUtil.getVoiceCacheDir(), packageId);
    }

    /**
     * The file name depends on the volume-adjust preference, so toggling the setting changes which
     * output file this points to.
     */
    public static String getOutputPath(String packageId) {
        if (isVolumeAdjustEnabled())
            return String.format("%s%s-vAdjust.mp4", AppUtil.getVoiceCacheDir(), packageId);

        return String.format("%s%s.mp4", AppUtil.getVoiceCacheDir(), packageId);
    }

    /**
     * Returns both possible output names, so callers can handle a package whichever volume setting
     * produced its file.
     */
    public static List<String> getCandidatePaths(String packageId) {
        List<String> paths = new ArrayList<>();

        String newPath = String.format("%s%s.mp4", AppUtil.getVoiceCacheDir(), packageId);
        paths.add(newPath);

        String newAdjustMutedPath = String.format("%s%s-vAdjust.mp4", AppUtil.getVoiceCacheDir(), packageId);
        paths.add(newAdjustMutedPath);
        return paths;
    }

    /**
     * Lazy singleton; the first call also decides which Looper the handler is bound to.
     */
    public static MovieMaker getInstance() {
        if (instance == null) {
            instance = new MovieMaker();
        }
        return instance;
    }

    /**
     * Appends "mute" to the given string; the pipeline passes the background audio path, so the
     * muted copy sits beside the original.
     */
    private String mutedBgAudioPath(String packageId) {
        return String.format("%smute", packageId);
    }

    /**
     * Appends "mute.mp4" to the given string; the pipeline passes the source video path.
     */
    private String mutedVideoPath(String packageId) {
        return String.format("%smute.mp4", packageId);
    }

    /**
     * Converts the background audio's duration in milliseconds to a time string, using 0 when
     * there is no background path or its duration cannot be read.
     */
    private String userAudioEndTime() {
        long duration = 0;
        if (!TextUtils.isEmpty(resourcePackage.bgAudioPath)) {
            duration = getAudioDuration(resourcePackage.bgAudioPath);
        }

        return AppUtil.formatMillisTime(duration);
    }

    /**
     * With one time gives "<cacheDir><packageId>_segment_<ms>", with two
     * "<cacheDir><packageId>_segment_<startMs>_<endMs>", and an empty string when no times are
     * passed.
     */
    private String segmentPath(String packageId, String... times) {
        String path = "";
        if (times != null && times.length > 0) {
            if (times.length == 1) {
                path = String.format("%s%s_segment_%s", AppUtil.getVoiceCacheDir(), packageId, AppUtil.parseLongTimeMillis(times[0]));
            } else {
                path = String.format("%s%s_segment_%s_%s", AppUtil.getVoiceCacheDir(), packageId,
                        AppUtil.parseLongTimeMillis(times[0]), AppUtil.parseLongTimeMillis(times[1]));
            }
        }
        return path;
    }

    /**
     * For example index 2 on path P gives "P_segment_2"; both volume-adjust methods rely on this
     * mapping.
     */
    private String indexedSegmentPath(String path, int index) {
        return String.format("%s_segment_%d", path, index);
    }

    /**
     * Returns a duration in milliseconds, trying AudioDurationCache first and reading the file's
     * metadata only when the cached value is not positive; an empty path or any exception gives 0.
     */
    public static long getAudioDuration(String audioPath) {
        if (TextUtils.isEmpty(audioPath))
            return 0;

        try {
            long duration = AudioDurationCache.getCachedAudioDuration(audioPath);
            if (duration <= 0) {
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(audioPath);
                    // The data source is passed as a file descriptor from a FileInputStream, and
                    // the finally block releases the retriever and closes the stream whether or
                    // not parsing succeeds.
                    retr.setDataSource(inputStream.getFD());
                    String durationStr = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    duration = Long.parseLong(durationStr);
                } finally {
                    retr.release();
                    if (inputStream != null)
                        inputStream.close();
                }
            }

            return duration;
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Checks only the path chosen by the current volume-adjust preference, so a file saved under
     * the other setting reports false.
     */
    public static boolean outputExists(String packageId) {
        if (TextUtils.isEmpty(packageId))
            return false;

        String filePath = getOutputPath(packageId);
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.isFile() && file.exists())
                return true;
        }

        return false;
    }

    /**
     * Mixes the video's audio (input 0) with the optional user PCM track and the optional
     * background PCM track, copies the video stream unchanged and encodes the mixed audio as 48
     * kHz stereo AAC into saveFilePath.
     */
    private void mixAudio(String videoFilePath, String userAudioFilePath, String bgAudioFilePath, String saveFilePath) {
        List<String> commandList = new ArrayList<>();
        commandList.add("-i");
        commandList.add(videoFilePath);
        StringBuilder filterComplexBuilder = new StringBuilder();
        filterComplexBuilder.append("[0:a]");
        boolean hasUserAudio = !TextUtils.isEmpty(userAudioFilePath);
        boolean hasBgAudio = !TextUtils.isEmpty(bgAudioFilePath);
        // Counts the audio inputs for amix; the pipeline always supplies the user track, so the
        // count there is 2 or 3.
        int inputCount = hasUserAudio ? 2 : 1;
        inputCount += (hasBgAudio ? 1 : 0);
        if (hasUserAudio) {
            commandList.add("-f");
            commandList.add("s16le");
            commandList.add("-ar");
            commandList.add("48000");
            commandList.add("-ac");
            commandList.add("2");
            commandList.add("-i");
            commandList.add(userAudioFilePath);
            filterComplexBuilder.append("[1:a]");
        }

        if (hasBgAudio) {
            commandList.add("-f");
            commandList.add("s16le");
            commandList.add("-ar");
            commandList.add("48000");
            commandList.add("-ac");
            commandList.add("2");
            commandList.add("-i");
            commandList.add(bgAudioFilePath);
            // Input numbering shifts when the user track is missing, so the background becomes
            // input 1 instead of 2.
            if (hasUserAudio) {
                filterComplexBuilder.append("[2:a]");
            } else {
                filterComplexBuilder.append("[1:a]");
            }
        }

        // With all three inputs the filter reads
        // "[0:a][1:a][2:a]amix=inputs=3:duration=first:dropout_transition=0,volume=3[out]";
        // duration=first ends the mix with the video's audio, and the volume factor equal to the
        // input count scales back up after amix's per-input scaling.
        String volumeDetectFilter = String.format("amix=inputs=%d:duration=first:dropout_transition=0,volume=%d[out]", inputCount, inputCount);
        filterComplexBuilder.append(volumeDetectFilter);
        commandList.add("-filter_complex");
        commandList.add(filterComplexBuilder.toString());
        // Maps the video from input 0 and the mixed audio label, so the original unmuted video
        // audio is not carried into the output.
        commandList.add("-map");
        commandList.add("0:v");
        commandList.add("-map");
        commandList.add("[out]");
        commandList.add("-c:v");
        commandList.add("copy");
        commandList.add("-c:a");
        commandList.add("aac");
        commandList.add("-ar");
        commandList.add("48000");
        commandList.add("-ac");
        commandList.add("2");
        commandList.add("-y");
        commandList.add(saveFilePath);

        String[] command = new String[commandList.size()];
        FFmpegRunner.getInstance().executeArgs(commandList.toArray(command), new NoOpCommandCallback() {
            @Override
            public void onProgress(long currentProgressTime) {
                if (cancelled)
                    return;

                long fsize = videoAudioBytes(currentProgressTime);
                notifyProgress(fsize, Step.MixAudio);
            }

            @Override
            public void onSuccess(String cmdId) {
                if (cancelled)
                    return;

                notifyProgress(videoAudioTotal, Step.MixAudio);
                failed = false;
                if (mixAudioLatch != null)
                    mixAudioLatch.countDown();
            }

            @Override
            public void onFailure(String error) {
                if (cancelled)
                    return;
                failed = true;
                if (mixAudioLatch != null)
                    mixAudioLatch.countDown();
            }
        });
    }

    /**
     * Re-encodes the background audio to raw 48 kHz stereo PCM with its volume set to 0 in each
     * range from needCropTimeList, chaining one volume filter per range with commas.
     */
    private void muteBgAudio(String srcBgAudioPath, List<String[]> needCropTimeList, final String newAudioPath) {
        List<String> commandList = new ArrayList<>();
        commandList.add("-i");
        commandList.add(srcBgAudioPath);
        commandList.add("-filter:a");

        StringBuilder muteStringBuilder = new StringBuilder();
        for (int i = 0; i < needCropTimeList.size(); i++) {
            String[] times = needCropTimeList.get(i);
            // Entries that are null or not a pair are skipped; note the comma logic still uses the
            // list size, so every entry is expected to be a pair.
            if (times == null || times.length != 2)
                continue;

            float startTime = AppUtil.parseLongTimeMillis(times[0]) / 1000.f;
            // Each range after the first starts 0.1 s late and each closed range ends 0.1 s early;
            // ranges [0, 1 s] and [3 s, 5 s] become between(t, 0.000, 0.900) and between(t, 3.100,
            // 4.900).
            if (i > 0) {
                startTime += 0.1f;
            }

            // An empty end string means the tail range, muted from its start onward with gte; [6
            // s, ""] becomes gte(t, 6.100).
            if (TextUtils.isEmpty(times[1])) {
                // Locale.US keeps a dot as the decimal separator, since a comma would split the
                // FFmpeg filter chain.
                muteStringBuilder.append(String.format(Locale.US, "volume=enable='gte(t, %.3f)':volume=0", startTime));
            } else {
                float endTime = AppUtil.parseLongTimeMillis(times[1]) / 1000.f;
                endTime -= 0.1f;
                muteStringBuilder.append(String.format(Locale.US, "volume=enable='between(t, %.3f, %.3f)':volume=0", startTime, endTime));
            }

            // Commas go between filters only, so the chain never ends with a trailing comma.
            if (i < needCropTimeList.size() - 1) {
                muteStringBuilder.append(",");
            }
        }

        commandList.add(muteStringBuilder.toString());
        commandList.add("-acodec");
        commandList.add("pcm_s16le");
        commandList.add("-f");
        commandList.add("s16le");
        commandList.add("-ar");
        commandList.add("48000");
        commandList.add("-ac");
        commandList.add("2");
        commandList.add("-y");
        commandList.add(newAudioPath);

        String[] command = new String[commandList.size()];
        FFmpegRunner.getInstance().executeArgs(commandList.toArray(command), new NoOpCommandCallback() {
            @Override
            public void onProgress(long currentProgressTime) {
                if (cancelled)
                    return;

                long fsize = pcmBytes(currentProgressTime);
                notifyProgress(fsize, Step.MuteBgAudio);
            }

            @Override
            public void onSuccess(String cmdId) {
                if (cancelled)
                    return;

                notifyProgress(bgAudioTotal, Step.MuteBgAudio);
                failed = false;
                if (muteBgAudioLatch != null)
                    muteBgAudioLatch.countDown();
            }

            @Override
            public void onFailure(String error) {
                if (cancelled)
                    return;
                failed = true;
                if (muteBgAudioLatch != null)
                    muteBgAudioLatch.countDown();
            }
        });
    }

    /**
     * Writes a copy of the video with its audio silenced during every user segment's
     * startTime–endTime range, copying the video stream and re-encoding the audio as 48 kHz stereo
     * AAC; success opens muteVideoAudioLatch.
     */
    private void muteVideoAudio(String videoPath, List<AudioSegment> audioSegments, final String newVideoPath) {
        List<String> commandList = new ArrayList<>();
        commandList.add("-i");
        commandList.add(videoPath);
        // -async 1 is passed to FFmpeg's audio sync handling before the filter and output
        // settings.
        commandList.add("-async");
        commandList.add("1");
        commandList.add("-filter:a");

        StringBuilder muteStringBuilder = new StringBuilder();
        for (int i = 0; i < audioSegments.size(); i++) {
            float startTime = AppUtil.parseLongTimeMillis(audioSegments.get(i).startTime) / 1000.f;
            float endTime = AppUtil.parseLongTimeMillis(audioSegments.get(i).endTime) / 1000.f;
            // A segment from 1500 ms to 3250 ms yields "volume=enable='between(t, 1.500000,
            // 3.250000)':volume=0"; this uses endTime, not actualEndTime, because it runs before
            // any stretching.
            muteStringBuilder.append(String.format(Locale.US, "volume=enable='between(t, %f, %f)':volume=0", startTime, endTime));

            if (i < audioSegments.size() - 1) {
                muteStringBuilder.append(",");
            }
        }

        commandList.add(muteStringBuilder.toString());
        commandList.add("-c:v");
        commandList.add("copy");
        commandList.add("-c:a");
        commandList.add("aac");
        commandList.add("-ar");
        commandList.add("48000");
        commandList.add("-ac");
        commandList.add("2");
        commandList.add("-y");
        commandList.add(newVideoPath);

        String[] command = new String[commandList.size()];
        FFmpegRunner.getInstance().executeArgs(commandList.toArray(command), new NoOpCommandCallback() {
            @Override
            public void onProgress(long currentProgressTime) {
                if (cancelled)
                    return;

                long fsize = videoAudioBytes(currentProgressTime);
                notifyProgress(fsize, Step.MuteVideoAudio);
            }

            @Override
            public void onSuccess(String cmdId) {
                if (cancelled)
                    return;

                notifyProgress(videoAudioTotal, Step.MuteVideoAudio);
                failed = false;
                if (muteVideoAudioLatch != null)
                    muteVideoAudioLatch.countDown();
            }

            @Override
            public void onFailure(String error) {
                if (cancelled)
                    return;
                failed = true;
                if (muteVideoAudioLatch != null)
                    muteVideoAudioLatch.countDown();
            }
        });
    }

    /**
     * Ends a run: clears the latch references so late callbacks skip their countdown, deletes all
     * registered temporary files, and empties fileSizes so the next run starts without stale
     * entries.
     */
    private void resetState() {
        muteVideoAudioLatch = null;
        processUserAudioLatch = null;
        adjustVolumeLatch = null;
        concatAudioLatch = null;
        muteBgAudioLatch = null;
        mixAudioLatch = null;

        clearTempFiles();
        fileSizes.clear();
    }

    /**
     * Deletes both candidate output files for the package, covering either volume-adjust setting.
     */
    public static void deleteTempFiles(String packageId) {
        List<String> filePaths = getCandidatePaths(packageId);
        for (String fp : filePaths) {
            if (TextUtils.isEmpty(fp))
                continue;
            AppUtil.deleteFile(fp);
        }
    }

    /**
     * Must run at the start of each pipeline run: it clears the flags and progress counter and
     * creates six fresh latches with count 1, since a latch that has reached zero cannot be
     * reused.
     */
    private void initLatches() {
        failed = false;
        cancelled = false;
        processedUserAudio = 0;
        muteVideoAudioLatch = new CountDownLatch(1);
        processUserAudioLatch = new CountDownLatch(1);
        adjustVolumeLatch = new CountDownLatch(1);
        concatAudioLatch = new CountDownLatch(1);
        muteBgAudioLatch = new CountDownLatch(1);
        mixAudioLatch = new CountDownLatch(1);
    }

    /**
     * Sends a what=2 message carrying the code and text unless the run was cancelled, and always
     * resets state and deletes temporary files.
     */
    private void notifyError(int errorCode, String errorMessage) {
        if (!cancelled) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = errorMessage;
            msg.arg1 = errorCode;
            handler.sendMessage(msg);
        }
        resetState();
    }

    /**
     * Sends a what=0 message with the output path and resets state; unlike notifyError, this is
     * not suppressed by cancelled.
     */
    private void notifySuccess(String outputPath) {
        Message msg = new Message();
        msg.what = 0;
        msg.obj = outputPath;
        handler.sendMessage(msg);
        resetState();
    }

    /**
     * Runs every stage on a new thread, blocking on each stage's latch and checking failed before
     * the next stage; the order matters because each stage reads files or segment fields written
     * by the one before it.
     */
    private void startPipeline() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Resets flags and latches on the worker thread, and the following progress
                    // call with a null step reports 0.
                    initLatches();
                    notifyProgress(0, null);

                    // The muted copy is named from the source video path, and mixAudio later uses
                    // it as the video input.
                    String newMutedVideoPath = mutedVideoPath(resourcePackage.videoPath);
                    muteVideoAudio(resourcePackage.videoPath, resourcePackage.audioSegments, newMutedVideoPath);
                    muteVideoAudioLatch.await();
                    if (failed) {
                        notifyError(ERROR_VIDEO_MUTE, "视频音轨静音处理失败");
                        return;
                    }

                    // Stretching must precede the volume and concat stages because it sets the
                    // audioPath and actualEndTime they read.
                    stretchUserAudio(resourcePackage.audioSegments);
                    processUserAudioLatch.await();
                    if (failed) {
                        notifyError(ERROR_USER_AUDIO, "用户音频处理失败");
                        return;
                    }

                    // The volume stage is skipped entirely when the preference is off, and
                    // adjustVolumeLatch is then never awaited.
                    if (isVolumeAdjustEnabled()) {
                        extractStandardAudio(resourcePackage.videoPath, resourcePackage.audioSegments);
                        adjustVolumeLatch.await();
                        if (failed) {
                            notifyError(ERROR_VOLUME_ADJUST, "用户音量调节失败");
                            return;
                        }
                    }

                    // The concat output is always produced and always passed to mixAudio as the
                    // user track.
                    String newConcatAudioPath = concatAudioPath(resourcePackage.packageId);
                    concatUserAudio(resourcePackage.audioSegments, newConcatAudioPath);
                    concatAudioLatch.await();
                    if (failed) {
                        notifyError(ERROR_AUDIO_CONCAT, "用户音频拼接失败");
                        return;
                    }

                    String newMutedBgAudio = "";
                    // Without a background path, newMutedBgAudio stays empty and mixAudio leaves
                    // out the background input.
                    if (!TextUtils.isEmpty(resourcePackage.bgAudioPath)) {
                        newMutedBgAudio = mutedBgAudioPath(resourcePackage.bgAudioPath);
                        List<String[]> noAudioSegments = new ArrayList<>();
                        List<AudioSegment> allAudioSegments = new ArrayList<>();
                        // splitSegments runs after concat, so the startTime changes it makes on
                        // overlapping segments do not affect the concatenated track.
                        splitSegments(resourcePackage.audioSegments, noAudioSegments, allAudioSegments);
                        muteBgAudio(resourcePackage.bgAudioPath, noAudioSegments, newMutedBgAudio);
                        muteBgAudioLatch.await();
                        if (failed) {
                            notifyError(ERROR_BG_MUTE, "背景音静音处理失败");
                            return;
                        }
                    }

                    // The output file name follows the current volume-adjust preference.
                    String outputPath = getOutputPath(resourcePackage.packageId);
                    mixAudio(newMutedVideoPath, newConcatAudioPath, newMutedBgAudio, outputPath);
                    mixAudioLatch.await();
                    if (failed) {
                        notifyError(ERROR_MIX, "混音处理失败");
                        return;
                    }

                    notifySuccess(outputPath);
                } catch (InterruptedException e) {
                    // Only an interrupted await reaches here, and it is reported as ERROR_COMPOSE.
                    e.printStackTrace();
                    notifyError(ERROR_COMPOSE, "视频合成失败");
                }
            }
        }).start();
    }

    /**
     * Maps a byte amount and a stage to an overall percentage and posts it as a what=1 message
     * with total 100; stages own fixed bands: video mute 0–20, user audio 20–50, volume steps 52
     * and 54, concat 55, background mute 55–80, mix 80–100.
     */
    private void notifyProgress(long fsize, Step step) {
        int progress = 55;
        if (step == Step.MuteVideoAudio) {
            // If videoAudioTotal is 0, a positive fsize divides to Infinity, casts to
            // Integer.MAX_VALUE and is capped at 20, while fsize 0 gives NaN, which casts to 0.
            double ratio = fsize / (videoAudioTotal * 1.0f);
            progress = Math.min(20, (int) (ratio * 0.2 * 100.0));
        } else if (step == Step.ProcessUserAudio) {
            // User-audio progress accumulates across calls; reaching half of userAudioTotal gives
            // 0.5 × 0.3 × 100 + 20 = 35.
            processedUserAudio += fsize;
            double ratio = processedUserAudio / (userAudioTotal * 1.0f);
            progress = Math.min(50, (int) (ratio * 0.3 * 100.0) + 20);
        } else if (step == Step.ExtractStandardAudioSegment) {
            progress = 52;
        } else if (step == Step.AdjustUserAudioVolume) {
            progress = 54;
        } else if (step == Step.ConcatUserAudio) {
            progress = 55;
        } else if (step == Step.MuteBgAudio) {
            double ratio = fsize / (bgAudioTotal * 1.0f);
            // Halfway through the background gives 0.5 × 0.25 × 100 + 55 = 67, capped at 80.
            progress = Math.min(80, (int) (ratio * 0.25 * 100.0) + 55);
        } else if (step == Step.MixAudio) {
            double ratio = fsize / (videoAudioTotal * 1.0f);
            progress = Math.min(100, (int) (ratio * 0.2 * 100.0) + 80);
        } else {
            // A null step, as sent at pipeline start, reports 0.
            progress = 0;
        }

        Message msg = new Message();
        msg.what = 1;
        // arg1 is always 100, so listeners receive the progress as a percentage of 100.
        msg.arg1 = 100;
        msg.arg2 = progress;
        handler.sendMessage(msg);
    }

    /**
     * Read on each call, so the output path and the volume stage follow the preference's current
     * value.
     */
    public static boolean isVolumeAdjustEnabled() {
        return AppPreferences.isCreateVideoWithVolumeAdjust();
    }

    /**
     * Estimates the bytes the run will write and fills the totals used for progress. Each user
     * segment counts as whole seconds of PCM, so a 10 s segment adds 1920000 bytes; the volume
     * copy doubles that when enabled, and the concatenated and background PCM tracks are each
     * sized from the video's audio duration. It also registers the fixed intermediate paths for
     * cleanup, and returns 0 with the totals unchanged when there are no segments.
     */
    public long estimateRequiredSpace() {
        if (resourcePackage == null || resourcePackage.audioSegments == null || resourcePackage.audioSegments.isEmpty())
            return 0;

        userAudioTotal = 0;
        volumeAdjustTotal = 0;
        concatTotal = 0;
        bgAudioTotal = 0;
        videoAudioTotal = 0;
        Iterator<AudioSegment> iterator = resourcePackage.audioSegments.iterator();
        AudioSegment audioSegment;
        while (iterator.hasNext()) {
            audioSegment = iterator.next();
            // Sized from the scheduled slot, not the recording, so later stretching into free time
            // is not counted here.
            long audioSegmentDurationSeconds = (AppUtil.parseLongTimeMillis(audioSegment.endTime) -
                    AppUtil.parseLongTimeMillis(audioSegment.startTime)) / 1000;
            long audioSegmentBytes = pcmBytes(audioSegmentDurationSeconds);
            userAudioTotal += audioSegmentBytes;
        }

        if (isVolumeAdjustEnabled()) {
            volumeAdjustTotal = userAudioTotal;
        }

        // The video's audio length in seconds drives the concat, background and AAC estimates.
        long videoAudioDurationSeconds = AppUtil.getAudioDurationSeconds(resourcePackage.videoPath);
        concatTotal = pcmBytes(videoAudioDurationSeconds);

        long videoVolumeAdjustMetaFileSize = 0;
        if (isVolumeAdjustEnabled()) {
            videoVolumeAdjustMetaFileSize = concatTotal;
        }

        if (!TextUtils.isEmpty(resourcePackage.bgAudioPath)) {
            // The muted background is cut to the video's length by the final mix, so it is sized
            // like the concat track.
            bgAudioTotal = concatTotal;
        }

        long videoFileSize = 0;
        if (!TextUtils.isEmpty(resourcePackage.videoPath)) {
            File file = new File(resourcePackage.videoPath);
            if (file.exists() && file.isFile())
                videoFileSize = file.length();
        }

        // Denominator for both the video-mute and the mix progress bands.
        videoAudioTotal = videoAudioBytes(videoAudioDurationSeconds);

        // Registering these keys ensures resetState deletes the muted video, the concat track and
        // the muted background after the run.
        fileSizes.put(mutedVideoPath(resourcePackage.videoPath), videoFileSize);
        fileSizes.put(concatAudioPath(resourcePackage.packageId), concatTotal);
        fileSizes.put(mutedBgAudioPath(resourcePackage.bgAudioPath), bgAudioTotal);

        // The video file size is counted twice in the sum.
        return videoFileSize +
                userAudioTotal +
                videoVolumeAdjustMetaFileSize +
                volumeAdjustTotal +
                concatTotal +
                bgAudioTotal +
                videoFileSize;
    }

    /**
     * Stops the current run: it sets cancelled and failed, opens the latches so the waiting
     * pipeline thread wakes and reports a suppressed error, cancels FFmpegRunner and deletes the
     * package's output; it dereferences resourcePackage, so make must have been called first.
     */
    public void cancel() {
        cancelled = true;
        // failed is set too, so the pipeline thread leaves at its next check instead of starting
        // another stage.
        failed = true;
        if (muteBgAudioLatch != null)
            muteVideoAudioLatch.countDown();
        if (processUserAudioLatch != null)
            processUserAudioLatch.countDown();
        if (adjustVolumeLatch != null)
            adjustVolumeLatch.countDown();
        if (concatAudioLatch != null)
            concatAudioLatch.countDown();
        if (muteBgAudioLatch != null)
            muteBgAudioLatch.countDown();
        if (mixAudioLatch != null)
            mixAudioLatch.countDown();

        // Stops the running FFmpeg work, so no more stage callbacks should follow.
        FFmpegRunner.getInstance().cancel();
        // Removes any partly written output for the current volume setting; intermediate files are
        // deleted when the pipeline thread reaches resetState.
        deleteResourceOutput(resourcePackage.packageId);
    }

    /**
     * Entry point: validates the input, finishes at once when there is nothing to mix, checks free
     * space, and only then starts the background pipeline; results arrive through callback on the
     * handler's thread.
     */
    public void make(final ResourcePackage resourcePackage, ProgressListener callback) {
        // The callback and package are stored before any check, so even the early errors below
        // reach this listener.
        this.callback = callback;
        this.resourcePackage = resourcePackage;
        if (!supported) {
            notifyError(ERROR_UNSUPPORTED, "不支持合成视频");
            return;
        }

        if (resourcePackage == null) {
            notifyError(ERROR_NULL_DATA, "数据获取失败");
            return;
        }

        if (TextUtils.isEmpty(resourcePackage.videoPath)) {
            notifyError(ERROR_NO_VIDEO, "视频获取失败");
            return;
        }

        // With no user segments there is nothing to mix, so the original video path is reported as
        // the result without running FFmpeg.
        if (resourcePackage.audioSegments == null || resourcePackage.audioSegments.isEmpty()) {
            notifySuccess(resourcePackage.videoPath);
            return;
        }

        requiredBytes = estimateRequiredSpace();
        // Both sides are compared in whole MiB with truncation; 150000000 bytes needed becomes 143
        // MiB.
        int requiredSpace = (int) (requiredBytes / (1024 * 1024));
        int usedSpace = (int) (AppUtil.getExternalFilesRoot().getUsableSpace() / (1024 * 1024));
        if (usedSpace < requiredSpace) {
            notifyError(ERROR_STORAGE_INSUFFICIENT, String.format("合成视频需要%dM空间，SD卡还有%dM可用。", requiredSpace, usedSpace));
            return;
        }

        // Estimation must come first because it fills the totals that notifyProgress divides by.
        startPipeline();
    }

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructed the singleton, putting listener calls on that thread instead of the worker or
     * FFmpeg threads.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped when no listener is set.
            if (callback == null)
                return;

            // what 0 is success with the path in obj, 1 is progress with total and percent in arg1
            // and arg2, and 2 is an error with the code in arg1 and the text in obj.
            switch (msg.what) {
                case 0: {
                    String result = (String) msg.obj;
                    callback.onSuccess(result);
                }
                break;
                case 1: {
                    int total = msg.arg1;
                    int progress = msg.arg2;
                    callback.onProgress(total, progress);
                }
                break;
                case 2: {
                    String message = (String) msg.obj;
                    int errorCode = msg.arg1;
                    callback.onError(errorCode, message);
                }
                break;
            }
        }
    };

    /**
     * Receives results on the handler's thread; onError receives one of the ERROR_ codes.
     */
    public interface ProgressListener {
        public void onSuccess(String moviePath);

        /**
         * total is always 100, and progress is the percentage computed by notifyProgress.
         */
        public void onProgress(int total, int progress);

        public void onError(int errorCode, String error);
    }
}
