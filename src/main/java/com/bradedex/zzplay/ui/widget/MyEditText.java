/*
 * Records every text watcher added through this field so that clearWatchers can detach them all at
 * once, while the add and remove overrides keep the list in step with what the field itself holds.
 */
package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

public class MyEditText extends EditText {
    private ArrayList<TextWatcher> watchers = null;

    public MyEditText(Context context) {
        super(context);
    }

    /**
     * Detaches each recorded watcher and resets the list to null, so the next add starts a fresh
     * list.
     */
    public void clearWatchers() {
        if (watchers != null){
            for (TextWatcher watcher:watchers) {
                super.removeTextChangedListener(watcher);
            }
            watchers.clear();
            watchers = null;
        }
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (watchers == null) {
            watchers = new ArrayList<>();
        }
        // A watcher added twice is recorded twice, and each removeTextChangedListener call drops
        // only its first recorded match.
        watchers.add(watcher);
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (watchers != null) {
            int index = watchers.indexOf(watcher);
            if (index >= 0) {
                watchers.remove(index);
            }
        }
        super.removeTextChangedListener(watcher);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
