// Stand-in for the banner ad helper: ad services are not rebuilt, so it shows no banner.
package com.dravario.motarjim.utils;

import android.app.Activity;

public class MoneyMaker {

    public static void showBanner(Activity activity) {
    }
}
