package com.lanlano.ad.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.webkit.WebSettings;

/**
 * Holds the API 17 call on its own; callers must run on API 17 or later.
 */
@TargetApi(17)
class NewApiWrapper {
    static String getDefaultUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
