/*
 * Stand-in for Google Mobile Ads, whose served versions lack the interstitial API used here. It
 * loads no ad: every interstitial load fails with "no fill", so each screen goes on without one.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        /**
         * The extras are dropped; Google's builder keeps them.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
