/* Stand-in for Google Mobile Ads' load error (see AdRequest). */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
