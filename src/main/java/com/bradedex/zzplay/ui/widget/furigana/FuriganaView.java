package com.bradedex.zzplay.ui.widget.furigana;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The word-sized furigana view that layouts and word lists name. It draws like
 * SentenceFuriganaView, whose styleable (R.styleable.FuriganaView) it shares.
 */
public class FuriganaView extends SentenceFuriganaView {

    public FuriganaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
