/*
 * Computes the pixel footprint of an ActionButton from its size plus padding for the shadow on
 * each axis and for the stroke on both sides. The overall width and height methods add getSize(),
 * the padding for that axis's shadow and the stroke padding, and every method returns 0 for a null
 * button.
 */
package com.bradedex.player.tool;

import com.software.shell.fab.ActionButton;

public class ActionButtonMetrics {
    /**
     * Shadow padding covers both sides. For example, radius 4 with isShadowResponsiveEffectEnabled()
     * true gives 7, and offset 2 gives (7+2)*2 = 18. It is 0 when hasShadow() is false.
     */
    public static int getShadowPaddingY(final ActionButton actionButton) {
        if (actionButton == null) {
            return 0;
        }
        
        float shadowRaius = 0;
        if(actionButton.isShadowResponsiveEffectEnabled()) {
            shadowRaius = actionButton.getShadowRadius() * 1.75f;
        }
        else {
            shadowRaius = actionButton.getShadowRadius();
        }
        
        float shadowHalfSize = 0;
        if(actionButton.hasShadow()) {
            shadowHalfSize = (shadowRaius + Math.abs(actionButton.getShadowYOffset())) * 2;
        }

        return (int) shadowHalfSize;
    }
    
    /**
     * Same formula as the vertical padding but with the horizontal shadow offset; Math.abs makes a
     * negative offset widen the padding like a positive one, e.g. radius 4 without the responsive
     * effect and offset -3 gives (4+3)*2 = 14.
     */
    public static int getShadowPaddingX(final ActionButton actionButton) {
        if (actionButton == null) {
            return 0;
        }
        
        float shadowRaius = 0;
        if(actionButton.isShadowResponsiveEffectEnabled()) {
            shadowRaius = actionButton.getShadowRadius() * 1.75f;
        }
        else {
            shadowRaius = actionButton.getShadowRadius();
        }
        
        float shadowHalfSize = 0;
        if(actionButton.hasShadow()) {
            shadowHalfSize = (shadowRaius + Math.abs(actionButton.getShadowXOffset())) * 2;
        }
        
        return (int) shadowHalfSize;
    }
    
    /**
     * The stroke counts on both sides, so a stroke width of 1.5 gives 3.0, truncated to 3.
     */
    public static int getStrokePadding(final ActionButton actionButton) {
        if (actionButton == null) {
            return 0;
        }
        
        return (int) (actionButton.getStrokeWidth() * 2);
    }
    
    public static int getOverallHeight(final ActionButton actionButton) {
        if (actionButton == null) {
            return 0;
        }
        
        // Each padding is already truncated to int before the sum, so their fractions are lost
        // separately; size 56 with shadow padding 18 and stroke padding 2 gives 76.
        return (int) (actionButton.getSize() + getShadowPaddingY(actionButton) + getStrokePadding(actionButton));
    }
    
    public static int getOverallWidth(final ActionButton actionButton) {
        if (actionButton == null) {
            return 0;
        }
        
        return (int) (actionButton.getSize() + getShadowPaddingX(actionButton) + getStrokePadding(actionButton));
    }
}
