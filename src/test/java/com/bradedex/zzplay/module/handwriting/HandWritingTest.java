package com.bradedex.zzplay.module.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;

import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import app.network.AppHelper;

/**
 * Handwriting: the pad feeds the strokes to the recogniser (MethodCore over libzinnia) and
 * reports whether the kana came back as the first candidate.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HandWritingTest {
    private final List<EventModels.StrokeResult> results = new ArrayList<>();

    public void onEvent(EventModels.StrokeResult result) {
        results.add(result);
    }

    @Test
    public void hiraganaWrittenStrokeByStrokeIsTheFirstCandidate() throws Exception {
        HandWritingView pad = padForI();

        writeI(pad);

        EventBus.getDefault().unregister(this);
        assertEquals(1, results.size());
        assertTrue(results.get(0).correct);
    }

    // The clear button: a stroke begun and cleared away leaves nothing behind, so the kana
    // written afterwards is recognised on its own strokes.
    @Test
    public void theKanaWrittenAfterAClearIsTheFirstCandidate() throws Exception {
        HandWritingView pad = padForI();

        write(pad, new int[][] {{200, 100}, {225, 140}, {240, 190}});
        pad.clear();
        writeI(pad);

        EventBus.getDefault().unregister(this);
        assertEquals(1, results.size());
        assertTrue(results.get(0).correct);
    }

    /** A 300 by 300 pad set to recognise い, its results heard by this test. */
    private HandWritingView padForI() throws Exception {
        Phone.start();
        // The model ships with the app's data files.
        AppHelper.prepareData();

        Activity activity = Robolectric.setupActivity(Activity.class);
        HandWritingView pad = new HandWritingView(activity, null);
        activity.setContentView(pad, new LayoutParams(300, 300));
        ShadowLooper.idleMainLooper();
        KanaDictionary.KanaEntry kana = KanaDictionary.getInstance().new KanaEntry();
        kana.kana = "い";
        kana.romaji = "i";
        kana.stroke = 2;
        assertTrue(pad.setKana(kana));
        EventBus.getDefault().register(this);
        return pad;
    }

    /**
     * い as a hand draws it, drawn for a 300 by 300 pad and scaled to this one: a long stroke down
     * the left that hooks up, then a short one curving down on the right.
     */
    public static void writeI(HandWritingView pad) {
        float scale = Math.min(pad.getWidth(), pad.getHeight()) / 300f;
        for (int[][] stroke : new int[][][] {{{80, 80}, {78, 130}, {82, 180}, {95, 220}, {110, 235}, {120, 225}},
                {{200, 100}, {225, 140}, {240, 190}}}) {
            for (int[] point : stroke) {
                point[0] = Math.round(point[0] * scale);
                point[1] = Math.round(point[1] * scale);
            }
            write(pad, stroke);
        }
    }

    /** One stroke through the given points, six touch moves a segment. */
    private static void write(HandWritingView pad, int[][] path) {
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, path[0][0], path[0][1], 0));
        for (int i = 1; i < path.length; i++) {
            for (int k = 1; k <= 6; k++) {
                float x = path[i - 1][0] + (path[i][0] - path[i - 1][0]) * k / 6f;
                float y = path[i - 1][1] + (path[i][1] - path[i - 1][1]) * k / 6f;
                pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * (i * 6 + k), MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        int[] end = path[path.length - 1];
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * (path.length * 6 + 1), MotionEvent.ACTION_UP, end[0], end[1], 0));
    }
}
