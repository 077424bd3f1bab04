// Stand-in for the external ad helper: ad services are not rebuilt, so it fetches and shows no ad.
package com.dravario.motarjim.utils;

import android.content.Context;

public class ExternalAdJSON {

    public ExternalAdJSON(Context context) {
    }
}
