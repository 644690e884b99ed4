/*
 * Pairs a role with its speech line and per-role selection, mute, playback and volume flags;
 * playing starts true and the user and match links start null.
 */
package com.bradedex.zzplay.model;

public class RoleSpeechState {
    public Role role;
    public SpeechItem speech;
    public boolean selected;
    public boolean muted;
    public boolean playing = true;
    public float volume;
    public String text;
    public GroupMessageItem user = null;
    public MatchItem match = null;
}
