/*
 * Records microphone audio to a given path as 3GPP with AMR-NB through one MediaRecorder held by a
 * lazily created singleton. startRecording ignores calls while recording is set, and stopRecording
 * clears the flag before stopping and releasing the recorder. Failures are posted on the EventBus:
 * ViewMarker when starting fails and DetachMarker when stop throws.
 */
package com.bradedex.player.tool;

import android.media.MediaRecorder;
import android.text.TextUtils;

import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

public class VoiceRecorder {
    private static VoiceRecorder instance = null;
    private MediaRecorder recorder = null;
    private boolean recording = false;
    
    private VoiceRecorder() { 
        
    }
    
    public static VoiceRecorder getInstance() {
        if(instance == null) {
            instance = new VoiceRecorder();
        }
        
        return instance;
    }
    
    /**
     * MediaRecorder.stop() throws a RuntimeException when no valid data was captured; release
     * still runs in finally, so the recorder is freed in both cases. The recording flag is left to
     * the caller.
     */
    public void stopRecorder() {
        if (null != recorder) {
            try {
                recorder.stop();
            }
            catch (RuntimeException e) {
                EventBus.getDefault().post(new EventModels.DetachMarker());
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }
    
    public void startRecording( String path ) {
        if ( TextUtils.isEmpty( path ) ) {
            return ;
        }
        
        if (recording) {
            return;
        }

        // MediaRecorder requires this order: audio source, output format, encoder and output file,
        // all before prepare().
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        
        recorder.setOutputFile( path );

        try {
            recorder.prepare();
            recorder.start();
            
            recording = true;
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            EventBus.getDefault().post(new EventModels.ViewMarker());
            return;
        }
    }
    
    public void stopRecording() {
        if (recording) {
            recording = false;
            
            stopRecorder();
        }
    }
}
