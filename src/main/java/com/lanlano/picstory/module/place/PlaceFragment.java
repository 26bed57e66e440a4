/*
 * Builds one of thirteen place-stamp views, picked by an index, and fills it with a saved place
 * name, a saved address and today's date, each drawn in a font loaded from assets. newInstance
 * stores the context and index in fields. onSaveInstanceState and onCreate carry the index across
 * re-creation by the system, and in that case the context is taken from the host activity.
 * onCreateView reads the two preference strings once and splits them on whitespace. The switch
 * case for the index then inflates its layout, tags the root "p1" to "p13" and wires the name and
 * address labels so that a tap goes through modify to PlaceActivity.modify with the matching
 * preference key.
 */
package com.lanlano.picstory.module.place;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.Tools;

import java.util.Date;

public class PlaceFragment extends Fragment {
    /**
     * Selects the switch case in onCreateView, so the valid range is 0 to 12; it stays 0 unless
     * newInstance or a saved state sets it.
     */
    private int index = 0;
    /**
     * Preferences and fonts are read through this context: the one passed to newInstance, or the
     * fragment's own activity when the system creates it again.
     */
    private Context ctx;

    /**
     * The context and index are written straight into fields rather than into a fragment arguments
     * Bundle, so after the system re-creates the fragment they come back only through the
     * onSaveInstanceState and onCreate pair below.
     */
    public static Fragment newInstance(Context context, int pos) {
        PlaceFragment f = new PlaceFragment();
        f.ctx = context;
        f.index = pos;
        return f;
    }

