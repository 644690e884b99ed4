package com.bradedex.zzplay.module.expandtabview.filter.state;

/**
 * The filter choice last made in the drop-down, shared between FilterTabAdapter, which writes it,
 * and the screen, which shows displayTitle on the tab at indicatorPosition.
 */
public class FilterState {
    private static FilterState instance;

    public String leftTitle = "";
    public String rightTitle = "";
    public String displayTitle = "";
    /** 1 when the chosen left row has no right-hand options, else 0. */
    public int selectMode = 0;
    public int indicatorPosition = 0;

    public static FilterState getInstance() {
        if (instance == null) {
            instance = new FilterState();
        }
        return instance;
    }

    public void reset() {
        leftTitle = "";
        rightTitle = "";
        displayTitle = "";
        selectMode = 0;
        indicatorPosition = 0;
    }
}
