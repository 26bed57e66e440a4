/*
 * Screen where the user types a keyword and sees the matching users, loaded by SearchArrayAdapter.
 * The search button and the keyboard's Done or Search action both check the trimmed keyword first.
 * An empty keyword, or one shorter than two characters, only shows an alert crouton. A valid
 * keyword records a Countly event, calls adapter.search and hides the keyboard. The listener built
 * by createListener shows or hides an animated progress image and sets the empty-list text as the
 * adapter reports start, error and completion.
 */
package com.lanlano.picstory.module.search;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.common.view.ClearEditText;
import com.lanlano.picstory.module.common.BetterPanelFragment;

import de.keyboardsurfer.android.widget.crouton.Style;

import ly.count.android.api.Countly;

public class SearchScreen extends BetterPanelFragment {

	private ListView listView;
	private SearchArrayAdapter adapter;

	private ImageView pb;
	private AnimationDrawable progressAnimation;
	private AsyncTaskEventListener asyncListener;
	private Context context;
	private ClearEditText edittxt_search;
	private ImageView iv_search_btn;
	private SearchScreen mSearchScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the views created
		// afterwards.
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.search_screen);

		ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setOnClickListener(new View.OnClickListener() {

		      @Override
		      public void onClick(View v) {
		        sm.toggle(true);
		      }
		    });

		AllTextView emptyText = (AllTextView) findViewById(R.id.emptylist);
		listView = (ListView) findViewById(R.id.listView);
		// The empty view stays blank until a search completes, so no "no result" text appears
		// before the first search.
		listView.setEmptyView(emptyText);
		((TextView) listView.getEmptyView()).setText(R.string.blank);

		pb = (ImageView) findViewById(R.id.progressbar);

		// Kept so the anonymous listeners can pass the screen to Tools.showCrouton, since this
		// inside them means the listener.
		mSearchScreen = this;

		// The progress image's background must be an AnimationDrawable, or this cast fails.
		progressAnimation = (AnimationDrawable) pb.getBackground();

		edittxt_search = (ClearEditText) findViewById(R.id.edittxt_search);

		context = this;
		iv_search_btn = (ImageView) findViewById(R.id.iv_search_btn);

		// The listener is built before the adapter so it can be passed to the adapter's
		// constructor.
		asyncListener = createListener();
		adapter = new SearchArrayAdapter(context, asyncListener);
		listView.setAdapter(adapter);

		iv_search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: "  a " trims to "a", whose length of 1 is below 2, so the
				// search_2_minimum alert is shown; "ab" passes.
				String searchKeyword = edittxt_search.getEditText().getText()
						.toString().trim();
				if (searchKeyword.equals("")) {

					edittxt_search.setFocusable(true);

					Tools.showCrouton(mSearchScreen, getResources().getString(
							R.string.search_empty), Style.ALERT);

				} else if (searchKeyword.length() < 2) {
					edittxt_search.setFocusable(true);

					Tools.showCrouton(mSearchScreen, getResources().getString(
							R.string.search_2_minimum), Style.ALERT);

				} else {
					// After the event is recorded, the empty-list text is reset to blank so an
					// earlier no-result message is not shown while the new request loads.
					Countly.sharedInstance().recordEvent(
							"Perform Search", 1);

					((TextView) listView.getEmptyView())
							.setText(R.string.blank);
					adapter.search(searchKeyword);
					
					Tools.hideKeyboard(edittxt_search, context);

				}

			}
		});

		edittxt_search.getEditText().setOnEditorActionListener(
				new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Invalid input returns true to consume the action. A valid search and any
						// other action fall through to return false, which leaves the default
						// handling in place.
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_SEARCH) {
							// call api
							String searchKeyword = edittxt_search.getEditText()
									.getText().toString().trim();
							if (searchKeyword.equals("")) {

								edittxt_search.setFocusable(true);

								Tools.showCrouton(mSearchScreen, getResources()
										.getString(R.string.search_empty),
										Style.ALERT);

								return true;
							} else if (searchKeyword.length() < 2) {
								edittxt_search.setFocusable(true);

								Tools.showCrouton(
										mSearchScreen,
										getResources().getString(
												R.string.search_2_minimum),
										Style.ALERT);
								return true;

							} else {
								
								Countly.sharedInstance().recordEvent(
										"Perform Search", 1);
								adapter.search(searchKeyword);
								
								Tools.hideKeyboard(edittxt_search, context);

							}
						}

						return false;
					}
				});
		
		// This runs last because search() fills the field and clicks the button, which needs the
		// field, the button and the adapter to be set up.
		if (getIntent().hasExtra("keyword")) {
			search(getIntent().getStringExtra("keyword"));
		}

	}


	@Override
	 public void onBackPressed() {
		// The zero transition ids turn off the exit animation.
		finish();
		  overridePendingTransition(0, 0);
		
	 }

	private AsyncTaskEventListener createListener() {
		return new AsyncTaskEventListener() {

			@Override
			public void onStart() {
				pb.setVisibility(View.VISIBLE);
				progressAnimation.start();
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(String message) {
				// On error the progress image is hidden and the empty-list text is left as it was.
				pb.setVisibility(View.GONE);
				progressAnimation.stop();
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onComplete() {
				pb.setVisibility(View.GONE);
				progressAnimation.stop();
				((TextView) listView.getEmptyView())
						.setText(R.string.no_search_result);
				adapter.notifyDataSetChanged();
			}

		};
	}

	public void search(String keyword){
		// Clicking the button sends the keyword through the same checks, so a one-character
		// keyword only shows the alert.
		edittxt_search.setText(keyword);
		iv_search_btn.performClick();
	}
	

}
