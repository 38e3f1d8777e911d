package com.fennolor.apps.sbxconsole.widget;

import android.view.View;

// Interface callback:
public abstract interface EQView3$ValueChangedListener {
	/**
	 * eq_x and eq_y are the view's live arrays, and isBass and isTreble are the snap flags.
	 */
	public abstract void onEQValueChanged(View view, float[] eq_x, float[] eq_y, boolean isBass, boolean isTreble);
	public abstract void onStartTrackingTouch(View view);
	public abstract void onStopTrackingTouch(View view);
	public abstract void onTouchDown(View view);
	public abstract void onTouchUp(View view);
}
