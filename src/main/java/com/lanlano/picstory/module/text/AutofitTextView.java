package com.lanlano.picstory.module.text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.lanlano.picstory.common.util.MLog;

/**
 * Text view that picks the largest text size, between mMinTextSize and the size it was created
 * with, that lets its text fit a given box.
 */
public class AutofitTextView extends TextView {

	private final String TAG = this.getClass().getSimpleName();
	
	// Minimum text size for this text view
    private float mMinTextSize;
    
    // Maximum text size for this text view
    private float mMaxTextSize;

    // Default minimum text size
    private static final int DEFAULT_MIN_TEXT_SIZE = 8;

    // Default precision of the bisection search
    private static final float PRECISION = 0.5f;
    
    // Precision
    private float mPrecision;
    
    private Paint mPaint;
    
    private Rect mDummyRect;

    public AutofitTextView(Context context) {
        super(context);
        init();
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mMinTextSize = DEFAULT_MIN_TEXT_SIZE;
        // The size set at construction becomes the upper bound of the size search.
        mMaxTextSize = getTextSize();
        mPrecision = PRECISION;
        
        mPaint = new Paint();
		mPaint.setTypeface(getTypeface()); // set font
		
		mDummyRect = new Rect();
    }

    // Getters / Setters
    public float getMinTextSize() {
        return mMinTextSize;
    }

    public void setMinTextSize(int minTextSize) {
        mMinTextSize = minTextSize;
    }
    
    public float getMaxTextSize() {
    	return mMaxTextSize;
    }
    
    public void setMaxTextSize(int maxTextSize) {
    	mMaxTextSize = maxTextSize;
    }
    
    public float getPrecision() {
        return mPrecision;
    }

    /**
     * Must be greater than zero; the search stops only once its range is narrower than this value.
     */
    public void setPrecision(float precision) {
        mPrecision = precision;
    }

    /**
     * Fits the text into width x height (padding included) and returns the size the view needs at
     * the chosen text size. With width 0 or less, it returns the input unchanged and leaves the
     * text size alone.
     */
    public Point cekSize(int width, int height) {
    	Point p = new Point(width, height);
    	String text = getText().toString();
    	
    	if (width > 0) {
            Context context = getContext();
            Resources r = Resources.getSystem();
            
            int targetWidth = width - getPaddingLeft() - getPaddingRight();
            int targetHeight = height - getPaddingTop() - getPaddingBottom();
            
            float newTextSize = mMaxTextSize;
            float high = mMaxTextSize;
            float low = 0f;
            
            if (context != null) {
                r = context.getResources();
            }
                        
            mPaint.setTypeface(getTypeface());
        	// Copies the view's own paint so measurements use its current attributes; the text
        	// size is overridden next.
        	mPaint.set(getPaint());
        	mPaint.setTextSize(newTextSize);
        	
        	mPaint.getTextBounds(text, 0, text.length(), mDummyRect);
    		int textWidth = mDummyRect.width();
    		    		    		    		        
    		Paint.FontMetrics metrics = mPaint.getFontMetrics();
    		
    		// top is negative (above the baseline), so abs(top) + bottom is the full line height.
    		int textHeight = (int) (Math.abs(metrics.top) + metrics.bottom);
    		    		
            // If the text fits with max text size, keep it
            if (textWidth <= targetWidth && textHeight <= targetHeight) newTextSize = mMaxTextSize;
            else {
            	// Bisection method to get text size fit just right!
                newTextSize = getTextSize(r, text, targetWidth, targetHeight, low, high);
                // The search can end anywhere down to 0, so it is clamped to the minimum here.
                if (newTextSize < mMinTextSize) newTextSize = mMinTextSize;
            }

            // Applies 80% of the fitted size, e.g. a fitted 40px becomes 32px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (newTextSize*8)/10);
        	mPaint.setTextSize(getTextSize());
        	mPaint.getTextBounds(text, 0, text.length(), mDummyRect);    		                
    		metrics = mPaint.getFontMetrics(); 		
    		textHeight = (int) (Math.abs(metrics.top) + metrics.bottom);
    		// Adds 20% to the measured width, e.g. 100px of text gives 120px plus padding.
    		p.x = (int) (mDummyRect.width() * 1.2f) + getPaddingLeft() + getPaddingRight(); // for tolerance
            p.y = getPaddingTop() + textHeight + getPaddingBottom(); // compute height
        }
    	
    	return p;
    }
    
    /**
     * @param r unused
     * @param text text to work with
     * @param targetWidth text view width
     * @param targetHeight text view height
     * @param low lower text size
     * @param high high text size
     * @return text size that fits in targetWidth x targetHeight
     */
    private float getTextSize(Resources r, String text, float targetWidth, float targetHeight, float low, float high) {
        float mid = (low + high) / 2.0f;
        
        mPaint.setTextSize(mid);
		mPaint.getTextBounds(text, 0, text.length(), mDummyRect);
		float textWidth = mDummyRect.width();
		
		Paint.FontMetrics metrics = mPaint.getFontMetrics();
		int textHeight = (int) (Math.abs(metrics.top) + metrics.bottom);
		
        MLog.i(TAG, "low=" + low + " high=" + high + " mid=" + mid + " target=" + targetWidth + " width=" + textWidth);
        // If we are close, return the result
        if ((high - low) < mPrecision) {
           return low;
        }
        // If the text view is big, change the text size      
        if (textHeight > targetHeight || textWidth > targetWidth) {
            return getTextSize(r, text, targetWidth, targetHeight, low, mid);
        } else {
            // An exact width match returns mid at once; narrower text searches the upper half.
            if (textWidth < targetWidth) {
                return getTextSize(r, text, targetWidth, targetHeight, mid, high);
            } else {
                return mid;
            }
        }
    }
               
}
