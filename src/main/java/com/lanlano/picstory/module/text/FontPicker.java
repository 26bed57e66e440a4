/*
 * A popup window holding a grid of bundled font choices. The grid is backed by FontListAdapter
 * over a fixed list. A tap reads the chosen font's file from PicStory/fonts on external storage,
 * hands the resulting Typeface to the registered listener and then closes the popup. The context
 * passed in must be an Activity, since it is cast to one both for inflation and for the decor view
 * that show anchors to.
 */
package com.lanlano.picstory.module.text;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.MLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontPicker extends PopupWindow {
	
	private final String TAG = this.getClass().getSimpleName();
	private Context mContext;
	
	private GridView mGridFont;
	private FontListAdapter mFontAdapter;
	
	private OnFontSelectedListener fontSelectedListener = null;
	
	/**
	 * Receives the typeface of the tapped font. It is not called when the file is absent, storage
	 * is not mounted or the typeface comes back null.
	 */
	public interface OnFontSelectedListener {
		public void onFontSelected(Typeface typeFace);	
	}
	
	public FontPicker(Context context, Bundle extras) {
		super(context);
		mContext = context;
		
		int h;
		View v = ((Activity) mContext).getLayoutInflater().inflate(R.layout.font_picker, null);
		
		mGridFont = (GridView) v.findViewById(R.id.gvFont);
		mFontAdapter = new FontListAdapter((Activity) mContext, setFonts());
		
		mGridFont.setAdapter(mFontAdapter);
		mGridFont.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MLog.i(TAG, "font position " + position);
				
				// The popup is dismissed after every tap, even with no listener or no file, so
				// tapping a font that is still downloading just closes the picker.
				if (fontSelectedListener != null) {
					FontObject fo = mFontAdapter.getItem(position);
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						File file = new File(Environment.getExternalStorageDirectory(),
								"PicStory/fonts/" + fo.getFile());
						
						if (file.exists()) {
							Typeface typeFace = Typeface.createFromFile(file);
							if (typeFace != null) 
								fontSelectedListener.onFontSelected(typeFace);
							else
								MLog.e(TAG, "typeFace is null");
							
						}
					}
				} else {
					MLog.e(TAG, "Listener is null");
				}
				
				dismiss();
			}			
		});
		
		// The popup spans the full width, and its height reuses the color selection dimension.
		setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		
		h = context.getResources().getDimensionPixelSize(R.dimen.color_selection_height);		
		setHeight(h);
		setContentView(v);
		setFocusable(true);
		setOutsideTouchable(false);
	}
	
	/**
	 * Builds the fixed catalogue in grid order. Each entry pairs a display name with the file name
	 * that is looked up under PicStory/fonts and passed to Tools.getFont when the file is missing.
	 */
	private List<FontObject> setFonts() {
		List<FontObject> list = new ArrayList<FontObject>();
		FontObject fo;
		
		fo = new FontObject("Capture It", "capture_it.ttf");
		list.add(fo);
		
		fo = new FontObject("Capture It Reverse", "capture_it_reverse.ttf");
		list.add(fo);
		
		fo = new FontObject("Carrington", "carrington.ttf");
		list.add(fo);
		
		fo = new FontObject("Caviar Dreams", "caviardreams.ttf");
		list.add(fo);
		
		fo = new FontObject("Deftone", "deftone.ttf");
		list.add(fo);

		fo = new FontObject("Diner-Fatt", "diner-fatt.ttf");
		list.add(fo);
		
		fo = new FontObject("DJ Gross", "djgross.ttf");
		list.add(fo);
		
		fo = new FontObject("Fancy Pants", "fancypants.ttf");
		list.add(fo);
		
		fo = new FontObject("Francois One", "francoisone.ttf");
		list.add(fo);
		
		fo = new FontObject("Gladifilthefte", "gladifilthefte.ttf");
		list.add(fo);

		fo = new FontObject("Good Dog", "gooddog.ttf");
		list.add(fo);
		
		fo = new FontObject("Great Vibes Regular", "greatvibes-regular.ttf");
		list.add(fo);	

		fo = new FontObject("Hominis", "hominis.ttf");
		list.add(fo);
		
		fo = new FontObject("Idolwild", "idolwild.ttf");
		list.add(fo);
		
		fo = new FontObject("Impact Label", "impact_Label.ttf");
		list.add(fo);
		
		fo = new FontObject("Komika Kaps", "komikatitle-kaps.ttf");
		list.add(fo);
		
		fo = new FontObject("Lobster", "lobster.ttf");
		list.add(fo);
		
		fo = new FontObject("Matchbook", "matchbook.otf");
		list.add(fo);
		
		fo = new FontObject("Pacifico", "pacifico.ttf");
		list.add(fo);
		
		fo = new FontObject("Silkscreen Bold", "slkscrb.ttf");
		list.add(fo);
		
		fo = new FontObject("Softsugar Fade", "softsugar_fade.ttf");
		list.add(fo);
		
		fo = new FontObject("Titillium-Black", "titilliumweb-black.ttf");
		list.add(fo);
		
		fo = new FontObject("Titillium-Light", "titilliumweb-light.ttf");
		list.add(fo);
				
		return list;
		
	}
	
	/**
	 * Showing is posted to the decor view's message queue rather than done inline. The popup is
	 * then centred on the activity window with no offset.
	 */
	public void show() {
        ((Activity) mContext).getWindow().getDecorView().post(new Runnable() {

            @Override
            public void run() {
                showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);

            }
        });
    }
		
	/**
	 * Replaces any earlier listener. With null, taps only log an error and dismiss.
	 */
	public void setOnFontSelectedListener(OnFontSelectedListener l) {
		fontSelectedListener = l;
	}

}
