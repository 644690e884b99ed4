/*
 * Stand-in for SlideInDownAnimator of recyclerview-animators 3.x (jp.wasabeef), whose 3.x API no Maven
 * registry serves. Added items drop in from one item height above and fade in; removed items rise
 * and fade out.
 */
package jp.wasabeef.recyclerview.animators;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

public class SlideInDownAnimator extends BaseItemAnimator {

    @Override
    void prepareAdd(View view) {
        view.setTranslationY(-view.getHeight());
        view.setAlpha(0f);
    }

    @Override
    ViewPropertyAnimatorCompat animateIn(View view) {
        return ViewCompat.animate(view).translationY(0f).alpha(1f);
    }

    @Override
    ViewPropertyAnimatorCompat animateOut(View view) {
        return ViewCompat.animate(view).translationY(-view.getHeight()).alpha(0f);
    }
}
