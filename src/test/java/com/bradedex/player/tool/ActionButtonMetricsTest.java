/*
 * Checks how ActionButtonMetrics sizes the room around one ActionButton as its shadow changes: the
 * responsive touch effect on, then off, then the shadow removed.
 */
package com.bradedex.player.tool;

import static org.junit.Assert.assertEquals;

import com.software.shell.fab.ActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The room a floating action button needs around it for its shadow, used to place it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionButtonMetricsTest {

    @Test
    public void theShadowWidensWhenItRespondsToTouchAndVanishesWithoutOne() {
        ActionButton button = new ActionButton(RuntimeEnvironment.getApplication());
        button.setShadowRadius(4f);
        button.setShadowXOffset(1f);
        // The expected paddings below hold only for exactly these radius and offset values,
        // negative Y offset included; change any of them and the expected numbers change too.
        button.setShadowYOffset(-2f);
        button.setShadowResponsiveEffectEnabled(true);
        assertEquals(18, ActionButtonMetrics.getShadowPaddingY(button));
        // The X padding is checked only after the effect is off, so 10 is the width without the
        // touch widening.
        button.setShadowResponsiveEffectEnabled(false);
        assertEquals(10, ActionButtonMetrics.getShadowPaddingX(button));
        // Once the shadow is removed, no room is left, whatever radius and offsets were set.
        button.removeShadow();
        assertEquals(0, ActionButtonMetrics.getShadowPaddingY(button));
    }
}
