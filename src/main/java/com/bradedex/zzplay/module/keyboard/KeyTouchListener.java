package com.bradedex.zzplay.module.keyboard;

/**
 * KeyboardButton calls onKeyPress on touch down, which comes before onKeyClick or onKeyLongPress
 * for the same gesture.
 */
public interface KeyTouchListener {
    /**
     * 按键点击事件监听
     *
     * @param letter 按键所代表的字母
     * @param type   监听类型
     */
    void onKeyClick(String letter, String type);

    /**
     * 按键松开事件监听
     *
     * @param letter 按键所代表的字母
     */
    void onKeyRelease(String letter);

    /**
     * 按键按下事件监听
     *
     * @param letter 按键所代表的字母
     * @param X      按钮坐标x轴
     * @param Y      按钮坐标y轴
     */
    void onKeyPress(String letter, int X, int Y);

    /**
     * 按键按下长时间事件监听
     *
     * @param type 监听类型
     */
    void onKeyLongPress(String type);
}
