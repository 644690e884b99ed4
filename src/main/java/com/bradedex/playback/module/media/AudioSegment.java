package com.bradedex.playback.module.media;

/**
 * One recorded slot of a ResourcePackage. Times are "HH:mm:ss.SSS" strings, the form MovieMaker
 * parses and writes back.
 */
public class AudioSegment {
    public String audioPath;
    public String startTime;
    public String endTime;
    // Where the recording really ends once MovieMaker has stretched or cut it to its slot.
    public String actualEndTime;
    // Latest time the recording may run to; empty lets it run to the end of the background track.
    public String limitTime;
}
