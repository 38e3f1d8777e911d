/*
 * Carries a slider's value, range limits and main colour through a Parcel so SlideSeekBarView can
 * restore them after recreation. The Parcel constructor reads the four ints in the order
 * writeToParcel writes them, after the base class handles its superstate.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SavedState extends View.BaseSavedState {
    int value;
    int minValue;
    int maxValue;
    int color;

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };

    private SavedState(Parcel in) {
        super(in);
        this.value = in.readInt();
        this.minValue = in.readInt();
        this.maxValue = in.readInt();
        this.color = in.readInt();
    }

    SavedState(Parcelable superState) {
        super(superState);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Write order must match the reads in the Parcel constructor, or values land in the wrong
        // fields.
        out.writeInt(this.value);
        out.writeInt(this.minValue);
        out.writeInt(this.maxValue);
        out.writeInt(this.color);
    }

}
