/*
 * Wraps WebSettings.getDefaultUserAgent, which needs API level 17 (JELLY_BEAN_MR1), in a separate
 * package-private class.
 */
package com.lanlano.ad.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class NewApiWrapper {
    static String getDefaultUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
