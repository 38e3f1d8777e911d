/*
 * Reads and writes the app's persisted settings through two Android SharedPreferences files:
 * "SbxConsole", whose values are guarded by a stored "version" integer, and "SbxConsole_SYNC",
 * which holds sound settings and effect presets and is never version-checked. Most getters on the
 * first file compare the stored version with VERSION. On a mismatch they log a warning, wipe the
 * entire file through clearPreferences, and return the getter's built-in default. Writers to the
 * first file stamp the current version beside their value, while most writers to the second file
 * refresh "sync_timestamp" with the current time in milliseconds. Every public method is static
 * synchronized, so calls within one process run one at a time on the class lock.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;

/**
 * Holds no instance state. Each call opens its preference file by name through the given Context,
 * so callers need no setup and no call order beyond passing a usable Context.
 */
public class AppPreferences {
	/**
	 * Null sentinel used as the default for string settings. A string getter therefore returns
	 * null both when the key was never saved and after a version mismatch wiped the file.
	 */
	public static final String NO_STRING = null;

	/**
	 * Stamped into "version" by the writers of the "SbxConsole" file and compared by its getters.
	 * If this number changes, the next versioned read on data that already holds the old stamp
	 * clears every key in that file, including keys unrelated to the getter called.
	 */
	private static final int VERSION = 100; 
	
	/**
	 * A missing "version" key reads as VERSION itself, so an empty or freshly cleared file counts
	 * as matching; only a stored, different number triggers the wipe. For example, a stored 99
	 * against 100 logs "version mismatch 99 100", clears the file and returns null.
	 */
	public static synchronized String getBluetoothDeviceName(Context context) {
		String bluetoothDeviceName = NO_STRING;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			bluetoothDeviceName	= defaultPrefs.getString("bluetooth_devicename", NO_STRING);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			// The clear removes every key of "SbxConsole", not just the device name, and the
			// method still returns null rather than rereading.
			clearPreferences(defaultPrefs);
		}
		
