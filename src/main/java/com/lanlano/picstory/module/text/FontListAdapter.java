/*
 * Shows each font choice as a grid row whose label is drawn in that font. getView looks for the
 * font file under PicStory/fonts on external storage. When the file is there, the typeface is
 * applied at once. Otherwise a FontTask shows the row's progress bar, fetches the file in the
 * background through Tools.getFont and applies the typeface when it arrives. Any failure while
 * building a row yields a plain inflated row instead of an exception.
 */
package com.lanlano.picstory.module.text;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;

import java.io.File;
import java.util.List;

public class FontListAdapter extends ArrayAdapter<FontObject> {
	
	private final String TAG = this.getClass().getSimpleName();
	private Activity mActivity;
	/**
	 * Static, so every adapter instance shares it, and each new constructor call replaces it with
	 * the latest activity's inflater.
	 */
	private static LayoutInflater mInflater = null;
		
	public FontListAdapter(Activity activity, List<FontObject> list) {
		super(activity, 0, list);
		
		mActivity = activity;
		mInflater = mActivity.getLayoutInflater();
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
				
		try {			
			// Positions past the end get an empty row rather than a call to getItem.
			if (position >= getCount())
				v = mInflater.inflate(R.layout.font_picker_row, null);
			else {			
				// Get the current font object
				FontObject fo = null;
				
				try {
					fo = getItem(position);
				} catch (Exception e) {	
					e.printStackTrace();
					v = mInflater.inflate(R.layout.font_picker_row, null);			
					return v;
				}
				
				
		        v = mInflater.inflate(R.layout.font_picker_row, null);		       
	
				TextView tv = (TextView) v.findViewById(R.id.tvFont);
				ProgressBar pb = (ProgressBar) v.findViewById(R.id.pbar);
				
				// If external storage is not mounted, the row keeps the layout's default typeface
				// and no download starts.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {                
			        File file = new File(Environment.getExternalStorageDirectory(), "PicStory/fonts/" + fo.getFile());
			        MLog.i(TAG, "file " + file.toString() + " exist = " + file.exists());
			        	
			        if (file.exists()) {
			        	Typeface face = Typeface.createFromFile(file);
			        	tv.setTypeface(face, Typeface.NORMAL);			        	
			        	tv.setVisibility(View.VISIBLE);
			        	pb.setVisibility(View.GONE);
			        } else {
			        	// fetch the font file in the background
			        	FontTask ft = new FontTask();
			        	ft.pb = pb;
			        	ft.tv = tv;
			        	ft.execute(fo.getFile());
			        }
			    }     			
			}
		} catch (Exception e) {
			v = mInflater.inflate(R.layout.font_picker_row, null);
		}
				
		return v;
	}

	/**
	 * Tied to one row's label and progress bar. Both fields must be set before execute, because
	 * onPreExecute uses them without a null check.
	 */
	public class FontTask extends AsyncTask<String, Void, File>  {
				
		public ProgressBar pb;
		public TextView tv;
				
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background fetch: the label is hidden and the
			// spinner shown until a file arrives.
			tv.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected File doInBackground(String... params) {
								
			return Tools.getFont(params[0]);
			
		}
		
		@Override
		protected void onPostExecute(File file) {		
			MLog.i(TAG, "onPostExecute");
			// A null result leaves the spinner visible and the label hidden.
			if (file != null) {
				try {
					MLog.i(TAG, "file=" + file.toString());
					
					if (pb != null) {
						if (pb.isShown()) pb.setVisibility(View.GONE);
					}
					
					if (tv != null) {
			            Typeface face = Typeface.createFromFile(file);					
						tv.setTypeface(face, Typeface.NORMAL);
						tv.setVisibility(View.VISIBLE);
					}						
				} catch (Exception e) {
					e.printStackTrace();		
				}		
			}						
		}	
	}
}
