package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the GIF given as android:src in a layout, scaled to the view. Voice bubbles and the
 * challenge's packman icon pause it and rewind it with setMovieTime(0).
 */
public class GifView extends View {
    private Movie movie;
    private boolean paused = false;
    // Movie time shown while paused, and the uptime at which the running movie was at time 0.
    private int movieTime = 0;
    private long startUptime = 0;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int resId = attrs == null ? 0 : attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "src", 0);
        if (resId != 0) {
            InputStream stream = context.getResources().openRawResource(resId);
            try {
                movie = Movie.decodeStream(stream);
            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        startUptime = SystemClock.uptimeMillis();
    }

    /**
     * Pausing holds the frame being shown; resuming continues from it.
     */
    public void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }
        if (paused) {
            movieTime = currentTime();
        } else {
            startUptime = SystemClock.uptimeMillis() - movieTime;
        }
        this.paused = paused;
        invalidate();
    }

    public void setMovieTime(int time) {
        movieTime = time;
        startUptime = SystemClock.uptimeMillis() - time;
        invalidate();
    }

    private int currentTime() {
        if (paused || movie == null || movie.duration() <= 0) {
            return movieTime;
        }
        return (int) ((SystemClock.uptimeMillis() - startUptime) % movie.duration());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        movie.setTime(currentTime());
        canvas.save();
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (!paused) {
            invalidate();
        }
    }
}
