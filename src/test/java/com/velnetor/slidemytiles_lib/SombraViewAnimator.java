package com.velnetor.slidemytiles_lib;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: Robolectric's own ViewAnimator shadow flips children without their animations, and
 * the game waits for the end of those. This shadow leaves ViewAnimator's real code in place, as on
 * a device.
 */
@Implements(ViewAnimator.class)
public class SombraViewAnimator extends ShadowViewGroup {
}
