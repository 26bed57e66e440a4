/*
 * Implements one movable, resizable text box: an auto-fitting text view inside a frame, with a
 * delete button at the top-left and a resize handle at the bottom-right. Touches act only while
 * the TextCanvasManager is in text mode. Pressing the text selects it and starts a move, a tap
 * opens an edit dialog, and pressing the handle snapshots size, position, scale and angle for a
 * resize. resize is the shared path that turns a scale factor into a frame size, and both
 * updateText overloads and setFont end in it. Selection and deletion are reported to a
 * TextEventListener by view id.
 */
package com.lanlano.picstory.module.text;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.view.NineFrameLayout;

public class TextControl extends NineFrameLayout {

    private final String TAG = getClass().getSimpleName();

    public AutofitTextView mTextView;

    private ImageView btnDelete;
    private ImageView btnResize;

    public static final int MODE_RESIZE = 1;
    public static final int MODE_MOVE = 2;

    /**
     * Holds 0 (idle), MODE_MOVE or MODE_RESIZE; it is set on touch-down, cleared on ACTION_UP and
     * read through getMode.
     */
    private int mode = 0;

    private int currentFrameWidth;
    private int currentFrameHeight;
    private float currentX;
    private float currentY;
    private float startX;
    private float startY;

    private int mTextColor = 0xFF0000FF;

    private boolean mIsOnFocus = false;
    /**
     * When true the text cannot be moved or resized and the resize handle stays hidden on focus,
     * but taps still open the edit dialog.
     */
    public boolean mIsFixed = false;

    private TextCanvasManager mManager;

    private TextEventListener textEventListener;

    GestureDetector myGestureDetector;

    /**
     * Reset on each down and cleared by any scroll or fling, so a gesture that moved does not open
     * the editor.
     */
    boolean checkTap = true;
    
    GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            checkTap = false;
            return true;
        };

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            checkTap = false;
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            checkTap = true;
            return true;
        };

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (checkTap) {
                promptEdit();
            }
            return true;
        }

    };

    public TextControl(Context context, String text, TextCanvasManager manager) {
        super(context);

        mManager = manager;

        mWidth = (int) getResources().getDimension(R.dimen.text_default_width);

        LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);
        // This fires on every layout pass, but mHeight is 0 only before the first one. The
        // measured size is therefore captured once, as the base size that every later scale
        // multiplies.
        getViewTreeObserver().addOnGlobalLayoutListener(new  ViewTreeObserver.OnGlobalLayoutListener(){
            public void onGlobalLayout() {
                if (mHeight == 0) {
                    mHeight = getHeight();
                    mWidth = getWidth();

                    // A floor of two lines of 24sp text: a scaledDensity of 2.0 gives 2 * 24 * 2 =
                    // 96 px, so a small first measurement still leaves a usable box.
                    int minHeight = (int) (getContext().getResources().getDisplayMetrics().scaledDensity * 24 * 2);
                    if (mHeight < minHeight) {
                        mHeight = minHeight;
                    }

                    // mPrevRect is still null here, so this fits the text to the base size without
                    // moving the frame.
                    resize(1.0f);
                }
            }
        });

        createControls(context, text);
    }

    public void setTextTag() {
        if (mTextView != null)
            mTextView.setTag(getId());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setInitLayoutParams() {
        currentFrameHeight = getHeight();
        currentFrameWidth = getWidth();

        MLog.i(TAG, "currentFrameHeight:" + currentFrameHeight + " currentFrameWidth:" + currentFrameWidth);

        currentX = getTranslationX();
        currentY = getTranslationY();

        MLog.i(TAG, "currentX:" + currentX + " currentY:" + currentY);
    }


    private void createControls(Context context, String text) {

        Log.d(TAG, "createControls");

        // The text view fills the frame. Its width starts at the default dimension, its fitting
        // range comes from resources and it starts at 24sp.
        mTextView = new AutofitTextView(context);
        mTextView.setMinTextSize((int) getResources().getDimension(R.dimen.text_min_size));
        mTextView.setMaxTextSize((int) getResources().getDimension(R.dimen.text_max_size));

        mTextView.setGravity(Gravity.CENTER);
        mTextView.setWidth(mWidth);
        mTextView.setText(text);
        mTextView.setTextColor(mTextColor);
        mTextView.setTextSize(24);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        mTextView.setLayoutParams(lp);
        addView(mTextView, lp);

        {
            float scale = this.getContext().getResources().getDisplayMetrics().density;
            // The buttons are 25dp square; for example, a density of 3.0 gives 75 px.
            int pixel = (int) (25 * scale);

            btnDelete = new ImageView(context);
            btnDelete.setImageResource(R.mipmap.btn_delete);
            btnDelete.setLayoutParams(new FrameLayout.LayoutParams(pixel, pixel, Gravity.LEFT | Gravity.TOP));
            addView(btnDelete);

            btnResize = new ImageView(context);
            btnResize.setImageResource(R.mipmap.btn_resize);
            btnResize.setLayoutParams(new FrameLayout.LayoutParams(pixel, pixel, Gravity.RIGHT | Gravity.BOTTOM));
            addView(btnResize);
        }

        myGestureDetector = new GestureDetector(context, onGestureListener);
        mTextView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false outside text mode lets the touch pass on to the views
                // underneath.
                if (mManager == null || mManager.mInTextMode == false) {
                    return false;
                }

                // Fixed text skips this block but still reaches the gesture detector below, so it
                // can be tapped to edit even though it never enters MODE_MOVE.
                if (mIsFixed == false) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // The press point is in the text view's own coordinates and is exposed
                            // through getStartX and getStartY.
                            startX = event.getX();
                            startY = event.getY();
                            mode = MODE_MOVE;

                            onSelected();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            mode = 0;
                            break;
                        default:
                            break;
                    }
                }

                myGestureDetector.onTouchEvent(event);

                return true;
            }

        });


        btnResize.setOnTouchListener(new OnTouchListener() {

            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (mManager == null || mManager.mInTextMode == false || mIsFixed) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        Log.d(TAG, "resize down");

                        LayoutParams layoutParams = (LayoutParams)getLayoutParams();
                        // x and y go into left and top, but the layout width and height go into
                        // right and bottom; resize reads the rect the same way to recenter the
                        // frame.
                        mPrevRect = new RectF(getX(), getY(), layoutParams.width, layoutParams.height);

                        RectF rect = new RectF(0,0, getRight(), getBottom());
                        PointF center = new PointF(rect.centerX(), rect.centerY());
                        // The touch point is the handle's offset inside the frame plus the event's
                        // position inside the handle, so it can be compared with the frame's
                        // center.
                        PointF pointf = new PointF(v.getLeft() + event.getX(), v.getTop() + event.getY());

                        double dx = pointf.x - center.x;
                        double dy = pointf.y - center.y;

                        // get distance center to pointer and perform pythagoras
                        double distance = Math.sqrt((dx * dx) + (dy * dy));

                        // angle of the pointer around the center, in degrees
                        double angle = (Math.acos(dx / distance) * 180 / Math.PI);
                        if (dy < 0) {
                            angle = 360 - angle; //mirror the angle if the y of pointer is lower the y of center
                        }

                        // For a pointer straight above the center, dx is 0 and dy is -10, so
                        // acos(0) gives 90 degrees, mirrored to 270. That angle becomes the
                        // baseline that setRotation subtracts. The base size and translation are
                        // copied for the getters.
                        mPreviousRotation = (float) angle;
                        mPreviousScale = (float) distance;
                        mPreviousScaleVal = mCurrentScale;
                        currentFrameWidth = mWidth;
                        currentFrameHeight = mHeight;

                        currentX = getTranslationX();
                        currentY= getTranslationY();

                        mode = MODE_RESIZE;
                        onSelected();
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "resize up");

                        mode = 0;
                        return true;
                }

                return false;
            }
        });

        btnDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onDeleted");
                onDeleted();
            }
        });
    }

    /**
     * Opens a dialog filled with the current text. OK applies the trimmed input only when it is
     * non-empty and differs from the old text, so blank or unchanged input leaves the box alone.
     * Cancel just dismisses.
     */
    public void promptEdit() {

        Context context = getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        FrameLayout frameLayout = new FrameLayout(context);

        final EditText input = new EditText(context);

        final String prevText = mTextView.getText().toString();
        input.setText(prevText);
        input.setMinLines(2);
        input.setHint(R.string.text_hint);

        frameLayout.addView(input);
        builder.setView(frameLayout);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String inputText = input.getText().toString().trim();

                        if (inputText.length() > 0 && inputText.equals(prevText) == false) {
                            updateText(inputText);
                        }

                        break;
                    default:

                        dialog.dismiss();
                        break;
                }

            }
        };

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.show();
    }

    /**
     * Sets new text and sizes the frame from a width given relative to Const.TARGET_DIMENSION and
     * scaled by the screen width; a width equal to TARGET_DIMENSION asks for the full screen
     * width. The fitted size becomes the layout size, and with the scale base reset to 1 the
     * resize factor is the fitted width divided by the base width.
     */
    public void updateText(String text, int width) {
        mTextView.setText(text);

        LayoutParams lp = this.getFrameLayoutParam();
        // Recorded so resize can keep the box centered on its old position while it grows or
        // shrinks.
        mPrevRect = new RectF(getX(), getY(), lp.width, lp.height);

        int newWidth = Tools.getDisplay().widthPixels * width / Const.TARGET_DIMENSION;

        Point point = mTextView.cekSize(newWidth, Tools.getDisplay().heightPixels);

        lp.width = point.x;
        lp.height = point.y;

        this.setLayoutParams(lp);

        mPreviousScaleVal = 1.0f;
        float scale = point.x / (float) mWidth;
        resize(scale);
    }

    /**
     * Refits the new text inside a box 6/5 the size of the current one; 250x100 gives 300x120 with
     * integer division. Only the fitted width feeds the scale, and resize then recomputes the
     * height from the base height.
     */
    public void updateText(String text) {
        mTextView.setText(text);

        LayoutParams lp = this.getFrameLayoutParam();
        mPrevRect = new RectF(getX(), getY(), lp.width, lp.height);

        int newWidth = lp.width * 6 / 5;
        int newHeight = lp.height * 6 / 5;
        Point point = mTextView.cekSize(newWidth, newHeight);

        mPreviousScaleVal = 1.0f;
        float scale = point.x / (float) mWidth;
        resize(scale);
    }

    @SuppressLint("NewApi")
    public void move(float tx, float ty) {
        // The resulting translation is cached so that getCurrentX and getCurrentY match it.
        setTranslationXY(tx, ty);

        currentX = getTranslationX();
        currentY = getTranslationY();
    }

    /**
     * Multiplies the factor by the scale stored at the start of the current gesture and clamps it
     * to the manager's limits. It then uses cekSize's result for that scaled base size as the
     * frame size. When mPrevRect is set, the frame moves by half the size change to keep its
     * center: a width growing from 200 to 300 gives an offsetX of 50, so the left edge ends 50 px
     * left of mPrevRect.left.
     */
    public void resize(float scale) {
        scale *= mPreviousScaleVal;
        scale = Math.max(TextCanvasManager.MIN_SCALE, Math.min(scale, TextCanvasManager.MAX_SCALE));
        mCurrentScale = scale;

        int newWidth = (int) (mWidth * scale);
        int newHeight = (int) (mHeight * scale);

        Point point = mTextView.cekSize(newWidth, newHeight);
        LayoutParams lp = this.getFrameLayoutParam();
        lp.width = point.x;
        lp.height= point.y;

        setLayoutParams(lp);

        // Null until a resize press or a text update records it, so the first layout fit leaves
        // the position unchanged.
        if (mPrevRect != null) {
            float offsetX = (point.x - mPrevRect.right) / 2f;
            float offsetY = (point.y - mPrevRect.bottom) / 2f;
            this.setPosition(mPrevRect.left - offsetX, mPrevRect.top - offsetY);
        }
    }

    @Override
    public void setRotation(float rotation) {

        try {
            super.setRotation(mCurrentRotation = rotation - mPreviousRotation);
        }
        catch (Exception e) {
        }
    }

    public int getColor() {
        return mTextColor;
    }

    /**
     * The color is stored so getColor can seed the color picker, and it is applied to the text at
     * once.
     */
    public void setColor(int color) {

        mTextColor = color;
        mTextView.setTextColor(color);
    }

    public void setFont(Typeface typeFace) {
        MLog.i(TAG, "set font:" + typeFace.toString());
        mTextView.setTypeface(typeFace);

        // A new typeface changes the measured text, so the box is refit at its current scale,
        // not compounded with the last drag's starting scale.
        mPreviousScaleVal = 1.0f;
        resize(mCurrentScale);
    }

    public int getCurrentFrameWidth() {
        return currentFrameWidth;
    }

    public int getCurrentFrameHeight() {
        return currentFrameHeight;
    }

    public float getCurrentX() {
        return currentX;
    }

    public float getCurrentY() {
        return currentY;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Focus shows the delete button and, unless the text is fixed, the resize handle; losing focus
     * hides both.
     */
    public void setOnFocus(boolean isFocus) {

        mIsOnFocus = isFocus;
        if (mIsOnFocus) {
            btnDelete.setVisibility(View.VISIBLE);
            btnResize.setVisibility(mIsFixed ? View.GONE : View.VISIBLE);
        }
        else {
            btnDelete.setVisibility(View.GONE);
            btnResize.setVisibility(View.GONE);
        }
    }

    public void addTextEventListener(TextEventListener listener) {
        textEventListener = listener;
    }

    /**
     * Both callbacks report this view's getId and do nothing when no listener has been added.
     */
    private void onSelected() {
        if (textEventListener != null) {
            textEventListener.onSelected(getId());
        }
    }

    private void onDeleted() {
        if (textEventListener != null) {
            textEventListener.onDeleted(getId());
        }
    }

    /**
     * mPreviousScale is the handle's distance from the center at the last resize press.
     * mPreviousScaleVal is the scale at that press, which resize multiplies into every new factor.
     */
    public float mPreviousScale = 1.0f;
    public float mPreviousScaleVal = 1.0f;
    /**
     * The base size is captured at the first layout, and scales apply to it rather than to the
     * current frame size.
     */
    private int mWidth;
    private int mHeight;
    float mCurrentScale = 1.0f;

    RectF mPrevRect;

    float mPreviousRotation = 0.0f;
    float mCurrentRotation = 0.0f;

    public interface TextEventListener {
        void onSelected(int id);
        void onDeselected(int id);
        void onDeleted(int id);
    }
}
