package com.bradedex.player.tool;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Animates a view's bottom margin between 0 (shown) and minus its height (tucked away). The view
 * stays VISIBLE while moving and is only set GONE at the end.
 */
public class FoldAnimation extends Animation {
	public enum FoldState {
		EXPANDED,
		COLLAPSED
	}
	
	private View view;
	private LinearLayout.LayoutParams layoutParams;
	private int startMargin, endMargin;
	private boolean hideOnEnd = false;
	private boolean finished = false;

	// expand OR collapse: collapses when the bottom margin is 0, otherwise expands back to 0
	public FoldAnimation(View view, int duration) {
		this.setDuration(duration);
		this.view = view;
		this.layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
		
		// a view that starts out visible and collapses is hidden once the animation ends
		boolean isVisible = (this.view.getVisibility() == View.VISIBLE);
		// In this constructor the visibility at construction and the direction chosen below
		// together decide hideOnEnd.
		hideOnEnd = isVisible && this.layoutParams.bottomMargin == 0;
		startMargin = this.layoutParams.bottomMargin;

		if (startMargin == 0) {
			// getHeight() is 0 before the first layout pass, which gives no movement.
			endMargin = 0 - view.getHeight();
		} else {
			endMargin = 0;
		}
		
		this.view.setVisibility(View.VISIBLE);
	}
	
	// animates towards the given state
	public FoldAnimation(View view, FoldState stateTo, int height, int duration) {
		this.setDuration(duration);
		this.view = view;
		this.layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
		if(stateTo==FoldState.COLLAPSED) {
			startMargin = 0;
			endMargin = -height;
			hideOnEnd = true;
		} else if(stateTo==FoldState.EXPANDED) {
			startMargin = -height;
			endMargin = 0;
			hideOnEnd = false;
			// The margin is set now so the first frame doesn't draw the view at full size.
			this.layoutParams.bottomMargin = -height;
		}
		
		this.view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		
		// Each frame truncates toward the target. For example, 0 to -200 at time 0.5 gives -100.
		// The last frame snaps to endMargin exactly. finished makes the hide run once, even when
		// time 1.0 is applied again.
		if(interpolatedTime < 1.0f) {
			layoutParams.bottomMargin = startMargin + (int)((endMargin - startMargin) * interpolatedTime);
			view.requestLayout();
		} else if(!finished) {
			layoutParams.bottomMargin = endMargin;
			view.requestLayout();
			
			if (hideOnEnd)
				view.setVisibility(View.GONE);

			finished = true;
		}
	}
}
