/*
 * Builds the about page entirely in onCreate. It makes the window fullscreen and title-less,
 * inflates the layout and loads a remote logo through the shared Volley image loader. It shows the
 * installed version name and turns the link spans of the about text into CustomClickableSpan
 * instances. Three rows open the store listing or BrowserScreen with a title and URL extra, and
 * the menu icon calls sm.toggle(true). Every listener is bound once, after setContentView, so each
 * looked-up view must exist in R.layout.about_screen. Back press closes the screen with no
 * animation.
 */
package com.lanlano.picstory.module.about;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.CustomClickableSpan;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.module.browser.BrowserScreen;
import com.lanlano.picstory.module.common.BetterPanelFragment;

import de.keyboardsurfer.android.widget.crouton.Style;

public class AboutScreen extends BetterPanelFragment {

    /**
     * Tag prefix passed to MLog so log lines from this screen can be told apart.
     */
    private static final String className = "[PicStory] " + AboutScreen.class
            .getName();

    private AllTextView mAboutDetails;

    private LinearLayout lay_rate_picstory;
    private LinearLayout lay_like_our_fbp;
    private LinearLayout lay_term_and_conditions;
    private AllTextView txtview_version;
    /**
     * Holds this activity for the store-row listener, which hands it to Tools as the context; it
     * is set in onCreate before any listener can fire.
     */
    private AboutScreen mAboutScreen;
    private ImageView ivMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or Android throws, which is
        // why both feature calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.about_screen);

        NetworkImageView iv = (NetworkImageView) findViewById(R.id.imgscreenlogo);
        iv.setResize(true);
        // The setImageUrl overload with a priority queues the logo fetch at HIGH through
        // getImageLoaderEx, not the plain loader used by the comment rows.
        iv.setImageUrl(
                "http://media.example/assets/drawable/xxhdpi/picstory_logo.png",
                VolleyImageCacheManager.getInstance().getImageLoaderEx(), Request.Priority.HIGH);
        ivMenu = (ImageView) findViewById(R.id.ivMenu);
        PackageInfo pInfo = null;
        this.mAboutScreen = this;
        try {
            // Reads this app's own package info with no flags; only versionName is used below.
            pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mAboutDetails = (AllTextView) findViewById(R.id.about_details);
        String version = pInfo.versionName;
        txtview_version = (AllTextView) findViewById(R.id.txtversion);
        // The label is the version string resource, a colon and a space, then the version name.
        txtview_version.setText(getResources()
                .getString(R.string.version) + ": " + version);

        lay_rate_picstory = (LinearLayout) findViewById(R.id.lay_rate_picstory);
        lay_like_our_fbp = (LinearLayout) findViewById(R.id.lay_like_our_fbp);
        lay_term_and_conditions = (LinearLayout) findViewById(R.id.lay_term_and_conditions);
        // Replace the plain URL spans of the about text with clickable spans
        mAboutDetails.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence charSequence = mAboutDetails.getText();
        // The text is copied into a SpannableStringBuilder so its spans can be swapped; the edited
        // copy is set back on the view at the end.
        SpannableStringBuilder sp = new SpannableStringBuilder(charSequence);
        // getSpans returns a snapshot array, so removing spans inside the loop does not disturb
        // iteration; with no URL spans the loop is skipped and the text is set back unchanged.
        URLSpan[] spans = sp.getSpans(0, charSequence.length(), URLSpan.class);
        for (URLSpan urlSpan : spans) {

            CustomClickableSpan mySpan = new CustomClickableSpan(AboutScreen.this, urlSpan.getURL());
            // Start and end are read before removeSpan, because a removed span no longer has a
            // position; EXCLUSIVE_INCLUSIVE lets text inserted at a link's end join that link.
            sp.setSpan(mySpan, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            sp.removeSpan(urlSpan);
        }
        mAboutDetails.setText(sp);

        lay_rate_picstory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // getPackageInfo throws NameNotFoundException when the store app is not
                    // installed; the catch then shows the same marketnotavailable crouton as the
                    // non-callable branch.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(
                            "com.android.vending", 0);
                    MLog.i(className, "Vending ver = " + pInfo.versionName);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanlano.picstory"));
                    // When Tools.isCallable rejects the market intent, the intent is not started
                    // and an alert crouton is shown instead.
                    if (Tools.isCallable(marketIntent, mAboutScreen)) {
                        MLog.i(className, "ok");
                        startActivity(marketIntent);
                    } else {
                        MLog.i(className, "ga callable");
                        Tools.showCrouton(mAboutScreen, "" + getResources().getString(R.string.marketnotavailable), Style.ALERT);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    MLog.i(className, "Error " + e);
                    e.printStackTrace();
                    Tools.showCrouton(mAboutScreen, ""
                            + getResources().getString(R.string.marketnotavailable), Style.ALERT);
                }

            }
        });
        lay_like_our_fbp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both link rows open the in-app BrowserScreen, passing the heading under "title"
                // and the address under "url".
                Intent intent = new Intent(AboutScreen.this, BrowserScreen.class);
                intent.putExtra("title", "Example Studio");
                intent.putExtra("url", "http://touch.facebook.com/ExampleStudio");
                startActivity(intent);
            }
        });
        lay_term_and_conditions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutScreen.this, BrowserScreen.class);
                intent.putExtra("title", getResources().getString(R.string.header_tnc));
                intent.putExtra("url", "http://media.example/toc.html");
                startActivity(intent);
            }
        });

        ivMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sm.toggle(true);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition has to follow finish to replace the closing animation; zero
        // for both resources means none is played.
        finish();
        overridePendingTransition(0, 0);
    }


}
