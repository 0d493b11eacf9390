// Stand-in for the Google Cast SDK's com.google.android.gms.cast.framework.CastOptions
// (the served Cast framework needs Google Play services and AndroidX, which can't run here). Only the members
// CastOptionsProvider uses.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

    public static class Builder {

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            return this;
        }

        public CastOptions build() {
            return new CastOptions();
        }
    }
}
