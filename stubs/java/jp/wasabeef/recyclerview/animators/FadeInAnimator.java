/*
 * Stand-in for FadeInAnimator of recyclerview-animators 3.x (jp.wasabeef), whose 3.x API no Maven
 * registry serves. Added items fade in and removed items fade out in place.
 */
package jp.wasabeef.recyclerview.animators;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

public class FadeInAnimator extends BaseItemAnimator {

    @Override
    void prepareAdd(View view) {
        view.setAlpha(0f);
    }

    @Override
    ViewPropertyAnimatorCompat animateIn(View view) {
        return ViewCompat.animate(view).alpha(1f);
    }

    @Override
    ViewPropertyAnimatorCompat animateOut(View view) {
        return ViewCompat.animate(view).alpha(0f);
    }
}
