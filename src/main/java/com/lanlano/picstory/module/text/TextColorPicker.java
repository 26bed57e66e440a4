/*
 * Builds a popup color picker whose wheel is linked to a saturation/value bar and an opacity bar,
 * and reports the outcome through OnColorSelectedListener. show records the starting color. The
 * two buttons end the session: cancel hands back that recorded color, apply hands back the wheel's
 * current color, and both dismiss the popup. Changes made while dragging go straight to the
 * listener set through setOnColorChangedListener, so a caller that applies them live must restore
 * the color on cancel. The context must be an Activity, because it is cast both to inflate the
 * layout and to find the window the popup shows over.
 */
package com.lanlano.picstory.module.text;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.lanlano.picstory.R;

public class TextColorPicker extends PopupWindow {

    private Context mContext;

    private ColorPicker picker;

    private ImageView ivCancel;
    private ImageView ivApply;

    private static final int DEFAULT_COLOR = 0xFF0000FF;
    /**
     * The color the session started with; onCancel receives it, and it keeps its previous value
     * when show is passed 0.
     */
    private int mOriginalColor = DEFAULT_COLOR;

    private OnColorSelectedListener colorSelectedListener = null;

    public interface OnColorSelectedListener {
        public void onColorSelected(int color);
        public void onCancel(int originalColor);
    }

    public TextColorPicker(Context context, Bundle savedInstanceState) {
        super(context);
        mContext = context;

        View view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.text_colorpicker, null);

        picker = (ColorPicker) view.findViewById(R.id.picker);
        SVBar svBar = (SVBar) view.findViewById(R.id.svbar);
        OpacityBar opacityBar = (OpacityBar) view.findViewById(R.id.opacitybar);

        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);

        //Restores the original color and closes the picker.
        ivCancel = (ImageView) view.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (colorSelectedListener != null) {
                    colorSelectedListener.onCancel(mOriginalColor);
                }

                dismiss();
            }
        });

        ivApply = (ImageView) view.findViewById(R.id.ivApply);
        ivApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (colorSelectedListener != null) {
                    // The wheel's color already includes the saturation, value and opacity bars,
                    // because they were attached to it in the constructor.
                    colorSelectedListener.onColorSelected(picker.getColor());
                }

                dismiss();
            }
        });

        /**
         * Set the pop window to full width
         */
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        int height = context.getResources().getDimensionPixelSize(R.dimen.color_selection_height);
        setHeight(height);

        setContentView(view);
        setFocusable(true);
        setOutsideTouchable(false);
    }

    public void show(int defaultColor) {

        // A color of 0 (fully transparent black) means no color was given, so the wheel stays
        // where it was and cancel restores the last recorded color.
        if (defaultColor != 0) {
            mOriginalColor = defaultColor;
            picker.setColor(mOriginalColor);
        }

        ((Activity) mContext).getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            }
        });
    }

    public void setOnColorChangedListener(ColorPicker.OnColorChangedListener listener) {
        picker.setOnColorChangedListener(listener);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.colorSelectedListener = listener;
    }
}
