package com.bradedex.zzplay.ui.animation;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Animates the talk room's chat list: a new bubble fades in while the bubbles above it move up.
 */
public class ChatItemAnimator extends DefaultItemAnimator {
    private static final long BUBBLE_DURATION_MS = 250;

    public ChatItemAnimator() {
        // The fade takes as long as the move, so the new bubble and the list arrive together.
        setAddDuration(BUBBLE_DURATION_MS);
        setMoveDuration(BUBBLE_DURATION_MS);
    }
}
