package com.lanlano.ad.browser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlano.ad.AdActivity;
import com.lanlano.ad.AdData;
import com.lanlano.ad.AdManager;
import com.lanlano.ad.AdView;
import com.lanlano.ad.util.AdTracker;

/**
 * WebView client for an ad. It routes clicks, fires impression tracking on the first finished page
 * and slides the view in. As a Runnable, it deletes the ad's file after a delay.
 */
public class RichMediaWebViewClient extends WebViewClient implements
        Animation.AnimationListener, Runnable {

    private RichMediaBridge mBridge;
    private AdData mAdData;
    private boolean mEnableAnimation;
    public AdView mAdView;

    private WebView mWebView;


    public RichMediaWebViewClient(RichMediaBridge bridge) {
        mBridge = bridge;
        mEnableAnimation = true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean responded = false;
        

        // aprire un nuovo activity in caso di html o custom ad
        if (mAdData != null && (mAdData.AdType.equalsIgnoreCase("RISTO_RICHMEDIA")
        || mAdData.AdType.equalsIgnoreCase("CUSTOM")
        || mAdData.AdType.equalsIgnoreCase("HTML"))) {
            // Rich media, custom and HTML ads open every navigation in AdActivity, with the URL as
            // the "url" extra, instead of loading it in place. The engagement URL fires on each
            // click.
            Intent intent = new Intent(view.getContext(), AdActivity.class);
            intent.putExtra("url", url);
            view.getContext().startActivity(intent);
            AdTracker.fireTrackingURL(mAdData.EngURL);
            responded = true;
        } else if (url.startsWith("http")) {
            // Other ad types, and a page whose ad data is not set yet, hand http and https links to
            // the bridge. Only "banner" ads also fire the engagement URL here.
            mBridge.open(url, true, true, true);
            responded = true;
            if (mAdData != null && mAdData.AdType.equalsIgnoreCase("banner")) {
                AdTracker.fireTrackingURL(mAdData.EngURL);
            }
        } else {
            // Other schemes fall back to the default handling.
            responded = super.shouldOverrideUrlLoading(view, url);
        }

        return responded;
    }

    /**
     * Makes the web view transparent, notifies the bridge, fires the impression
     * tracking once and starts the slide animation if enabled.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Kept for animate() and onAnimationEnd, which run after this call returns.
        mWebView = view;

        // quella linea sotto rende il web view trasparente
        view.setBackgroundColor(Color.TRANSPARENT);

        // notifica banner al bridge
        // serve per lo scripting
        mBridge.fireReadyEvent();

        // se questa visualizzazione è la prima volta
        // fare partire il conteggio di impression
        if (mAdData != null && !mAdData.HasFireImpression) {
            // Set before any tracking is sent, so a later page load with the same data counts no
            // second impression.
            mAdData.HasFireImpression = true;

            // notifica prima visualizzazione
            Handler handler = new Handler(AdManager.getInstance(null));
            Message msg = new Message();
            // The loaded message goes to the AdManager handler, with the AdView as payload.
            msg.what = AdManager.MESSAGE_BROADCAST_AD_LOADED;
            msg.obj = mAdView;
            handler.sendMessage(msg);

            // inviare tracking
            AdTracker.fireTrackingURL(mAdData.ImpURL);

            // inviare beacon
            if (mAdData.Beacons != null) {
                for (int i = 0; i < mAdData.Beacons.length(); i++) {
                    // Non-string or missing entries become "", which AdTracker drops without a
                    // request.
                    AdTracker.fireTrackingURL(mAdData.Beacons.optString(i, ""));
                }
            }

            // avviare thread di cancellazione del file dopo 30 secondi
            if (mAdData.mFile != null) {
                (new Thread(this)).start();
            }
        }

        // animare se necessario
        if (mEnableAnimation) {
            animate();
        }
    }

    public void setData(AdData adData) {
        mAdData = adData;
    }


    /**
     * Settings to allow the code to enable / disable the slide down animation if the value is set to true
     *
     * @param isEnable true if animation is to be enabled, else false.
     */
    public void setEnableAnimation(boolean isEnable) {
        mEnableAnimation = isEnable;
    }

    public boolean getEnableAnimation() {
        return mEnableAnimation;
    }

    /**
     * Slide down animation to slide out the banner from top.
     * This is ENABLED by default.
     */
    private void animate() {
        // Y moves from -1.0, one full own height above, down to 0, so the view slides into place
        // over 1000 ms.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
                0.0f);
        slide.setDuration(1000);
        slide.setAnimationListener(this);
        mWebView.startAnimation(slide);
    }


    /**
     * After the slide out animation is ended, this method get invoked.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // notifica animazione finita
        mWebView.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Deletion thread started from onPageFinished. An interrupted sleep still goes on to the
     * delete.
     */
    @Override
    public void run() {
        try {
            // 30 secondi
            Thread.sleep(30000);
        } catch (Exception e) {
        }
        try {
            // Files of CUSTOM and RISTO_RICHMEDIA ads are kept. Every other type has its file
            // deleted after 30 s.
            if (!mAdData.AdType.equalsIgnoreCase("CUSTOM") && !mAdData.AdType.equalsIgnoreCase("RISTO_RICHMEDIA")) {
                mAdData.mFile.delete();
            }
        } catch (Exception e) {
        }
    }

}
