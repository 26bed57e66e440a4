/*
 * Kinds of ad the SDK can request or display.
 */
package com.lanlano.ad;

public enum AdType {
    TYPE_BANNER,
    TYPE_BANNER_NEW,
    TYPE_INTERSTITIAL,
    TYPE_CUSTOM,
    TYPE_FLOATING,
    TYPE_HTML,
}
