/*
 * Callbacks for the stages of an ad load: loading, loaded, none, failure, custom view.
 */
package com.lanlano.ad;

public interface AdListener {
    public void onAdLoading();

    public void onAdLoaded();
    
    public void onNoAd();
    
    public void onAdFailed(String reason);
    
    public void onCustomAdLoaded(AdView view);
}
