// Stand-in for the Google Cast SDK's com.google.android.gms.cast.framework.media.CastMediaOptions
// (the served Cast framework needs Google Play services and AndroidX, which can't run here). Only the members
// CastOptionsProvider uses.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    public static class Builder {

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions();
        }
    }
}
