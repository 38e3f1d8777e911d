/*
 * String array adapter that restyles each row it returns. Both the closed spinner view and the
 * drop-down rows get the same gravity, the sans-serif-light typeface and a shadow. Their text size
 * is 14 on phone layouts and 18 otherwise. Drop-down rows also get the highlight background. Rows
 * are cast to TextView.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class StyledSpinnerAdapter extends ArrayAdapter<String> {
    final SpeakerSettingsActivity activity;

    StyledSpinnerAdapter(SpeakerSettingsActivity owner, Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.activity = owner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Styling is applied on every call, recycled convertView rows included, so each property
        // set here overwrites whatever a reused view held.
        View view = super.getDropDownView(position, convertView, parent);
        ((TextView) view).setGravity(17);
        ((TextView) view).setBackgroundResource(R.drawable.drawerlist_item_highlight);
        ((TextView) view).setTypeface(Typeface.create("sans-serif-light", 0));
        // isPhoneLayout is read on every call, so a change takes effect on the next rows drawn.
        if (activity.isPhoneLayout) {
            ((TextView) view).setTextSize(14.0f);
        } else {
            ((TextView) view).setTextSize(18.0f);
        }
        ((TextView) view).setShadowLayer(2.0f, 0.0f, 2.0f, -2147483648);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view).setGravity(17);
        ((TextView) view).setTypeface(Typeface.create("sans-serif-light", 0));
        if (activity.isPhoneLayout) {
            ((TextView) view).setTextSize(14.0f);
        } else {
            ((TextView) view).setTextSize(18.0f);
        }
        ((TextView) view).setShadowLayer(2.0f, 0.0f, 2.0f, -2147483648);
        return view;
    }
}
