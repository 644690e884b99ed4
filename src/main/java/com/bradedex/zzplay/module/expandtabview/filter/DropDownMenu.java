/*
 * Keeps the panel's state in openPosition. It is -1 while the panel is folded; otherwise it is the
 * index of the open tab. open and close keep it, the panel's visibility and the tab colours in
 * step, and setTabOpen does the colouring. setMenuAdapter makes panel views once per item type, so
 * tabs of one type share one view. The listener hears onShow only when the panel goes from folded
 * to open, not when one open tab gives way to another, and onFinish on each fold.
 */
package com.bradedex.zzplay.module.expandtabview.filter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.zzplay.module.expandtabview.filter.adapter.ExpandTabAdapter;
import com.bradedex.zzplay.module.quiz.QuizListener;

/**
 * A row of tabs with a panel below it. Tapping a tab drops its view down from the adapter;
 * tapping it again, or close(), folds the panel up. The shown listener hears each opening and
 * closing.
 */
public class DropDownMenu extends LinearLayout {
    /**
     * The colour of a folded tab's text; setTabOpen swaps in COLOR_TAB_OPEN for the tab that is
     * open.
     */
    private static final int COLOR_TAB_TEXT = Color.parseColor("#212121");
    private static final int COLOR_TAB_OPEN = Color.parseColor("#FF5722");

    private final LinearLayout tabBar;
    private final FrameLayout panel;
    /**
     * Keyed by adapter item type, with one child of panel per type.
     */
    private final SparseArray<View> panelViewsByType = new SparseArray<>();
    private ExpandTabAdapter adapter;
    private QuizListener shownListener;
    private boolean dropDownEnabled = true;
    /**
     * -1 means folded; any other value is a tab index in tabBar.
     */
    private int openPosition = -1;

    public DropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tabBar = new LinearLayout(context);
        tabBar.setOrientation(HORIZONTAL);
        tabBar.setBackgroundColor(Color.WHITE);
        // 44dp in pixels for this screen's density, e.g. 132 px at density 3.0.
        int tabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                getResources().getDisplayMetrics());
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, tabHeight));
        panel = new FrameLayout(context);
        panel.setVisibility(GONE);
        // Height 0 with weight 1 gives the panel all the height left below the tab bar.
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Builds one tab per adapter position and one panel view per item type.
     */
    public void setMenuAdapter(ExpandTabAdapter adapter) {
        // Closing first sets openPosition to -1, so no old index points into the rebuilt tabs, and
        // the listener hears onFinish if a panel was open.
        close();
        this.adapter = adapter;
        tabBar.removeAllViews();
        panel.removeAllViews();
        panelViewsByType.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied per iteration so each tab's click reports its own index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setTextColor(COLOR_TAB_TEXT);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(position);
                }
            });
            // Width 0 with weight 1 shares the bar evenly, e.g. three tabs get a third each.
            tabBar.addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

            int type = adapter.getItemType(i);
            // Only the first position of each type calls createView; for types 0, 1, 0 at
            // positions 0 to 2, views come from positions 0 and 1 only.
            if (panelViewsByType.get(type) == null) {
                View view = adapter.createView(i, panel);
                view.setVisibility(GONE);
                panel.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                panelViewsByType.put(type, view);
            }
        }
    }

    public void setDropDownEnable(boolean enable) {
        dropDownEnabled = enable;
    }

    public void setDropDownMenuShownListener(QuizListener listener) {
        shownListener = listener;
    }

    public void setPositionIndicatorText(int position, String text) {
        if (position >= 0 && position < tabBar.getChildCount()) {
            ((TextView) tabBar.getChildAt(position)).setText(text);
        }
    }

    private void onTabClicked(int position) {
        // Only taps are blocked; close() still folds the panel.
        if (!dropDownEnabled) {
            return;
        }
        if (openPosition == position) {
            close();
        } else {
            open(position);
        }
    }

    private void open(int position) {
        // Read before openPosition changes, so switching straight between tabs sends no second
        // onShow.
        boolean wasClosed = openPosition == -1;
        View shown = panelViewsByType.get(adapter.getItemType(position));
        // Hides every other type's view, so only the view for the tapped tab's type shows.
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            child.setVisibility(child == shown ? VISIBLE : GONE);
        }
        // setTabOpen ignores -1, so when nothing was open only the new tab changes colour.
        setTabOpen(openPosition, false);
        setTabOpen(position, true);
        openPosition = position;
        panel.setVisibility(VISIBLE);
        if (wasClosed && shownListener != null) {
            shownListener.onShow();
        }
    }

    /**
     * Does nothing when the panel is already folded up.
     */
    public void close() {
        // This guard keeps a second close from sending onFinish again.
        if (openPosition == -1) {
            return;
        }
        setTabOpen(openPosition, false);
        openPosition = -1;
        panel.setVisibility(GONE);
        if (shownListener != null) {
            shownListener.onFinish();
        }
    }

    private void setTabOpen(int position, boolean open) {
        if (position >= 0 && position < tabBar.getChildCount()) {
            ((TextView) tabBar.getChildAt(position)).setTextColor(open ? COLOR_TAB_OPEN : COLOR_TAB_TEXT);
        }
    }

    /**
     * Drops the owner's listener first, so folding up here calls nothing back on a screen that is
     * going away, then lets go of the adapter and its views.
     */
    public void release(QuizListener owner) {
        // A listener set by some other owner stays, and it still hears onFinish from the close
        // below.
        if (shownListener == owner) {
            shownListener = null;
        }
        close();
        tabBar.removeAllViews();
        panel.removeAllViews();
        panelViewsByType.clear();
        adapter = null;
    }
}
