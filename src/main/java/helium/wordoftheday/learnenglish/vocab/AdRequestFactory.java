package helium.wordoftheday.learnenglish.vocab;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Builds ad requests that honour the ads-consent setting: without consent to preference-based
 * ads, the request asks for non-personalised ads.
 */
public class AdRequestFactory {
    public AdRequest create(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!new AppPreferences(context).getIsPreferenceBasedAdsEnabled()) {
            Bundle extras = new Bundle();
            // npa=1 is the AdMob extra that asks for non-personalised ads; it must go in the
            // AdMobAdapter extras bundle.
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
