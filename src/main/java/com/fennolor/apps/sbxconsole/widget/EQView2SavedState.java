/*
 * Carries the equalizer view's arrays and bass/treble values through instance-state saving. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them, and CREATOR
 * rebuilds instances from a Parcel.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class EQView2SavedState extends View.BaseSavedState {

    float[] eq_x;
    float[] eq_y;
    float[] eq_quady;
    float bass;
    float treble;
    float[] eq_freq;
    float[] eq_basstreble;

    /**
     * Used when saving; the view fills the fields right after construction.
     */
    EQView2SavedState(Parcelable superState) {

        super(superState);
    }

    private EQView2SavedState(Parcel in) {

        super(in);

        // Reads in the same order as writeToParcel; an array written as null comes back null.
        eq_x = in.createFloatArray();
        eq_y = in.createFloatArray();
        eq_quady = in.createFloatArray();
        bass = in.readFloat();
        treble = in.readFloat();
        eq_freq = in.createFloatArray();
        eq_basstreble = in.createFloatArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        super.writeToParcel(dest, flags);

        dest.writeFloatArray(eq_x);
        dest.writeFloatArray(eq_y);
        dest.writeFloatArray(eq_quady);
        dest.writeFloat(bass);
        dest.writeFloat(treble);
        dest.writeFloatArray(eq_freq);
        dest.writeFloatArray(eq_basstreble);
    }

    public static final Parcelable.Creator<EQView2SavedState> CREATOR = new Parcelable.Creator<EQView2SavedState>() {
        public EQView2SavedState createFromParcel(Parcel in) {
            return new EQView2SavedState(in);
        }

        public EQView2SavedState[] newArray(int size) {
            return new EQView2SavedState[size];
        }
    };
}
