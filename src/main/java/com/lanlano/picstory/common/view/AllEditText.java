/*
 * Makes an EditText draw in the bundled Archivo Narrow font by overriding the style-taking
 * setTypeface: the passed typeface is ignored and only the style picks the bold or regular asset.
 */
package com.lanlano.picstory.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class AllEditText extends EditText{

          public AllEditText(Context context) {
                super(context);
          }

          public AllEditText(Context context, AttributeSet attrs) {
                super(context, attrs);
          }

          public AllEditText(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
          }

          @Override
          public void setTypeface(Typeface tf, int style) {
                // Skips asset loading in the layout editor preview.
                if (isInEditMode()) return;
                // Only exactly BOLD picks the bold file; BOLD_ITALIC and ITALIC fall to regular.
                if (style == Typeface.BOLD) {
                      super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/archivonarrow-bold.otf"));
                } else {
                      super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/archivonarrow-regular.otf"));
                } 
          } 
    }
