package com.norvetro.player.cast;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The expanded controller screen that CastOptionsProvider names for the cast notification and
 * the mini controller.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
