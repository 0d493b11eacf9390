// Stand-in for the Google Cast SDK's com.google.android.gms.cast.framework.media.NotificationOptions
// (the served Cast framework needs Google Play services and AndroidX, which can't run here). Only the
// members CastOptionsProvider uses; the stand-in shows no notification.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {

    public static class Builder {

        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions();
        }
    }
}
