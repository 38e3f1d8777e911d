package com.fennolor.apps.sbxconsole.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

// Whenever the screen rotates, the EQView widget is redrawn.
// This SavedState class helps to save the current values.
class EQView3$SavedState extends View.BaseSavedState {
	public static final Parcelable.Creator<EQView3$SavedState> CREATOR = new Parcelable.Creator<EQView3$SavedState>() {
		public EQView3$SavedState createFromParcel(Parcel in) {
			return new EQView3$SavedState(in); }
		public EQView3$SavedState[] newArray(int size) {
			return new EQView3$SavedState[size]; }
	};
	
	/**
	 * Fields are read in the same order writeToParcel writes them, so changing one side without
	 * the other corrupts the restored state.
	 */
	float[] eq_x, eq_y, eq_quady, eq_freq, eq_basstreble;
	float bass, treble;

	/**
	* Called by Creator to create saved state instances from a Parcel.
	*/
	private EQView3$SavedState(Parcel in) {
		super(in);
		
		// An array written as null by writeFloatArray reads back as null.
		eq_x = in.createFloatArray();
		eq_y = in.createFloatArray();
		eq_quady = in.createFloatArray();
		bass = in.readFloat();
		treble = in.readFloat();
		eq_freq = in.createFloatArray();
		eq_basstreble = in.createFloatArray();
	}
	
	/**
	* Creates a saved state wrapping the view's super state.
	* @param superState The saved state instance to be restored later.
	*/
	EQView3$SavedState(Parcelable superState) {
		super(superState);
	}
	
	/**
	* Called to write SavedState to a Parcel.
	* @param out The save state Parcel.
	*/
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		
		out.writeFloatArray(eq_x);
		out.writeFloatArray(eq_y);
		out.writeFloatArray(eq_quady);
		out.writeFloat(bass);
		out.writeFloat(treble);
		out.writeFloatArray(eq_freq);
		out.writeFloatArray(eq_basstreble);
	}
}
