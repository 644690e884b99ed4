package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class FixedViewPager extends ViewPager {
    public FixedViewPager(Context context) {
        super(context);
    }
    
    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * ViewPager 生命周期一般为：dispatchTouchEvent →onInterceptTouchEvent（）→onTouchEvent()，当dispatchTouchEvent返回false是，下面两个方法都不走，
     * Viewpager对滑动冲突事件的处理就是在onInterceptTouchEvent中进行的，故要解决冲突事件，其实现方法需在onInterceptTouchEvent中进行。
     * 父类状态判断成立时不拦截事件。
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While isFakeDragging() is true, returning false means the pager never takes the gesture,
        // so children receive it and no swipe starts.
        if (isFakeDragging()) {
            return false;
        }
        // Otherwise the normal ViewPager swipe handling applies.
        return super.onInterceptTouchEvent(ev);
    }
}
