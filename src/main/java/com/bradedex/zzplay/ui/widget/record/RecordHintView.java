/*
 * Shows the recording overlay, inflated from one layout: a voice icon, a volume image, hint text,
 * a countdown, a cancel image and a timeout message. The view starts hidden. showRecordingHint is
 * the only call that makes the whole view visible, and hideHint hides it again; the other calls
 * just swap which children are shown. Each method reads the children found in initViews, so every
 * constructor calls it.
 */
package com.bradedex.zzplay.ui.widget.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradedex.zzplay.R;

/**
 * 录音过程中的提示view，用户录音状态提示，例如音量变化，是否上滑取消
 */
public class RecordHintView extends RelativeLayout implements RecordHintDisplay {

    private TextView hintText;
    private TextView timerHintText;
    private TextView timeoutHintText;
    private ImageView cancelHintImage;
    private ImageView voiceHintImage;
    private ImageView volumeHintImage;

    public RecordHintView(Context context) {
        super(context);
        initViews();
    }

    public RecordHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RecordHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RecordHintView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflates with this view as parent, so the layout's views become children of this
        // RelativeLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.include_record_hint_view, this);

        voiceHintImage = (ImageView) findViewById(R.id.record_voice_hint_ImageView);
        volumeHintImage = (ImageView) findViewById(R.id.record_volume_hint_ImageView);
        cancelHintImage = (ImageView) findViewById(R.id.cancel_send_voice_ImageView);
        hintText = (TextView) findViewById(R.id.record_hint_TextView);
        timerHintText = (TextView) findViewById(R.id.record_timer_hint_TextView);
        timeoutHintText = (TextView) findViewById(R.id.record_timeout_hint_TextView);

        // Stays hidden until showRecordingHint.
        setVisibility(View.GONE);
    }

    @Override
    public void showTimeoutHint() {
        // Hides every other child, leaving only the timeout text.
        voiceHintImage.setVisibility(View.GONE);
        volumeHintImage.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        timerHintText.setVisibility(View.GONE);
        cancelHintImage.setVisibility(View.GONE);
        timeoutHintText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showCancelHint() {
        // Shows the release-to-cancel text with the cancel image; the visibility of the timeout
        // text is left unchanged.
        hintText.setText("松开取消");
        voiceHintImage.setVisibility(View.GONE);
        volumeHintImage.setVisibility(View.GONE);
        timerHintText.setVisibility(View.GONE);
        cancelHintImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void setVolumeLevel(int level) {
        // The image's drawable picks its look from this level; the controller sends levels 1 to 9.
        volumeHintImage.setImageLevel(level);
    }

    @Override
    public void showRecordingHint() {
        voiceHintImage.setVisibility(VISIBLE);
        volumeHintImage.setVisibility(VISIBLE);
        // Level 1 is the starting volume look for a new recording.
        volumeHintImage.setImageLevel(1);
        hintText.setVisibility(VISIBLE);
        hintText.setText("上滑取消");
        cancelHintImage.setVisibility(GONE);
        timerHintText.setVisibility(GONE);
        timeoutHintText.setVisibility(GONE);

        setVisibility(VISIBLE);
    }

    @Override
    public void hideHint() {
        setVisibility(GONE);
    }

    @Override
    public void showSlideCancelHint(String second) {
        hintText.setText("上滑取消");
        // A non-empty value means the countdown is running, so the seconds replace the voice and
        // volume images.
        if (!TextUtils.isEmpty(second)) {
            voiceHintImage.setVisibility(GONE);
            volumeHintImage.setVisibility(GONE);

            timerHintText.setVisibility(VISIBLE);
            timerHintText.setText(second);
        } else {
            voiceHintImage.setVisibility(VISIBLE);
            volumeHintImage.setVisibility(VISIBLE);
            timerHintText.setVisibility(GONE);
        }
        cancelHintImage.setVisibility(GONE);
    }

    @Override
    public void showCountdown(String second) {
        voiceHintImage.setVisibility(GONE);
        volumeHintImage.setVisibility(GONE);
        // Shows the countdown only while the cancel image is hidden; after the user slides up, the
        // cancel view stays and the timer hides. An empty value with no cancel view restores the
        // voice and volume images.
        if (cancelHintImage.getVisibility() != View.VISIBLE
                && !TextUtils.isEmpty(second)) {
            timerHintText.setText(second);
            timerHintText.setVisibility(VISIBLE);
        } else {
            timerHintText.setVisibility(GONE);
            if (cancelHintImage.getVisibility() != View.VISIBLE) {
                voiceHintImage.setVisibility(VISIBLE);
                volumeHintImage.setVisibility(VISIBLE);
            }
        }
    }
}
