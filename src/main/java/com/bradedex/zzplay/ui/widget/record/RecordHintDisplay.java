/*
 * View side of the recording hints, driven by RecordButtonController through these calls.
 */
package com.bradedex.zzplay.ui.widget.record;

public interface RecordHintDisplay {

    void setVolumeLevel(int level);

    void showTimeoutHint();

    void showCancelHint();

    void showRecordingHint();

    void hideHint();

    void showSlideCancelHint(String second);

    void showCountdown(String second);
}
