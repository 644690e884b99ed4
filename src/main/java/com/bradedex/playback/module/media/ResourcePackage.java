package com.bradedex.playback.module.media;

import java.util.List;

/**
 * What MovieMaker.make mixes into one video: the source video, an optional background track and
 * the user's recorded segments. packageId names every intermediate and output file, so two
 * packages must not share one.
 */
public class ResourcePackage {
    public String packageId;
    public String videoPath;
    // Empty when the video has no separate background track: nothing is muted or mixed in for it.
    public String bgAudioPath;
    public List<AudioSegment> audioSegments;
}
