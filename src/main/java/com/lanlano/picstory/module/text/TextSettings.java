/*
 * Provides the text toolbar, whose add, font and color buttons act on the most recently selected
 * TextControl. The selection arrives as a TextSelectedEvent through the shared bus and is held
 * only weakly. New text is not created here: the add dialog posts a TextAddedEvent for another
 * subscriber to handle. The color follows the picker live while dragging. Apply keeps what was
 * already applied, and cancel puts back the color the picker opened with.
 */
package com.lanlano.picstory.module.text;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.MLog;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public class TextSettings extends LinearLayout {

    private final String TAG = getClass().getSimpleName();

    Context mContext;

    private TextColorPicker mColorPicker;

    private FontPicker mFontPicker;

    /**
     * Null until the first selection event, and its target can be cleared once nothing else holds
     * the control; every use checks for both cases.
     */
    private WeakReference<TextControl> mSelectedTextControl;

    ImageView ivAdd;
    ImageView ivFont;
    ImageView ivColor;

    public TextSettings(Context context) {
        super(context);

        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.text_selection, this);

        ivAdd = (ImageView) findViewById(R.id.ivTextAdd);
        ivAdd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddTextDialog();
            }
        });

        ivFont = (ImageView) findViewById(R.id.ivTextFont);
        ivFont.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens without checking for a selection; a font chosen with nothing
                // selected is dropped in setFont.
                mFontPicker.show();
            }
        });

        ivColor = (ImageView) findViewById(R.id.ivTextColor);
        ivColor.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                TextControl textControl = mSelectedTextControl != null ? mSelectedTextControl.get() : null;
                if (textControl != null) {
                    // The picker starts from the control's own color, which becomes the color that
                    // cancel restores.
                    mColorPicker.show(textControl.getColor());
                }
            }
        });

        mColorPicker = new TextColorPicker(mContext, null);

        mColorPicker.setAnimationStyle(android.R.style.Animation_Dialog);

        // Each wheel change is applied to the selected text at once, so apply has nothing left to
        // do and cancel has to undo the changes.
        mColorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {

            @Override
            public void onColorChanged(int color) {
                setTextColor(color);
            }
        });

        mColorPicker.setOnColorSelectedListener(new TextColorPicker.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {
            }

            @Override
            public void onCancel(int originalColor) {
                setTextColor(originalColor);
            }
        });

        mFontPicker = new FontPicker(mContext, null);

        mFontPicker.setAnimationStyle(android.R.style.Animation_Dialog);

        mFontPicker.setOnFontSelectedListener(new FontPicker.OnFontSelectedListener() {

            @Override
            public void onFontSelected(Typeface typeFace) {
                MLog.i(TAG, "onFontSelected");
                setFont(typeFace);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is what lets onTextSelectedEvent receive selections from the bus. It lasts
        // while the toolbar is in a window, so the bus does not keep a removed or closed toolbar.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        BusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    private void showAddTextDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        FrameLayout frameLayout = new FrameLayout(mContext);
        final EditText input = new EditText(mContext);
        input.setMinLines(2);
        input.setHint(R.string.text_hint);

        frameLayout.addView(input);

        builder.setView(frameLayout);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The text is posted untrimmed; trimming only decides whether it is blank,
                        // so input made only of whitespace posts nothing.
                        String inputText = input.getText().toString();
                        if (inputText.trim().equals("") == false) {
                            BusProvider.getInstance().post(new TextAddedEvent(inputText));
                        }
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }

            }
        };

        builder.setPositiveButton(android.R.string.ok,
                listener);
        builder.setNegativeButton(android.R.string.cancel,
                listener);
        builder.show();
    }

    private void setFont(Typeface typeFace) {
        TextControl textControl = mSelectedTextControl != null ? mSelectedTextControl.get() : null;
        if (textControl != null) {
            MLog.i(TAG, "setFont");
            textControl.setFont(typeFace);
        }
    }

    private void setTextColor(int color) {
        TextControl textControl = mSelectedTextControl != null ? mSelectedTextControl.get() : null;
        if (textControl == null) {
            MLog.i(TAG, "setTextColor. TextControl is null");
        }
        else {

            textControl.setColor(color);
        }
    }

    @Subscribe
    public void onTextSelectedEvent(TextSelectedEvent event) {
        // Each event replaces the previous selection with no separate deselect step, so later font
        // and color changes go to the newly selected control.
        mSelectedTextControl = new WeakReference<TextControl>(event.getTextControl());
    }
}
