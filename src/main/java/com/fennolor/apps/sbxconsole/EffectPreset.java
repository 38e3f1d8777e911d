/*
 * A plain mutable record: public fields, no behavior, and no copy or equals of its own. Any
 * copying or comparing is done field by field outside it.
 */
package com.fennolor.apps.sbxconsole;

/**
 * One speaker sound-mode preset. EffectsManager holds the shared instances and sends them,
 * PresetCatalog copies and compares them, AppPreferences stores the personal and button presets,
 * and the Pro Studio controls edit a copy. Levels are fractions (surround 0, 0.33, 0.66; dialog+
 * 0, 0.5, 1), bass and treble are gains of -9..9 dB with the same value as a percent of 9.
 */
public class EffectPreset
{
	public String name;

	public boolean surroundEnabled;
	public float surroundLevel;
	// 0, 1 or 2: the surround step of surroundLevel
	public float surroundIndex;

	public boolean crystalizerEnabled;
	public float crystalizerLevel;

	public boolean dialogPlusEnabled;
	public float dialogPlusLevel;

	public boolean hdsXBassEnabled;
	public int hdsXBass;
	public int hdsLevelNumber;
	public int hdsXOverFreq;
	// 1 for the BlasterX equalizer, else 0
	public float blasterXFactor;
	public int hdsUserEqEnabled;
	public float hdsUserEqBandGain;

	/**
	 * Each instance allocates its own two ten-entry arrays, all zeros at first. Assigning one
	 * array to two presets would make edits to one show in the other.
	 */
	public float[] eqBandGains = new float[10];
	public float[] eqGains = new float[10];
	// EqualizerPresets key, e.g. "Flat" or "CustomEQ"
	public String eqName;

	public float bassPercent;
	public float treblePercent;
	/**
	 * Going by the class comment's percent rule, a bass gain of -4.5 dB pairs with a bassPercent
	 * of -50.
	 */
	public float bassGain;
	public float trebleGain;

	public float volumeLeveler;

	public EffectPreset()
	{
	}
}
