/*
 * Makes a TextView draw in the bundled Archivo Narrow font: the style-taking setTypeface ignores
 * the passed typeface and lets the style choose the bold or regular asset, as in the edit-text
 * variant.
 */
package com.lanlano.picstory.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class AllTextView extends TextView {
          public AllTextView(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
          }

          public AllTextView(Context context, AttributeSet attrs) {
                super(context, attrs);
          }

          public AllTextView(Context context) {
                super(context);
          }

          @Override
          public void setTypeface(Typeface tf, int style) {
                if (isInEditMode()) return;
                // Any failure while loading the asset, such as a missing file, is swallowed,
                // leaving the current typeface in place; BOLD_ITALIC counts as not bold.
                try {
                      if (style == Typeface.BOLD) {
                            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/archivonarrow-bold.otf"));
                      } else {
                            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/archivonarrow-regular.otf"));
                      }
                } catch (Throwable ignored) {

                }
          } 
    }
