// Stand-in for the interstitial ad helper: ad services are not rebuilt, so it requests and shows
// no ad.
package com.dravario.motarjim.utils;

import android.app.Activity;

public class AdInterstitial {

    public AdInterstitial(Activity activity) {
    }

    public void request(String adUnitId) {
    }

    public void setOnLoad(boolean showOnLoad) {
    }

    public void show() {
    }
}
