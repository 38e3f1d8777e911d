package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.apps.sbxconsole.widget.DialIndicatorView;

/**
 * Caches a main list card's views (speaker, crystal voice and megaphone cards and their footers).
 * A recycled card is reused only when its position and dataVersion still match.
 */
class CardViewHolder {
    final BaseAdapter adapter;
    int position;
    int dataVersion;
    TextView title;
    TextView description;
    TextView text;
    ImageView icon;
    ImageView eqDial;
    DialIndicatorView bassDial;
    DialIndicatorView trebleDial;
    DialIndicatorView surroundDial;
    DialIndicatorView dialogPlusDial;
    TextView eqValue;
    TextView bassValue;
    TextView trebleValue;
    TextView surroundValue;
    TextView dialogPlusValue;
    LinearLayout midLayout;
    LinearLayout expandableLayout;
    ImageButton expandButton;
    View scrollView;
    View eqLayout;
    View bassLayout;
    View trebleLayout;
    View surroundLayout;
    View dialogPlusLayout;
    View extraView;
    Object extraData;

    CardViewHolder(BaseAdapter cardAdapter) {
        adapter = cardAdapter;
        position = -1;
        dataVersion = -1;
    }
}
