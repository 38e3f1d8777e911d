/*
 * Persists facts about each Bluetooth device in one private SharedPreferences file so they survive
 * restarts: a hardware button value, firmware version numbers and text, a maximum payload size,
 * and speaker-level values in decibel and discrete forms. Every setter and getter builds its key
 * by joining a field prefix, the device name and the device public address with underscores, so
 * each device gets its own entries. Setters silently do nothing, and getters return a sentinel,
 * when the context, name or address is null. All methods are static and synchronized on the class,
 * so calls from different threads run one at a time.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class BtProtocolCache {

    /**
     * Name of the preferences file; every method opens this same file, so all keys below share one
     * namespace and must stay distinct.
     */
    private final static String PROTOCOL_CACHE = "SbxConsole_BtProtocolCache";

    /**
     * Prefix for the per-device hardware button value; the stored key becomes prefix_name_address.
     */
    private final static String KEY_SpecialFeaturesInfo_HwButtonSupport = "HwButtonSupport";

    /**
     * Speaker-level prefixes: the decibel bounds and step are stored as floats, while the level,
     * index and discrete bounds and step are ints. A prefix must keep its type, because each
     * getter reads it with the matching typed call.
     */
    private final static String KEY_FactoryResetInfo_SpeakerLevelInDb = "SpeakerLevelInDb";
    private final static String KEY_FactoryResetInfo_SpeakerLevelIndex = "SpeakerLevelIndex";
    private final static String KEY_FactoryResetInfo_SpeakerLevelMaxDb = "SpeakerLevelDbMax";
    private final static String KEY_FactoryResetInfo_SpeakerLevelMinDb = "SpeakerLevelDbMin";
    private final static String KEY_FactoryResetInfo_SpeakerLevelStepDb = "SpeakerLevelDbStep";
    private final static String KEY_FactoryResetInfo_SpeakerLevelMaxDiscrete = "SpeakerLevelDiscreteMax";
    private final static String KEY_FactoryResetInfo_SpeakerLevelMinDiscrete = "SpeakerLevelDiscreteMin";
    private final static String KEY_FactoryResetInfo_SpeakerLevelStepDiscrete = "SpeakerLevelDiscreteStep";

	/**
	 * These prefixes already contain a dot, and setFirmwareInfo adds '.' plus a slot index before
	 * the device part, so the major version of slot 0 for name 'n' and address 'a' is kept as
	 * 'FirmwareInfo.VerMajor.0_n_a'.
	 */
	private final static String KEY_FirmwareInfo_VerMajor = "FirmwareInfo.VerMajor";
	private final static String KEY_FirmwareInfo_VerMinor = "FirmwareInfo.VerMinor";
	private final static String KEY_FirmwareInfo_VerBuild = "FirmwareInfo.VerBuild";
	private final static String KEY_FirmwareInfo_McuType = "FirmwareInfo.McuType";
	/**
	 * Prefix for the free-form firmware version text, stored apart from the numeric FirmwareInfo
	 * fields and not tied to a slot index.
	 */
	private final static String KEY_FirmwareVersionString = "FirmwareVersionString";

	/**
	 * Prefix for the largest payload size recorded for a device.
	 */
	private final static String KEY_MAX_PAYLOAD_SIZE = "MaxPayloadSize";

	/**
	 * Returned by getFirmwareVersionString both when an argument is null and when nothing was
	 * stored, so callers cannot tell the two cases apart.
	 */
	public final static String NO_VALUE = null;
	/**
	 * Int sentinel for missing data or a null argument; a stored -1 reads back the same as an
	 * absent entry.
	 */
	protected final static int NO_INT_VALUE = -1;
	/**
	 * Float counterpart used by the decibel getters; a stored -1.0 likewise cannot be told from
	 * absence.
	 */
	protected final static float NO_FLOAT_VALUE = -1f;

	/**
	 * Stores the hardware button value for one device. The null checks come first because the
	 * context is needed to open the file and the name and address form the key; if any of them is
	 * null nothing is written.
	 */
	public synchronized static void setHwButtonSupport(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final int hwButtonSupport) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		// A fresh editor on each call; its changes reach the shared preferences only after apply
		// or commit below.
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		// For name 'n' and address 'a' the key is 'HwButtonSupport_n_a'.
		sharedPreferences_Editor.putInt(KEY_SpecialFeaturesInfo_HwButtonSupport + "_" + deviceName + "_" + devicePublicAddress, hwButtonSupport);

		// Editor.apply exists only from API level 9; it updates memory at once and writes to disk
		// in the background, while older systems fall back to the blocking commit. Every setter
		// here makes the same choice.
		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Reads the value saved by setHwButtonSupport for the same name and address, or NO_INT_VALUE
	 * if none was saved or any argument is null.
	 */
	public synchronized static int getHwButtonSupport(final Context context,
			final String deviceName,
			final String devicePublicAddress
	) {
		if (context == null) {
			return NO_INT_VALUE;
		}
		if (deviceName == null) {
			return NO_INT_VALUE;
		}
		if (devicePublicAddress == null) {
			return NO_INT_VALUE;
		}
		// getSharedPreferences returns the same instance for a given name within the process, so
		// this read sees values applied by earlier setters even before their disk write finishes.
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(KEY_SpecialFeaturesInfo_HwButtonSupport + "_" + deviceName + "_" + devicePublicAddress, NO_INT_VALUE);
	}

	/**
	 * Saves four firmware numbers for one device under a caller-chosen slot index, so several
	 * firmware entries per device can coexist. Elements 0 to 3 are taken as major, minor, build
	 * and MCU type; any further elements are ignored.
	 */
	public synchronized static void setFirmwareInfo(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final int index,
			final int[] firmwareInfo) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		// A null array or one shorter than four writes nothing; the empty edit is still applied
		// below, and older values for that slot stay as they were.
		if (firmwareInfo != null && firmwareInfo.length >= 4) {
			// Each value goes under prefix + '.' + index + '_' + name + '_' + address;
			// getFirmwareInfo must rebuild the same string with the same index to find it.
			sharedPreferences_Editor.putInt(KEY_FirmwareInfo_VerMajor + "." + index + "_" + deviceName + "_" + devicePublicAddress, firmwareInfo[0]);
			sharedPreferences_Editor.putInt(KEY_FirmwareInfo_VerMinor + "." + index + "_" + deviceName + "_" + devicePublicAddress, firmwareInfo[1]);
			sharedPreferences_Editor.putInt(KEY_FirmwareInfo_VerBuild + "." + index + "_" + deviceName + "_" + devicePublicAddress, firmwareInfo[2]);
			sharedPreferences_Editor.putInt(KEY_FirmwareInfo_McuType + "." + index + "_" + deviceName + "_" + devicePublicAddress, firmwareInfo[3]);
		}
		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Rebuilds the four slot keys and returns the values in the order setFirmwareInfo wrote them.
	 * It returns null only for a null argument; otherwise the array always has four entries.
	 */
	public synchronized static int[] getFirmwareInfo(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final int index) {
		if (context == null) {
			return null;
		}
		if (deviceName == null) {
			return null;
		}
		if (devicePublicAddress == null) {
			return null;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		// A new array on each call, so a caller can change it without touching the stored values.
		int[] firmwareInfo = new int[4];
		// Each entry is read on its own and reads as -1 if missing, so a slot that was never saved
		// gives {-1, -1, -1, -1}.
		firmwareInfo[0] = sharedPreferences.getInt(KEY_FirmwareInfo_VerMajor + "." + index + "_" + deviceName + "_" + devicePublicAddress, NO_INT_VALUE);
		firmwareInfo[1] = sharedPreferences.getInt(KEY_FirmwareInfo_VerMinor + "." + index + "_" + deviceName + "_" + devicePublicAddress, NO_INT_VALUE);
		firmwareInfo[2] = sharedPreferences.getInt(KEY_FirmwareInfo_VerBuild + "." + index + "_" + deviceName + "_" + devicePublicAddress, NO_INT_VALUE);
		firmwareInfo[3] = sharedPreferences.getInt(KEY_FirmwareInfo_McuType + "." + index + "_" + deviceName + "_" + devicePublicAddress, NO_INT_VALUE);
		return firmwareInfo;
	}

	/**
	 * Stores the largest payload size for the device under 'MaxPayloadSize_name_address'; the
	 * value is kept exactly as given, with no range check.
	 */
	public synchronized static void setMaxPayloadSize(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final int maxPayloadSize) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		sharedPreferences_Editor.putInt(KEY_MAX_PAYLOAD_SIZE + "_" + deviceName + "_" + devicePublicAddress, maxPayloadSize);

		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Returns the stored payload size, or -1 for a missing entry or a null argument, so -1 here
	 * means no usable size was found.
	 */
	public synchronized static int getMaxPayloadSize(final Context context,
			final String deviceName,
			final String devicePublicAddress
	) {
		if (context == null) {
			return NO_INT_VALUE;
		}
		if (deviceName == null) {
			return NO_INT_VALUE;
		}
		if (devicePublicAddress == null) {
			return NO_INT_VALUE;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(KEY_MAX_PAYLOAD_SIZE + "_" + deviceName + "_" + devicePublicAddress, NO_INT_VALUE);
	}

	/**
	 * Stores the firmware version text for one device under 'FirmwareVersionString_name_address'.
	 */
	public synchronized static void setFirmwareVersionString(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final String firmwareVersionString) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		sharedPreferences_Editor.putString(KEY_FirmwareVersionString + "_" + deviceName + "_" + devicePublicAddress, firmwareVersionString);

		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Returns the saved version text or null, where null also covers a null context, name or
	 * address.
	 */
	public synchronized static String getFirmwareVersionString(final Context context,
			final String deviceName,
			final String devicePublicAddress
	) {
		if (context == null) {
			return NO_VALUE;
		}
		if (deviceName == null) {
			return NO_VALUE;
		}
		if (devicePublicAddress == null) {
			return NO_VALUE;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_FirmwareVersionString + "_" + deviceName + "_" + devicePublicAddress, NO_VALUE);
	}

	/**
	 * Stores the speaker level in decibels as an int, unlike the decibel bounds and step, which
	 * are stored as floats.
	 */
	public synchronized static void setSpeakerLevelInDb(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final int speakerLevelInDb) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		sharedPreferences_Editor.putInt(KEY_FactoryResetInfo_SpeakerLevelInDb + "_" + deviceName + "_" + devicePublicAddress, speakerLevelInDb);
		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Reads the int decibel level; -1 means it was not stored or an argument was null.
	 */
	public synchronized static int getSpeakerLevelInDb(final Context context,
			final String deviceName,
			final String devicePublicAddress
	) {
		if (context == null) {
			return NO_INT_VALUE;
		}
		if (deviceName == null) {
			return NO_INT_VALUE;
		}
		if (devicePublicAddress == null) {
			return NO_INT_VALUE;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(KEY_FactoryResetInfo_SpeakerLevelInDb + "_" + deviceName + "_" + devicePublicAddress, NO_INT_VALUE);
	}

	/**
	 * Stores the speaker level as an index, in an int entry separate from the decibel level;
	 * setting one does not change the other.
	 */
	public synchronized static void setSpeakerLevelIndex(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final int speakerLevelIndex) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		sharedPreferences_Editor.putInt(KEY_FactoryResetInfo_SpeakerLevelIndex + "_" + deviceName + "_" + devicePublicAddress, speakerLevelIndex);
		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Returns the stored level index, or -1 when it is absent or an argument is null.
	 */
	public synchronized static int getSpeakerLevelIndex(final Context context,
			final String deviceName,
			final String devicePublicAddress
	) {
		if (context == null) {
			return NO_INT_VALUE;
		}
		if (deviceName == null) {
			return NO_INT_VALUE;
		}
		if (devicePublicAddress == null) {
			return NO_INT_VALUE;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(KEY_FactoryResetInfo_SpeakerLevelIndex + "_" + deviceName + "_" + devicePublicAddress, NO_INT_VALUE);
	}

	/**
	 * Stores the upper decibel bound as a float; the key text is 'SpeakerLevelDbMax_name_address',
	 * which differs in word order from the constant's name.
	 */
	public synchronized static void setSpeakerLevelDbMax(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final float speakerLevelMaxDb) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		sharedPreferences_Editor.putFloat(KEY_FactoryResetInfo_SpeakerLevelMaxDb + "_" + deviceName + "_" + devicePublicAddress, speakerLevelMaxDb);
		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Returns the float decibel maximum, or -1.0 when it is absent or an argument is null.
	 */
	public synchronized static float getSpeakerLevelDbMax(final Context context,
			final String deviceName,
			final String devicePublicAddress
	) {
		if (context == null) {
			return NO_FLOAT_VALUE;
		}
		if (deviceName == null) {
			return NO_FLOAT_VALUE;
		}
		if (devicePublicAddress == null) {
			return NO_FLOAT_VALUE;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		return sharedPreferences.getFloat(KEY_FactoryResetInfo_SpeakerLevelMaxDb + "_" + deviceName + "_" + devicePublicAddress, NO_FLOAT_VALUE);
	}

	/**
	 * Stores the lower decibel bound as a float; it is not compared with the maximum stored by
	 * setSpeakerLevelDbMax.
	 */
	public synchronized static void setSpeakerLevelDbMin(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final float speakerLevelMinDb) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		sharedPreferences_Editor.putFloat(KEY_FactoryResetInfo_SpeakerLevelMinDb + "_" + deviceName + "_" + devicePublicAddress, speakerLevelMinDb);
		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Returns the float decibel minimum, or NO_FLOAT_VALUE when it is absent or given a null
	 * argument.
	 */
	public synchronized static float getSpeakerLevelDbMin(final Context context,
			final String deviceName,
			final String devicePublicAddress
	) {
		if (context == null) {
			return NO_FLOAT_VALUE;
		}
		if (deviceName == null) {
			return NO_FLOAT_VALUE;
		}
		if (devicePublicAddress == null) {
			return NO_FLOAT_VALUE;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		return sharedPreferences.getFloat(KEY_FactoryResetInfo_SpeakerLevelMinDb + "_" + deviceName + "_" + devicePublicAddress, NO_FLOAT_VALUE);
	}

	/**
	 * Stores the decibel step size as a float next to the two bounds.
	 */
	public synchronized static void setSpeakerLevelDbStep(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final float speakerLevelStepDb) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		sharedPreferences_Editor.putFloat(KEY_FactoryResetInfo_SpeakerLevelStepDb + "_" + deviceName + "_" + devicePublicAddress, speakerLevelStepDb);
		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Returns the decibel step, or -1.0 when it is absent or an argument is null.
	 */
	public synchronized static float getSpeakerLevelDbStep(final Context context,
			final String deviceName,
			final String devicePublicAddress
	) {
		if (context == null) {
			return NO_FLOAT_VALUE;
		}
		if (deviceName == null) {
			return NO_FLOAT_VALUE;
		}
		if (devicePublicAddress == null) {
			return NO_FLOAT_VALUE;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		return sharedPreferences.getFloat(KEY_FactoryResetInfo_SpeakerLevelStepDb + "_" + deviceName + "_" + devicePublicAddress, NO_FLOAT_VALUE);
	}

	/**
	 * The discrete bounds and step are int counterparts of the decibel ones, kept under their own
	 * keys, for instance 'SpeakerLevelDiscreteMax_name_address'.
	 */
	public synchronized static void setSpeakerLevelDiscreteMax(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final int speakerLevelDiscreteMax) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		sharedPreferences_Editor.putInt(KEY_FactoryResetInfo_SpeakerLevelMaxDiscrete + "_" + deviceName + "_" + devicePublicAddress, speakerLevelDiscreteMax);
		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Returns the discrete maximum, or -1 when it is absent or an argument is null.
	 */
	public synchronized static int getSpeakerLevelDiscreteMax(final Context context,
			final String deviceName,
			final String devicePublicAddress
	) {
		if (context == null) {
			return NO_INT_VALUE;
		}
		if (deviceName == null) {
			return NO_INT_VALUE;
		}
		if (devicePublicAddress == null) {
			return NO_INT_VALUE;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(KEY_FactoryResetInfo_SpeakerLevelMaxDiscrete + "_" + deviceName + "_" + devicePublicAddress, NO_INT_VALUE);
	}

	/**
	 * Stores the discrete minimum; as with the other setters, a null context, name or address
	 * drops the write without notice.
	 */
	public synchronized static void setSpeakerLevelDiscreteMin(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final int speakerLevelDiscreteMin) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		sharedPreferences_Editor.putInt(KEY_FactoryResetInfo_SpeakerLevelMinDiscrete + "_" + deviceName + "_" + devicePublicAddress, speakerLevelDiscreteMin);
		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Returns the discrete minimum, or -1 for missing data or null input.
	 */
	public synchronized static int getSpeakerLevelDiscreteMin(final Context context,
			final String deviceName,
			final String devicePublicAddress
	) {
		if (context == null) {
			return NO_INT_VALUE;
		}
		if (deviceName == null) {
			return NO_INT_VALUE;
		}
		if (devicePublicAddress == null) {
			return NO_INT_VALUE;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(KEY_FactoryResetInfo_SpeakerLevelMinDiscrete + "_" + deviceName + "_" + devicePublicAddress, NO_INT_VALUE);
	}

	/**
	 * Stores the discrete step under 'SpeakerLevelDiscreteStep_name_address'; the key follows the
	 * constant, not the parameter name.
	 */
	public synchronized static void setSpeakerLevelDiscreteStep(final Context context,
			final String deviceName,
			final String devicePublicAddress,
			final int speakerLevelStepDiscrete) {
		if (context == null) {
			return;
		}
		if (deviceName == null) {
			return;
		}
		if (devicePublicAddress == null) {
			return;
		}
		SharedPreferences.Editor sharedPreferences_Editor = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE).edit();
		sharedPreferences_Editor.putInt(KEY_FactoryResetInfo_SpeakerLevelStepDiscrete + "_" + deviceName + "_" + devicePublicAddress, speakerLevelStepDiscrete);
		if (Build.VERSION.SDK_INT >= 9) {
			sharedPreferences_Editor.apply();
		} else {
			sharedPreferences_Editor.commit();
		}
	}
	/**
	 * Returns the discrete step, or -1 when it is absent; a stored step of -1 would read the same
	 * way.
	 */
	public synchronized static int getSpeakerLevelDiscreteStep(final Context context,
			final String deviceName,
			final String devicePublicAddress
	) {
		if (context == null) {
			return NO_INT_VALUE;
		}
		if (deviceName == null) {
			return NO_INT_VALUE;
		}
		if (devicePublicAddress == null) {
			return NO_INT_VALUE;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PROTOCOL_CACHE, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(KEY_FactoryResetInfo_SpeakerLevelStepDiscrete + "_" + deviceName + "_" + devicePublicAddress, NO_INT_VALUE);
	}

}
