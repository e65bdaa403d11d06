package com.cyneno.shortrent;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up, not app code: Robolectric's own ShadowViewAnimator flips children without their in
 * and out animations (and keeps its own index past removeAllViews), so an animation's end never
 * comes. This shadow leaves ViewAnimator / ViewFlipper to Android's code; Robolectric still runs
 * the view animations on its clock. BaseCalendar rebuilds its month grids when the slide ends.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
