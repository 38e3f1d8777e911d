/*
 * Each getter and setter becomes one AudioEffect getParameter or setParameter call with int
 * arrays. The parameter array holds the id, plus the band for per-band EQ values, and the value
 * array holds one int. Every status goes through checkStatus, so a rejected call throws rather
 * than being ignored. The effect is created by its implementation UUID with a null type, so only
 * that UUID selects it. The band setters write one call per band and stop at the first failure.
 */
package com.ralnemex.media.audiofx;

import android.media.audiofx.AudioEffect;

import java.util.UUID;

/**
 * Wraps the XFiAudio engine: HDS (with X-Bass, crossovers and a user EQ), Expand SE,
 * Crystalizer and DynamX (dialog enhancement and smart volume). Present only on some phones; the
 * constructor throws where the engine is missing. Each setter writes one engine parameter.
 */
public class XFiAudio extends AudioEffect
{
	private static final String TAG = "XFiAudio";

	/*
	 * The identifier of the XFiAudio effect
	 */
	private static final UUID EFFECT_IID_XFI = UUID.fromString("f8b3e1c0-9b45-11e1-a8e6-0002a5d5c51b");

	/*
	 * Parameters. Values are 4-byte ints; booleans are 1 or 0. The user EQ parameters take the
	 * band as a second parameter word.
	 */
	public static final int HDS_ENABLED = 0;
	public static final int HDS_LEVEL = 1;
	public static final int HDS_XBASS_ENABLED = 2;
	public static final int HDS_INTERNAL_XOVER_FREQUENCY = 3;
	public static final int HDS_EXTERNAL_XOVER_FREQUENCY = 4;
	public static final int HDS_USER_EQ_ENABLED = 5;
	public static final int HDS_USER_EQ_NUMBER_OF_BANDS = 6;
	public static final int HDS_USER_EQ_CENTRE_FREQUENCY = 7;
	public static final int HDS_USER_EQ_LEVEL = 8;
	public static final int EXPAND_SE_ENABLED = 9;
	public static final int EXPAND_SE_LEVEL = 10;
	public static final int CRYSTALIZER_ENABLED = 11;
	public static final int CRYSTALIZER_LEVEL = 12;
	public static final int DYNAMX_ENABLED = 13;
	public static final int DYNAMX_DA_ENABLED = 14;
	public static final int DYNAMX_DA_STRENGTH = 15;
	public static final int DYNAMX_SVM_ENABLED = 16;
	public static final int DYNAMX_SVM_STRENGTH = 17;
	/**
	 * Parameter ids run from 0 to 18 and are always the first word of the parameter array.
	 */
	public static final int DYNAMX_MODE = 18;

	// Helper methods
	private int getParam(int param) {
		// The status is checked before v[0] is read, so an error throws rather than returning 0.
		int[] p = new int[1];
		p[0] = param;
		int[] v = new int[1];
		checkStatus(getParameter(p, v));
		return v[0];
	}

	private void setParam(int param, int value) {
		int[] v = new int[1];
		int[] p = new int[1];
		p[0] = param;
		v[0] = value;
		checkStatus(setParameter(p, v));
	}

	private void setBandParams(int param, int startBand, int[] values) {
		for (int i = 0; i < values.length; i++) {
			// Each band is its own call with the two-word parameter {param, band}. For example,
			// startBand 2 with three values writes bands 2, 3 and 4. An exception leaves the bands
			// before it already written.
			int[] p = new int[] { param, startBand + i };
			int[] v = new int[] { values[i] };
			checkStatus(setParameter(p, v));
		}
	}

	/**
	 * Constructor.
	 * @param audioSession system wide audio session identifier, 0 for the output mix.
	 * @throws IllegalArgumentException
	 * @throws UnsupportedOperationException where the engine is missing
	 * @throws RuntimeException
	 */
	public XFiAudio(int audioSession) {
		// Priority 0; with the null type, EFFECT_IID_XFI alone picks the effect.
		super(EFFECT_TYPE_NULL, EFFECT_IID_XFI, 0, audioSession);
	}

	public boolean getHDSEnabled() {
		// Any nonzero value reads as enabled.
		return getParam(HDS_ENABLED) != 0;
	}

	public void setHDSEnabled(boolean enabled) {
		setParam(HDS_ENABLED, enabled ? 1 : 0);
	}

	public void setHDSLevel(int level) {
		// No range is checked here, so the value goes to the engine as is, and a rejection comes
		// back through checkStatus as an exception.
		setParam(HDS_LEVEL, level);
	}

	public void setHDSXBassEnabled(boolean enabled) {
		setParam(HDS_XBASS_ENABLED, enabled ? 1 : 0);
	}

	public void setHDSInternalXOverFrequency(int frequency) {
		setParam(HDS_INTERNAL_XOVER_FREQUENCY, frequency);
	}

	public void setHDSExternalXOverFrequency(int frequency) {
		setParam(HDS_EXTERNAL_XOVER_FREQUENCY, frequency);
	}

	public void setHDSUserEQEnabled(boolean enabled) {
		setParam(HDS_USER_EQ_ENABLED, enabled ? 1 : 0);
	}

	public void setHDSUserEQNumberOfBands(int bands) {
		// The band setters do not check their bands against this count.
		setParam(HDS_USER_EQ_NUMBER_OF_BANDS, bands);
	}

	/**
	 * @param startBand the band of frequencies[0]; each next value goes to the next band.
	 */
	public void setHDSUserEQCentreFrequencies(int startBand, int[] frequencies) {
		setBandParams(HDS_USER_EQ_CENTRE_FREQUENCY, startBand, frequencies);
	}

	/**
	 * @param startBand the band of levels[0]; levels are in hundredths of a dB.
	 */
	public void setHDSUserEQLevels(int startBand, int[] levels) {
		setBandParams(HDS_USER_EQ_LEVEL, startBand, levels);
	}

	public void setExpandSEEnabled(boolean enabled) {
		setParam(EXPAND_SE_ENABLED, enabled ? 1 : 0);
	}

	public void setExpandSELevel(int level) {
		setParam(EXPAND_SE_LEVEL, level);
	}

	public void setCrystalizerEnabled(boolean enabled) {
		setParam(CRYSTALIZER_ENABLED, enabled ? 1 : 0);
	}

	public void setCrystalizerLevel(int level) {
		setParam(CRYSTALIZER_LEVEL, level);
	}

	public void setDynamXEnabled(boolean enabled) {
		setParam(DYNAMX_ENABLED, enabled ? 1 : 0);
	}

	public void setDynamXDAEnabled(boolean enabled) {
		setParam(DYNAMX_DA_ENABLED, enabled ? 1 : 0);
	}

	public void setDynamXDAStrength(int strength) {
		setParam(DYNAMX_DA_STRENGTH, strength);
	}

	public void setDynamXSVMEnabled(boolean enabled) {
		setParam(DYNAMX_SVM_ENABLED, enabled ? 1 : 0);
	}

	public void setDynamXSVMStrength(int strength) {
		setParam(DYNAMX_SVM_STRENGTH, strength);
	}

	public void setDynamXMode(int mode) {
		// Passed through unchecked, like the other int setters.
		setParam(DYNAMX_MODE, mode);
	}
}
