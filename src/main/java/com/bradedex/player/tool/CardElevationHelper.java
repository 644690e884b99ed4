/*
 * Wraps a CardView so its card elevation can be read and set, calling requestLayout on the view
 * after each change.
 */
package com.bradedex.player.tool;

import androidx.cardview.widget.CardView;

public class CardElevationHelper {
    private CardView cardView;

    public CardElevationHelper(CardView cardView) {
        this.cardView = cardView;
    }

    public float getCardElevation() {
        return cardView.getCardElevation();
    }

    public void setCardElevation(float elevation) {
        cardView.setCardElevation(elevation);
        cardView.requestLayout();
    }
}
