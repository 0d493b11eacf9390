// Stand-in for the Google Cast SDK's
// com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity (the served Cast
// framework needs Google Play services and AndroidX, which can't run here): a plain
// AppCompatActivity with no controls of its own.
package com.google.android.gms.cast.framework.media.widget;

import android.support.v7.app.AppCompatActivity;

public class ExpandedControllerActivity extends AppCompatActivity {
}