		return bluetoothDeviceName;
	}

	/**
	 * Stores the name together with the current version so the next getter passes its check.
	 * Passing null to putString removes the key, so the getter then returns NO_STRING.
	 */
	public static synchronized void saveBluetoothDeviceName(Context context, String bluetoothDeviceName) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putString("bluetooth_devicename", bluetoothDeviceName);
		// On API level 9 and later, apply updates the in-memory values at once and writes to disk
		// in the background without blocking the caller. Lower levels use commit, which writes
		// synchronously.
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	/**
	 * Uses the same version check as the device-name getter, over "bluetooth_deviceaddress".
	 * Returns null when the key is unset or when the check wipes the file.
	 */
	public static synchronized String getBluetoothDeviceAddress(Context context) {
		String bluetoothDeviceAddress = NO_STRING;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			bluetoothDeviceAddress	= defaultPrefs.getString("bluetooth_deviceaddress", NO_STRING);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}
		
		return bluetoothDeviceAddress;
	}

	public static synchronized void saveBluetoothDeviceAddress(Context context, String bluetoothDeviceAddress) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putString("bluetooth_deviceaddress", bluetoothDeviceAddress);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}
	
	/**
	 * Reads "lastused_sbxbluetooth_deviceaddress", a key separate from the one
	 * getBluetoothDeviceAddress reads, so the two addresses can differ. Returns null when unset or
	 * after a wipe.
	 */
	public static synchronized String getLastUsedBluetoothDeviceAddress(Context context) {
		String lastusedbluetoothDeviceAddress = NO_STRING;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			lastusedbluetoothDeviceAddress	= defaultPrefs.getString("lastused_sbxbluetooth_deviceaddress", NO_STRING);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}
		
		return lastusedbluetoothDeviceAddress;
	}

	public static synchronized void saveLastUsedBluetoothDeviceAddress(Context context, String lastusedbluetoothDeviceAddress) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putString("lastused_sbxbluetooth_deviceaddress", lastusedbluetoothDeviceAddress);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}
	
	/**
	 * Returns false when the flag was never set or when a version mismatch clears the file, so
	 * after a wipe callers see the step as not done again.
	 */
	public static synchronized boolean isAutoExpandDone(Context context) {
		boolean done = false;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			done = defaultPrefs.getBoolean("autoexpand_done", false);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}
		
		return done;
	}

	public static synchronized void setAutoExpandDone(Context context, boolean done) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putBoolean("autoexpand_done", done);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	/**
	 * Stored under "sync_account" in the versioned file, so a version mismatch found by any
	 * versioned getter erases it too.
	 */
	public static synchronized void saveSyncAccount(Context context, String account) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putString("sync_account", account);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	public static synchronized String getSyncAccount(Context context) {
		String syncAccount = NO_STRING;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			syncAccount	= defaultPrefs.getString("sync_account", NO_STRING);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}

		return syncAccount;
	}
	
	public static synchronized void setSyncEnabled(Context context, boolean enabled) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putBoolean("sync_enable", enabled);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	/**
	 * Defaults to false, both for an unset key and after a version wipe.
	 */
	public static synchronized boolean isSyncEnabled(Context context) {
		boolean enabled = false;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			enabled = defaultPrefs.getBoolean("sync_enable", false);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}

		return enabled;
	}

	/**
	 * Returns false when unset or after a wipe, so setup reads as not done once the versioned file
	 * is cleared.
	 */
	public static synchronized boolean isSyncAdapterSetupDone(Context context) {
		boolean done = false;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			done = defaultPrefs.getBoolean("syncadapter_setupdone", false);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}

		return done;
	}

	public static synchronized void setSyncAdapterSetupDone(Context context, boolean done) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putBoolean("syncadapter_setupdone", done);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	/**
	 * Writes only the file name, under "checkfirmware_file". The check time is kept separately by
	 * saveFirmwareCheckTime under "checkfirmware_time".
	 */
	public static synchronized void saveCheckFirmwareFile(Context context, String filename) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putString("checkfirmware_file", filename);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	public static synchronized void saveFirmwareCheckTime(Context context, long time) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putLong("checkfirmware_time", time);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}	

	/**
	 * Returns 0 when no time was saved or after a version wipe; 0 is earlier than any positive
	 * saved time.
	 */
	public static synchronized long getCheckFirmwareTime(Context context) {
		long time = 0;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			time = defaultPrefs.getLong("checkfirmware_time", 0);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}
		
		return time;
	}

	public static synchronized void setEnabled(Context context, boolean enabled) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putBoolean("enable", enabled);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	/**
	 * Unlike the other flags, this one defaults to true, both when "enable" is unset and when a
	 * version mismatch wipes the file. The setting therefore reads as on until setEnabled(false)
	 * is saved.
	 */
	public static synchronized boolean isEnabled(Context context) {
		boolean enabled = true;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			enabled = defaultPrefs.getBoolean("enable", true);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}

		return enabled;
	}

	/**
	 * The keys carry a "_v2" suffix; isWalkthrough1Done reads only this exact key, so flags stored
	 * under any other name are ignored.
	 */
	public static synchronized void setWalkthrough1Done(Context context, boolean done) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putBoolean("walkthrough1_done_v2", done);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	public static synchronized void setWalkthrough2Done(Context context, boolean done) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putBoolean("walkthrough2_done_v2", done);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	/**
	 * Returns false when the flag is unset or the file was wiped on a version mismatch;
	 * isWalkthrough2Done below behaves the same for "walkthrough2_done_v2".
	 */
	public static synchronized boolean isWalkthrough1Done(Context context) {
		boolean done = false;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			done = defaultPrefs.getBoolean("walkthrough1_done_v2", false);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}

		return done;
	}

	public static synchronized boolean isWalkthrough2Done(Context context) {
		boolean done = false;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			done = defaultPrefs.getBoolean("walkthrough2_done_v2", false);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}

		return done;
	}

	public static synchronized void saveSpeaker(Context context, String speaker) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putString("speaker", speaker);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	/**
	 * Returns null when no speaker was saved or after a version wipe; the megaphone and crystal
	 * voice getters below follow the same rule for their own keys.
	 */
	public static synchronized String getSpeaker(Context context) {
		String speaker = NO_STRING;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			speaker	= defaultPrefs.getString("speaker", NO_STRING);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}

		return speaker;
	}

	public static synchronized void saveMegaphone(Context context, String megaphone) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putString("megaphone", megaphone);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	public static synchronized String getMegaphone(Context context) {
		String megaphone = NO_STRING;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			megaphone	= defaultPrefs.getString("megaphone", NO_STRING);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}

		return megaphone;
	}

	public static synchronized void saveCrystalVoice(Context context, String crystalVoice) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putString("crystalvoice", crystalVoice);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	public static synchronized String getCrystalVoice(Context context) {
		String crystalVoice = NO_STRING;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			crystalVoice	= defaultPrefs.getString("crystalvoice", NO_STRING);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}

		return crystalVoice;
	}

	/**
	 * Stores the tab as an int under "tab", in the same edit as the "version" int that keeps later
	 * reads valid.
	 */
	public static synchronized void saveTab(Context context, int tab) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putInt("version", VERSION);
		prefEditor.putInt("tab", tab);
		if (Build.VERSION.SDK_INT >= 9 ) {
			prefEditor.apply();
		} else {
			prefEditor.commit();
		}
	}

	/**
	 * Returns 0 when unset or after a wipe. The stored value is returned without any range check,
	 * so callers must bound it to their own tab count.
	 */
	public static synchronized int getTab(Context context) {
		int tab = 0;
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		int version = defaultPrefs.getInt("version", AppPreferences.VERSION);
		if (version == AppPreferences.VERSION) {
			tab	= defaultPrefs.getInt("tab", 0);
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			clearPreferences(defaultPrefs);
		}

		return tab;
	}

	/**
	 * Writes to "SbxConsole_SYNC" with a synchronous commit and no version stamp. The sound and
	 * preset savers in that file overwrite this value with the current time in milliseconds each
	 * time they save.
	 */
	public static synchronized void saveSyncTimestamp(Context context, String timestamp) {
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = syncPrefs.edit();
		
		prefEditor.putString("sync_timestamp", timestamp);
		prefEditor.commit();
	}

	/**
	 * Returns the string "0" when no timestamp exists. The value is whatever string was saved; it
	 * is not parsed here.
	 */
	public static synchronized String getSyncTimestamp(Context context) {
		String syncTimestamp = "0";
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);

		syncTimestamp	= syncPrefs.getString("sync_timestamp", "0");

		return syncTimestamp;
	}

	/**
	 * Updates the sound mode and the sync timestamp in one edit and commits it synchronously
	 * before starting ConsoleService. The new values are therefore already in the file when the
	 * service reads it.
	 */
	public static synchronized void saveSpeakerSoundMode(Context context, String soundMode) {
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = syncPrefs.edit();
		
		prefEditor.putString("speaker_soundmode", soundMode);
		prefEditor.putString("sync_timestamp", String.valueOf(System.currentTimeMillis()));
		prefEditor.commit();

    	// Notify send
		Intent notifyIntent = new Intent(context, ConsoleService.class);
		// Both extras are set to true on the intent passed to startService.
		notifyIntent.putExtra("notify", true);
		notifyIntent.putExtra("fire_notification", true);
		context.startService(notifyIntent);
	}

	/**
	 * Defaults to "BlasterX" when nothing was saved; no version check applies to this file.
	 */
	public static synchronized String getSpeakerSoundMode(Context context) {
		String soundMode = "BlasterX";
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);

		soundMode	= syncPrefs.getString("speaker_soundmode", "BlasterX");

		return soundMode;
	}

	/**
	 * Stamps "sync_timestamp" with System.currentTimeMillis as a decimal string. Unlike
	 * saveSpeakerSoundMode, it starts no service.
	 */
	public static synchronized void saveSpeakerSvm(Context context, String svm) {
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = syncPrefs.edit();
		
		prefEditor.putString("speaker_svm", svm);
		prefEditor.putString("sync_timestamp", String.valueOf(System.currentTimeMillis()));
		prefEditor.commit();
	}

	/**
	 * Defaults to "Auto" when nothing was saved.
	 */
	public static synchronized String getSpeakerSvm(Context context) {
		String svm = "Auto";
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);

		svm	= syncPrefs.getString("speaker_svm", "Auto");

		return svm;
	}

	public static synchronized void saveCrystalVoiceSvm(Context context, String svm) {
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = syncPrefs.edit();
		
		prefEditor.putString("crystalvoice_svm", svm);
		prefEditor.putString("sync_timestamp", String.valueOf(System.currentTimeMillis()));
		prefEditor.commit();
	}

	/**
	 * Defaults to "Near" when nothing was saved.
	 */
	public static synchronized String getCrystalVoiceSvm(Context context) {
		String svm = "Near";
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);

		svm	= syncPrefs.getString("crystalvoice_svm", "Near");

		return svm;
	}

	/**
	 * Defaults to "OmniDirection" when nothing was saved.
	 */
	public static synchronized String getCrystalVoiceVoiceFocus(Context context) {
		String voiceFocus = "OmniDirection";
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);

		voiceFocus	= syncPrefs.getString("crystalvoice_voicefocus", "OmniDirection");

		return voiceFocus;
	}
	
	/**
	 * Writes the voice focus and a fresh sync timestamp in one synchronous commit, so both values
	 * change together.
	 */
	public static synchronized void saveCrystalVoiceVoiceFocus(Context context, String voiceFocus) {
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = syncPrefs.edit();
		
		prefEditor.putString("crystalvoice_voicefocus", voiceFocus);
		prefEditor.putString("sync_timestamp", String.valueOf(System.currentTimeMillis()));
		prefEditor.commit();
	}
	
	/**
	 * Writes "lastused_timestamp" into the versioned file with a synchronous commit but without
	 * stamping "version". A later version mismatch found by any versioned getter still erases it.
	 */
	public static synchronized void saveLastUsedTimestamp(Context context, String timestamp) {
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		
		prefEditor.putString("lastused_timestamp", timestamp);
		prefEditor.commit();
	}

	/**
	 * Reads without the version check and returns "0" when the key is absent.
	 */
	public static synchronized String getLastUsedTimestamp(Context context) {
		String timestamp = "0";
		SharedPreferences defaultPrefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);
		timestamp	= defaultPrefs.getString("lastused_timestamp", "0");
		return timestamp;
	}

	/**
	 * Stores preset p under keys "custom" + btn + "_" + field, e.g. btn 2 gives
	 * "custom2_GraphEqGains0". p and p.eqGains must be non-null, or the puts throw before
	 * anything is committed.
	 */
	public static synchronized void saveCustomPreset(Context context, int btn, EffectPreset p) {
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = syncPrefs.edit();

		prefEditor.putString("custom" + btn + "_Name", p.name);
		prefEditor.putBoolean("custom" + btn + "_IsSurroundEnabled", p.surroundEnabled);
		prefEditor.putFloat("custom" + btn + "_SurroundStrength", p.surroundLevel);
		prefEditor.putFloat("custom" + btn + "_SurroundMode", p.surroundIndex);
		prefEditor.putBoolean("custom" + btn + "_IsCrystalizerEnabled", p.crystalizerEnabled);
		prefEditor.putFloat("custom" + btn + "_CrystalizerLevel", p.crystalizerLevel);
		prefEditor.putBoolean("custom" + btn + "_IsDialogPlusEnabled", p.dialogPlusEnabled);
		prefEditor.putFloat("custom" + btn + "_DialogPlusStrength", p.dialogPlusLevel);
		prefEditor.putBoolean("custom" + btn + "_IsHdSpeakerEnabled", p.hdsXBassEnabled);
		prefEditor.putFloat("custom" + btn + "_HdsXbassEnabled", p.hdsXBass);
		prefEditor.putFloat("custom" + btn + "_HdsLevel", p.hdsLevelNumber);
		prefEditor.putFloat("custom" + btn + "_HdsXOverFreq", p.hdsXOverFreq);
		prefEditor.putFloat("custom" + btn + "_GraphEqMode", p.blasterXFactor);
		prefEditor.putFloat("custom" + btn + "_GraphEqEnabled", p.hdsUserEqEnabled);
		prefEditor.putFloat("custom" + btn + "_GraphEqPreampGain", p.hdsUserEqBandGain);

		// The gain count is stored as a float, so 10 gains become 10.0f. loadCustomPreset casts it
		// back to int and reads keys GraphEqGains0 through GraphEqGains9. Int fields such as
		// hdsXBass also go through putFloat, so their loads cast back with truncation.
		prefEditor.putFloat("custom" + btn + "_GraphEqGains.length", p.eqGains.length);
		for (int x = 0; x < p.eqGains.length; ++x) {
			prefEditor.putFloat("custom" + btn + "_GraphEqGains" + x, p.eqGains[x]);
		}
		
		prefEditor.putString("custom" + btn + "_GraphEqName", p.eqName);

		prefEditor.putFloat("custom" + btn + "_Bass", p.bassPercent);
		prefEditor.putFloat("custom" + btn + "_Treble", p.treblePercent);
		prefEditor.putFloat("custom" + btn + "_BassGain", p.bassGain);
		prefEditor.putFloat("custom" + btn + "_TrebleGain", p.trebleGain);

		// Saving a preset refreshes the shared sync timestamp, like the other sync-file savers.
		prefEditor.putString("sync_timestamp", String.valueOf(System.currentTimeMillis()));
		
		// commit writes synchronously, so the whole preset is on disk when the method returns.
		prefEditor.commit();
	}

	/**
	 * Builds a new preset from keys "custom" + btn + "_…", and each missing key falls back to its
	 * own default. For example, the crystalizer defaults to enabled at 0.65, the HDS level to 50
	 * and the crossover to 150. An unsaved slot therefore still yields a complete preset, with a
	 * null name.
	 */
	public static synchronized EffectPreset loadCustomPreset(Context context, int btn) {
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);

		EffectPreset p = new EffectPreset();
		if (p != null) {
			p.name = syncPrefs.getString("custom" + btn + "_Name", null);
			p.surroundEnabled = syncPrefs.getBoolean("custom" + btn + "_IsSurroundEnabled", false);
			p.surroundLevel = syncPrefs.getFloat("custom" + btn + "_SurroundStrength", 0.0f);
			p.surroundIndex = syncPrefs.getFloat("custom" + btn + "_SurroundMode", 0.0f);
			p.crystalizerEnabled = syncPrefs.getBoolean("custom" + btn + "_IsCrystalizerEnabled", true);
			p.crystalizerLevel = syncPrefs.getFloat("custom" + btn + "_CrystalizerLevel", 0.65f);
			p.dialogPlusEnabled = syncPrefs.getBoolean("custom" + btn + "_IsDialogPlusEnabled", false);
			p.dialogPlusLevel = syncPrefs.getFloat("custom" + btn + "_DialogPlusStrength", 0.0f);
			p.hdsXBassEnabled = syncPrefs.getBoolean("custom" + btn + "_IsHdSpeakerEnabled", true);
			// The stored float is cast to int, which truncates toward zero: a stored 150.9f
			// becomes 150.
			p.hdsXBass = (int) syncPrefs.getFloat("custom" + btn + "_HdsXbassEnabled", 1.0f);
			p.hdsLevelNumber = (int) syncPrefs.getFloat("custom" + btn + "_HdsLevel", 50.0f);
			p.hdsXOverFreq = (int) syncPrefs.getFloat("custom" + btn + "_HdsXOverFreq", 150f);
			p.blasterXFactor = syncPrefs.getFloat("custom" + btn + "_GraphEqMode", 0.0f);
			p.hdsUserEqEnabled = (int) syncPrefs.getFloat("custom" + btn + "_GraphEqEnabled", 1.0f);
			p.hdsUserEqBandGain = syncPrefs.getFloat("custom" + btn + "_GraphEqPreampGain", 0.0f);

			// With no stored length, 10 gains are read, each defaulting to 0.0f.
			int size = (int) syncPrefs.getFloat("custom" + btn + "_GraphEqGains.length", 10.0f);
			// Caps the array at 10 entries: a preset saved with 15 gains loads only GraphEqGains0
			// to GraphEqGains9.
			if (size > 10) size = 10;
			// A stored length of 0 or less leaves eqGains as EffectPreset starts it.
			if (size > 0) {
				try {
					float[] gains = new float[size]; 
					for (int x = 0; x < size; ++x) {
						gains[x] = syncPrefs.getFloat("custom" + btn + "_GraphEqGains" + x, 0.0f);
					}
					p.eqGains = gains;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The EQ name falls back to "CustomEQ", while the preset name above falls back to
			// null.
			p.eqName = syncPrefs.getString("custom" + btn + "_GraphEqName", "CustomEQ");

			p.bassPercent = syncPrefs.getFloat("custom" + btn + "_Bass", 0.0f);
			p.treblePercent = syncPrefs.getFloat("custom" + btn + "_Treble", 0.0f);
			p.bassGain = syncPrefs.getFloat("custom" + btn + "_BassGain", 0.0f);
			p.trebleGain = syncPrefs.getFloat("custom" + btn + "_TrebleGain", 0.0f);
		}

		return p;
	}

	/**
	 * Uses the same layout, defaults and gain cap as loadCustomPreset, but reads keys prefixed
	 * "mybutton" + btn. saveCustomPreset writes only "custom" keys, so it never changes what this
	 * method returns.
	 */
	public static synchronized EffectPreset loadMyButtonPreset(Context context, int btn) {
		SharedPreferences syncPrefs = context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);

		EffectPreset p = new EffectPreset();
		if (p != null) {
			p.name = syncPrefs.getString("mybutton" + btn + "_Name", null);
			p.surroundEnabled = syncPrefs.getBoolean("mybutton" + btn + "_IsSurroundEnabled", false);
			p.surroundLevel = syncPrefs.getFloat("mybutton" + btn + "_SurroundStrength", 0.0f);
			p.surroundIndex = syncPrefs.getFloat("mybutton" + btn + "_SurroundMode", 0.0f);
			p.crystalizerEnabled = syncPrefs.getBoolean("mybutton" + btn + "_IsCrystalizerEnabled", true);
			p.crystalizerLevel = syncPrefs.getFloat("mybutton" + btn + "_CrystalizerLevel", 0.65f);
			p.dialogPlusEnabled = syncPrefs.getBoolean("mybutton" + btn + "_IsDialogPlusEnabled", false);
			p.dialogPlusLevel = syncPrefs.getFloat("mybutton" + btn + "_DialogPlusStrength", 0.0f);
			p.hdsXBassEnabled = syncPrefs.getBoolean("mybutton" + btn + "_IsHdSpeakerEnabled", true);
			p.hdsXBass = (int) syncPrefs.getFloat("mybutton" + btn + "_HdsXbassEnabled", 1.0f);
			p.hdsLevelNumber = (int) syncPrefs.getFloat("mybutton" + btn + "_HdsLevel", 50.0f);
			p.hdsXOverFreq = (int) syncPrefs.getFloat("mybutton" + btn + "_HdsXOverFreq", 150f);
			p.blasterXFactor = syncPrefs.getFloat("mybutton" + btn + "_GraphEqMode", 0.0f);
			p.hdsUserEqEnabled = (int) syncPrefs.getFloat("mybutton" + btn + "_GraphEqEnabled", 1.0f);
			p.hdsUserEqBandGain = syncPrefs.getFloat("mybutton" + btn + "_GraphEqPreampGain", 0.0f);

			int size = (int) syncPrefs.getFloat("mybutton" + btn + "_GraphEqGains.length", 10.0f);
			// Applies the same cap of 10 gains and the same default count of 10 as the
			// custom-preset loader.
			if (size > 10) size = 10;
			if (size > 0) {
				try {
					float[] gains = new float[size]; 
					for (int x = 0; x < size; ++x) {
						gains[x] = syncPrefs.getFloat("mybutton" + btn + "_GraphEqGains" + x, 0.0f);
					}
					p.eqGains = gains;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			p.eqName = syncPrefs.getString("mybutton" + btn + "_GraphEqName", "CustomEQ");

			p.bassPercent = syncPrefs.getFloat("mybutton" + btn + "_Bass", 0.0f);
			p.treblePercent = syncPrefs.getFloat("mybutton" + btn + "_Treble", 0.0f);
			p.bassGain = syncPrefs.getFloat("mybutton" + btn + "_BassGain", 0.0f);
			p.trebleGain = syncPrefs.getFloat("mybutton" + btn + "_TrebleGain", 0.0f);
		}

		return p;
	}

	/**
	 * Removes every key of the given file and commits synchronously, so the wipe is on disk before
	 * the caller returns its default. The method itself is not synchronized; it relies on its
	 * synchronized callers. Because the wipe also removes "version", the next check reads the
	 * default and passes.
	 */
	private static void clearPreferences(SharedPreferences defaultPrefs) {
		final String METHOD_NAME = "[clearPreferencesImpl]";
		SbxLog.logVerbose("SbxConsole.PreferencesUtils", METHOD_NAME);
		SharedPreferences.Editor prefEditor = defaultPrefs.edit();
		prefEditor.clear();
		prefEditor.commit();
	}

	/**
	 * Fills the caller's list in place rather than returning a new one. The list must already hold
	 * the expected number of elements, because set replaces entries but never adds them.
	 */
	public static synchronized void loadMegaphoneOrdering(Context context, ArrayList<Integer> ordering) {
		SharedPreferences prefs = context.getSharedPreferences("SbxConsole", Context.MODE_PRIVATE);

		// Version check
		int version = prefs.getInt("version", AppPreferences.VERSION);

		if (version == AppPreferences.VERSION) {
			// -1 marks an absent size and can never equal a list's size, so when nothing was saved
			// the list is left untouched. For example, a 5-element list with a stored size of 5
			// has indexes 0 to 4 replaced; a stored size of 4 changes nothing.
			int size = prefs.getInt("megaphonefx_ordering_size", -1);
			if (size == ordering.size()) {
				for (int i = 0; i < size; ++i) {
					// A missing per-index key yields 0 at that position.
					ordering.set(i, prefs.getInt("megaphonefx_ordering_" + i, 0));
				}
			}
		}
		else {
			SbxLog.logWarning("SbxConsole.PreferencesUtils", "version mismatch " + version + " " + AppPreferences.VERSION);
			// On a version mismatch the whole file is cleared and the list keeps its incoming
			// values.
			clearPreferences(prefs);
		}
	}
}