    /**
     * Keeps the index, which onCreate reads back when the fragment is created again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key "index" must match the one onCreate reads with getInt, or a re-created fragment
        // silently falls back to index 0.
        outState.putInt("index", index);
        Log.d("", "[PlaceFragment] onSaveInstanceState index = " + index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Bundle is null on a first creation through newInstance, so the index and context set
        // there are left untouched; only a re-created instance overwrites them.
        if (savedInstanceState != null) {
            // Created again by the system, not through newInstance
            index = savedInstanceState.getInt("index");
            // The context from newInstance is not restored on re-creation, so the attached
            // activity takes its place for the preference and font lookups in onCreateView.
            ctx = getActivity();
        }
        Log.d("", "[PlaceFragment] onCreate index = " + index);
    }

    /**
     * onResume, onPause and onDestroyView only call through to the superclass and log the index,
     * which shows in the log which page is currently live.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("", "[PlaceFragment] onResume index = " + index);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("", "[PlaceFragment] onPause index = " + index);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("", "[PlaceFragment] onDestroyView index = " + index);
    }


    /**
     * Returns the inflated root for the current index with every label already filled, typed and
     * wired; no view is cached between calls, so preferences and the date are read again each time
     * the view is rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("", "[PlaceFragment] onCreateView index = " + index);
        View v = null;
        TextView tvName = null, tvName2 = null;
        TextView tvAddress = null, tvAddress2 = null;
        TextView tvDate = null, tvDate1 = null, tvDate2 = null;

        // Taken once, so every date label in one view shows the same moment even when the date is
        // formatted and split into several parts.
        Date date = new Date();

        // Trimming before the split keeps a leading space from yielding an empty first word: "
        // Old Town Square " becomes "Old Town Square" and then three words; an empty value splits
        // to a single empty element, so the one-word branches below run and show the empty string.
        String strName = Tools.LoadPreferencesString(ctx, "locationName").trim();
        // The pattern treats any run of spaces, tabs or newlines as one separator, so "Old  Town"
        // still gives two words, not three.
        String[] strNameArray = strName.split("\\s+");
        String strAddress = Tools.LoadPreferencesString(ctx, "locationAddress").trim();
        String[] strAddressArray = strAddress.split("\\s+");
        // Only the cases that show a date assign these; cases 0 to 2 never touch them.
        String strDate, strDateArray[];

        // Each case pairs an index with a layout and root tag "p" plus index+1; note the layouts
        // do not follow the index in every case (index 3 uses venue5_layout and index 4 uses
        // venue4_layout), so the layout names cannot be derived from the index.
        switch (index) {
            case 0:
                v = inflater.inflate(R.layout.venue1_layout, container, false);
                // The root tag follows the index by one, here "p1" for index 0.
                v.setTag("p1");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvname);
                // With two or more words only the first two are shown, joined by one space, so
                // "Old Town Square" shows "Old Town"; with one word or none the trimmed string is
                // shown whole.
                if (strNameArray.length > 1)
                    tvName.setText(strNameArray[0] + " " + strNameArray[1]);
                else
                    tvName.setText(strName);
                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/Type.ttf"), Typeface.NORMAL);
                // The "Name" and "Address" tags travel with the label that the click handler
                // passes to modify.
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This v is the listener's parameter, the tapped label, not the inflated
                        // root it shadows, so modify receives the TextView itself along with the
                        // preference key the label was filled from.
                        modify(v, "locationName");
                    }
                });

                // Address
                tvAddress = (TextView) v.findViewById(R.id.tvaddress);
                // Same two-word rule as the name: "12 Market Street North" shows "12 Market",
                // while a one-word or empty address is shown as is.
                if (strAddressArray.length > 1)
                    tvAddress.setText(strAddressArray[0] + " " + strAddressArray[1]);
                else
                    tvAddress.setText(strAddress);
                tvAddress.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/Type.ttf"), Typeface.NORMAL);
                tvAddress.setTag("Address");

                // Callback
                tvAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationAddress");
                    }
                });
                break;
            case 1:
                // Same structure as index 0 (one joined name label, one joined address label, no
                // date), only the layout and the font file change.
                v = inflater.inflate(R.layout.venue2_layout, container, false);
                v.setTag("p2");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvname);
                if (strNameArray.length > 1)
                    tvName.setText(strNameArray[0] + " " + strNameArray[1]);
                else
                    tvName.setText(strName);
                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/stonehen.ttf"), Typeface.NORMAL);
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                // Address
                tvAddress = (TextView) v.findViewById(R.id.tvaddress);
                if (strAddressArray.length > 1)
                    tvAddress.setText(strAddressArray[0] + " " + strAddressArray[1]);
                else
                    tvAddress.setText(strAddress);
                tvAddress.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/stonehen.ttf"), Typeface.NORMAL);
                tvAddress.setTag("Address");

                // Callback
                tvAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationAddress");
                    }
                });
                break;
            case 2:
                // Again the index 0 structure, here with venue3_layout and the same font file as
                // index 0.
                v = inflater.inflate(R.layout.venue3_layout, container, false);
                v.setTag("p3");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvname);
                if (strNameArray.length > 1)
                    tvName.setText(strNameArray[0] + " " + strNameArray[1]);
                else
                    tvName.setText(strName);
                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/Type.ttf"), Typeface.NORMAL);
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                // Address
                tvAddress = (TextView) v.findViewById(R.id.tvaddress);
                if (strAddressArray.length > 1)
                    tvAddress.setText(strAddressArray[0] + " " + strAddressArray[1]);
                else
                    tvAddress.setText(strAddress);
                tvAddress.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/Type.ttf"), Typeface.NORMAL);
                tvAddress.setTag("Address");

                // Callback
                tvAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationAddress");
                    }
                });
                break;
            case 3:
                // First case with two labels per field and a date split across three labels.
                v = inflater.inflate(R.layout.venue5_layout, container, false);
                v.setTag("p4");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvlocation1);
                tvName2 = (TextView) v.findViewById(R.id.tvlocation2);
                // With two or more words the first goes to the upper label and the second to the
                // lower, and any further words are dropped: "Golden Gate Bridge" gives "Golden"
                // and "Gate"; with a single word the lower label is cleared so it does not keep
                // its layout text.
                if (strNameArray.length > 1) {
                    tvName.setText(strNameArray[0]);
                    tvName2.setText(strNameArray[1]);
                } else {
                    tvName.setText(strName);
                    tvName2.setText("");
                }
                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                // Only the first name label gets the tag and the click listener; the second label
                // receives text and a font but no handler here.
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                // Address
                tvAddress = (TextView) v.findViewById(R.id.tvsublocation1);
                tvAddress2 = (TextView) v.findViewById(R.id.tvsublocation2);
                // Same split as the name, with the second address label cleared when the address
                // has one word or is empty.
                if (strAddressArray.length > 1) {
                    tvAddress.setText(strAddressArray[0]);
                    tvAddress2.setText(strAddressArray[1]);
                } else {
                    tvAddress.setText(strAddress);
                    tvAddress2.setText("");
                }

                tvAddress.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/ITCEDSCR.TTF"), Typeface.NORMAL);
                tvAddress2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/ITCEDSCR.TTF"), Typeface.NORMAL);
                // As with the name, only the first address label is tagged and clickable.
                tvAddress.setTag("Address");

                // Callback
                tvAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationAddress");
                    }
                });

                // "dd MMMM yyyy" gives a two-digit day, the full month name and a four-digit year
                // separated by single spaces, so the split yields three parts that the next lines
                // read at indexes 0, 1 and 2.
                strDate = (String) android.text.format.DateFormat.format("dd MMMM yyyy", date);
                strDateArray = strDate.split("\\s+");

                tvDate = (TextView) v.findViewById(R.id.tvday);
                // Part 0 is the day, part 1 the month name and part 2 the year, each placed in its
                // own label with the same font.
                tvDate.setText(strDateArray[0]);
                tvDate.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);

                tvDate1 = (TextView) v.findViewById(R.id.tvmonth);
                tvDate1.setText(strDateArray[1]);
                tvDate1.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);

                tvDate2 = (TextView) v.findViewById(R.id.tvyear);
                tvDate2.setText(strDateArray[2]);
                tvDate2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                break;
            case 4:
                // Name split over two labels as in index 3, but the address stays on one label
                // using the joined two-word rule, followed by the three-part date.
                v = inflater.inflate(R.layout.venue4_layout, container, false);
                v.setTag("p5");

                tvName = (TextView) v.findViewById(R.id.tvlocation1);
                tvName2 = (TextView) v.findViewById(R.id.tvlocation2);
                if (strNameArray.length > 1) {
                    tvName.setText(strNameArray[0]);
                    tvName2.setText(strNameArray[1]);
                } else {
                    tvName.setText(strName);
                    tvName2.setText("");
                }
                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                // Address
                tvAddress = (TextView) v.findViewById(R.id.tvsublocation);
                if (strAddressArray.length > 1)
                    tvAddress.setText(strAddressArray[0] + " " + strAddressArray[1]);
                else
                    tvAddress.setText(strAddress);
                tvAddress.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/ITCEDSCR.TTF"), Typeface.NORMAL);
                tvAddress.setTag("Address");

                // Callback
                tvAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationAddress");
                    }
                });

                // Same three-part date as index 3, filling the day, month and year labels in that
                // order.
                strDate = (String) android.text.format.DateFormat.format("dd MMMM yyyy", date);
                strDateArray = strDate.split("\\s+");
                tvDate = (TextView) v.findViewById(R.id.tvday);
                tvDate.setText(strDateArray[0]);
                tvDate.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvDate1 = (TextView) v.findViewById(R.id.tvmonth);
                tvDate1.setText(strDateArray[1]);
                tvDate1.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvDate2 = (TextView) v.findViewById(R.id.tvyear);
                tvDate2.setText(strDateArray[2]);
                tvDate2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                break;
            case 5:
                // Only a one-line name and a single date label; this layout has no address label,
                // so no address text is set.
                v = inflater.inflate(R.layout.venue6_layout, container, false);
                v.setTag("p6");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvlocation);
                if (strNameArray.length > 1)
                    tvName.setText(strNameArray[0] + " " + strNameArray[1]);
                else
                    tvName.setText(strName);

                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                tvDate = (TextView) v.findViewById(R.id.tvdate);

                // "MMMM d, yyyy" is shown whole, not split: full month name, day without a leading
                // zero, a comma, then the four-digit year.
                strDate = (String) android.text.format.DateFormat.format("MMMM d, yyyy", date);
                tvDate.setText(strDate);
                tvDate.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                break;
            case 6:
                // Same shape as index 4: two-line name, one-line address, three-part date.
                v = inflater.inflate(R.layout.venue7_layout, container, false);
                v.setTag("p7");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvlocation1);
                tvName2 = (TextView) v.findViewById(R.id.tvlocation2);
                if (strNameArray.length > 1) {
                    tvName.setText(strNameArray[0]);
                    tvName2.setText(strNameArray[1]);
                } else {
                    tvName.setText(strName);
                    tvName2.setText("");
                }

                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                // Address
                tvAddress = (TextView) v.findViewById(R.id.tvsublocation);
                if (strAddressArray.length > 1)
                    tvAddress.setText(strAddressArray[0] + " " + strAddressArray[1]);
                else
                    tvAddress.setText(strAddress);
                tvAddress.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/ITCEDSCR.TTF"), Typeface.NORMAL);
                tvAddress.setTag("Address");

                // Callback
                tvAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationAddress");
                    }
                });

                // Split into day, month and year exactly as in index 3.
                strDate = (String) android.text.format.DateFormat.format("dd MMMM yyyy", date);
                strDateArray = strDate.split("\\s+");
                tvDate = (TextView) v.findViewById(R.id.tvday);
                tvDate.setText(strDateArray[0]);
                tvDate.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvDate1 = (TextView) v.findViewById(R.id.tvmonth);
                tvDate1.setText(strDateArray[1]);
                tvDate1.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvDate2 = (TextView) v.findViewById(R.id.tvyear);
                tvDate2.setText(strDateArray[2]);
                tvDate2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                break;
            case 7:
                // Two-line name and a single compact date label; no address is shown in this
                // layout.
                v = inflater.inflate(R.layout.venue8_layout, container, false);
                v.setTag("p8");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvlocation1);
                tvName2 = (TextView) v.findViewById(R.id.tvlocation2);
                if (strNameArray.length > 1) {
                    tvName.setText(strNameArray[0]);
                    tvName2.setText(strNameArray[1]);
                } else {
                    tvName.setText(strName);
                    tvName2.setText("");
                }

                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                tvDate = (TextView) v.findViewById(R.id.tvdate);
                // "dd.MM.yy" gives two digits for day, month and year joined by dots, eight
                // characters in all.
                strDate = (String) android.text.format.DateFormat.format("dd.MM.yy", date);
                tvDate.setText(strDate);
                tvDate.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                break;
            case 8:
                // Like index 7, except the name labels use the Lobster font while the date keeps
                // the same font as index 7.
                v = inflater.inflate(R.layout.venue9_layout, container, false);

                v.setTag("p9");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvlocation1);
                tvName2 = (TextView) v.findViewById(R.id.tvlocation2);
                if (strNameArray.length > 1) {
                    tvName.setText(strNameArray[0]);
                    tvName2.setText(strNameArray[1]);
                } else {
                    tvName.setText(strName);
                    tvName2.setText("");
                }

                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/Lobster_1.3.otf"), Typeface.NORMAL);
                tvName2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/Lobster_1.3.otf"), Typeface.NORMAL);
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                tvDate = (TextView) v.findViewById(R.id.tvdate);
                strDate = (String) android.text.format.DateFormat.format("dd.MM.yy", date);
                tvDate.setText(strDate);
                tvDate.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                break;
            case 9:
                // Same as index 7 with its own layout: two-line name, compact dotted date, no
                // address.
                v = inflater.inflate(R.layout.venue10_layout, container, false);
                v.setTag("p10");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvlocation1);
                tvName2 = (TextView) v.findViewById(R.id.tvlocation2);
                if (strNameArray.length > 1) {
                    tvName.setText(strNameArray[0]);
                    tvName2.setText(strNameArray[1]);
                } else {
                    tvName.setText(strName);
                    tvName2.setText("");
                }

                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                tvDate = (TextView) v.findViewById(R.id.tvdate);
                strDate = (String) android.text.format.DateFormat.format("dd.MM.yy", date);
                tvDate.setText(strDate);
                tvDate.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                break;
            case 10:
                // One-line name in the Lobster font and a dotted date that, unlike the other
                // dotted cases, keeps the four-digit year.
                v = inflater.inflate(R.layout.venue11_layout, container, false);
                v.setTag("p11");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvlocation);
                if (strNameArray.length > 1)
                    tvName.setText(strNameArray[0] + " " + strNameArray[1]);
                else
                    tvName.setText(strName);

                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/Lobster_1.3.otf"), Typeface.NORMAL);
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                tvDate = (TextView) v.findViewById(R.id.tvdate);
                // "dd.MM.yyyy" is ten characters: two-digit day and month, then the full year.
                strDate = (String) android.text.format.DateFormat.format("dd.MM.yyyy", date);
                tvDate.setText(strDate);

                tvDate.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                break;
            case 11:
                // Two-line name, one-line joined address and the compact two-digit-year date in
                // one view.
                v = inflater.inflate(R.layout.venue12_layout, container, false);
                v.setTag("p12");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvlocation1);
                tvName2 = (TextView) v.findViewById(R.id.tvlocation2);
                if (strNameArray.length > 1) {
                    tvName.setText(strNameArray[0]);
                    tvName2.setText(strNameArray[1]);
                } else {
                    tvName.setText(strName);
                    tvName2.setText("");
                }

                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                // Address
                tvAddress = (TextView) v.findViewById(R.id.tvsublocation);
                if (strAddressArray.length > 1)
                    tvAddress.setText(strAddressArray[0] + " " + strAddressArray[1]);
                else
                    tvAddress.setText(strAddress);
                tvAddress.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/ITCEDSCR.TTF"), Typeface.NORMAL);
                tvAddress.setTag("Address");

                // Callback
                tvAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationAddress");
                    }
                });
                // Read after the address listener is set; the date here is a single label, not the
                // three-part split.
                tvDate = (TextView) v.findViewById(R.id.tvdate);
                strDate = (String) android.text.format.DateFormat.format("dd.MM.yy", date);
                tvDate.setText(strDate);
                tvDate.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                break;
            case 12:
                // Two-line name plus the three-part date, with no address label.
                v = inflater.inflate(R.layout.venue13_layout, container, false);
                v.setTag("p13");

                // Name
                tvName = (TextView) v.findViewById(R.id.tvlocation1);
                tvName2 = (TextView) v.findViewById(R.id.tvlocation2);
                if (strNameArray.length > 1) {
                    tvName.setText(strNameArray[0]);
                    tvName2.setText(strNameArray[1]);
                } else {
                    tvName.setText(strName);
                    tvName2.setText("");
                }

                tvName.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                tvName.setTag("Name");

                // Callback
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modify(v, "locationName");
                    }
                });

                // Same day, month and year split as index 3, read at parts 0, 1 and 2.
                strDate = (String) android.text.format.DateFormat.format("dd MMMM yyyy", date);
                strDateArray = strDate.split("\\s+");
                tvDate = (TextView) v.findViewById(R.id.tvday);
                tvDate.setText(strDateArray[0]);
                tvDate.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);

                tvDate1 = (TextView) v.findViewById(R.id.tvmonth);
                tvDate1.setText(strDateArray[1]);
                tvDate1.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);

                tvDate2 = (TextView) v.findViewById(R.id.tvyear);
                tvDate2.setText(strDateArray[2]);
                tvDate2.setTypeface(Tools.getTypefaceRegular(ctx, "fonts/HATTEN.TTF"), Typeface.NORMAL);
                break;
        }
        // There is no default case, so an index outside 0 to 12 leaves v as null and that null is
        // what gets returned.
        return v;
    }

    /**
     * Every label listener in onCreateView funnels through here, passing the tapped label and
     * either "locationName" or "locationAddress", the same keys onCreateView reads the text from;
     * the work itself is done by the static PlaceActivity.modify.
     */
    public void modify(View view, String key) {
        PlaceActivity.modify(view, key);
    }
}
