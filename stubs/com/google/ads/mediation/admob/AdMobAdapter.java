/* Stand-in for Google Mobile Ads' AdMob adapter, the key of its request extras (see AdRequest). */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
