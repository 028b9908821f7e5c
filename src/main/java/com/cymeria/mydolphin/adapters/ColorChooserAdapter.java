/*
 * Fills a list of the three LED colours in enum order, Blue, Red and Green, with one row per
 * colour and each row's label passed through the network manager's translator. The colour whose
 * index equals currentColor is drawn bold and black, and the rest normal and gray, so currentColor
 * is a position in LedColors.values(), not a colour value.
 */
package com.cymeria.mydolphin.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;

public class ColorChooserAdapter extends BaseAdapter {
    private int currentColor;
    public enum LedColors {
        Blue, Red, Green
    }

    LedColors[] colors = LedColors.values();

    Context ctx;

    public ColorChooserAdapter(Context ctx, int currentColor) {
        this.ctx = ctx;
        this.currentColor = currentColor;
    }



    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int pos) {
        return colors[pos];
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }


    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        if (view == null)
            view = View.inflate(ctx, R.layout.row_color_choose, null);
        TextView color = view.findViewById(R.id.row_color);
        color.setText(NetworkManager.getInstance(ctx).translateString(colors[position] + ""));
        // Both branches set the typeface and the text colour, because a recycled row may still
        // carry the other style.
        if(currentColor==position){
            color.setTypeface(color.getTypeface(), Typeface.BOLD);
            color.setTextColor(ContextCompat.getColor(ctx, R.color.black));
        } else {
            color.setTypeface(Typeface.create(color.getTypeface(), Typeface.NORMAL));
            color.setTextColor(ContextCompat.getColor(ctx, R.color.disabled_gray));
        }


        return view;
    }


    /**
     * Builds a fresh row on every call, with no reuse, translation or highlighting, and shows the
     * raw enum name, such as "Green" for position 2.
     */
    public View getView(final int position) {

        View view;

        view = View.inflate(ctx, R.layout.row_color_choose, null);


        TextView color = view.findViewById(R.id.row_color);
        color.setText(colors[position] + "");



        return view;
    }
}
