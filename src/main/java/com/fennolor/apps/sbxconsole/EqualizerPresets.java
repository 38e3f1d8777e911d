/*
 * Holds a fixed table of seventeen equalizer presets as parallel static arrays and copies them
 * into public lists that callers read by position or by key. Each lookup method except
 * getBlasterXFactor first calls loadPresets when localizedNames or keys is empty, so the lists
 * fill lazily on first use with the caller's Context. Key lookups compare case-insensitively. When
 * nothing matches or an index is out of range, they fall back to the last preset, CustomEQ, or to
 * its icon, name or a zeroed gain row.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class EqualizerPresets {
    /**
     * Large preset icons, one per position in presetKeys. Every table here is indexed the same
     * way, so position 1 is BlasterX in all of them.
     */
    private static final int presetIconIds[] = { R.drawable.ic_zii_sbxc_eq_acoustic,
            R.drawable.ic_zii_sbxc_eq_blasterx, R.drawable.ic_zii_sbxc_eq_cinemania,
            R.drawable.ic_zii_sbxc_eq_classical, R.drawable.ic_zii_sbxc_eq_country,
            R.drawable.ic_zii_sbxc_eq_dance, R.drawable.ic_zii_sbxc_eq_flat,
            R.drawable.ic_zii_sbxc_eq_game_on, R.drawable.ic_zii_sbxc_eq_acoustic,
            R.drawable.ic_zii_sbxc_eq_jazz, R.drawable.ic_zii_sbxc_eq_new_age,
            R.drawable.ic_zii_sbxc_eq_pop, R.drawable.ic_zii_sbxc_eq_acoustic,
            R.drawable.ic_zii_sbxc_eq_rock, R.drawable.ic_zii_sbxc_eq_acoustic,
            R.drawable.ic_zii_sbxc_eq_vocal, R.drawable.ic_zii_sbxc_eq_custom };

    private static final int presetSmallIconIds[] = { R.drawable.zii_sbxc_icon_preset_eq_acoustic,
            R.drawable.zii_sbxc_icon_preset_eq_blasterx, R.drawable.zii_sbxc_icon_preset_eq_cinemania,
            R.drawable.zii_sbxc_icon_preset_eq_classical, R.drawable.zii_sbxc_icon_preset_eq_country,
            R.drawable.zii_sbxc_icon_preset_eq_dance, R.drawable.zii_sbxc_icon_preset_eq_flat,
            R.drawable.zii_sbxc_icon_preset_eq_game_on, R.drawable.zii_sbxc_icon_preset_eq_acoustic,
            R.drawable.zii_sbxc_icon_preset_eq_jazz, R.drawable.zii_sbxc_icon_preset_eq_new_age,
            R.drawable.zii_sbxc_icon_preset_eq_pop, R.drawable.zii_sbxc_icon_preset_eq_acoustic,
            R.drawable.zii_sbxc_icon_preset_eq_rock, R.drawable.zii_sbxc_icon_preset_eq_acoustic,
            R.drawable.zii_sbxc_icon_preset_eq_vocal, R.drawable.zii_sbxc_icon_preset_eq_custom };

    /**
     * String resources for each preset's name, resolved by loadPresets through the Context it is
     * given.
     */
    private static final int presetNameResIds[] = {
        R.string.acoustic,
        R.string.sbx_default,
        R.string.movie_dialogplus,
        R.string.classical,
        R.string.country,
        R.string.dance,
        R.string.flat,
        R.string.game_on,
        R.string.hip_hop,
        R.string.jazz,
        R.string.new_age,
        R.string.pop,
        R.string.rnb,
        R.string.rock,
        R.string.sonic_bass,
        R.string.vocal,
        R.string.custom_eq
    };
    /**
     * Keys that every key lookup matches with equalsIgnoreCase, so "rnb" finds RnB at position 12.
     * The final CustomEQ entry is where unmatched keys fall back.
     */
    private static final String presetKeys[] = {
        "Acoustic",
        "BlasterX",
        "Cinemania",
        "Classical",
        "Country",
        "Dance",
        "Flat",
        "GameOn",
        "HipHop",
        "Jazz",
        "NewAge",
        "Pop",
        "RnB",
        "Rock",
        "SonicBass",
        "Vocal",
        "CustomEQ"
    };
    /**
     * Ten gain values per preset. loadPresets stores each row array itself in bandGains, and
     * getBandGains returns that same array, so writing into a returned array changes the preset
     * for later callers.
     */
    private static final float presetBandGains[][] = {
        {0, 1, 2, 0, 0, 0, 0, 2, 2, 2},                            // Acoustic
        {0f, 3, 3, 0f, -0.417f, -0.833f, -1.25f, -1.67f, -2.083f, -2.5f},          // BlasterX
        {2, 4, 4, 0, 2, 2, 0, 0, 1, 0},                            // Cinemania
        {0, 6, 6, 3, 0, 0, 0, 0, 3, 3},                            // Classical
        {-1, 0, 1, 1, 1, 0, 0, 2, 3, 4},                           // Country
        {-1, 2, 3, 4, -1, -1, 0, 0, 4, 4},                         // Dance
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},                            // Flat
        {2, 4, 3, -2, -2, 0, 2, -3, 4.5f, 0},                      // Game On
        {2, 3, 3, 4, 2, 3, -1, -3, -1, -3},                        // Hip Hop
        {0, 0, 1, 4, 4, 4, 0, 1, 3, 3},                            // Jazz
        {0, 2, 2, 0, 0, 0, 1, 2, 2, 2},                            // New Age
        {0, 1, 3, 2, 0, -1, 0, 1, 3, 6},                           // Pop
        {1, 3, 0, -1, 2, 1, 0, 0, 2, 1},                           // R&B
        {-1, -1, 1, 2, -1, -1, 0, 0, 4, 4},                        // Rock
        {2, 6, 6, 1, 0, 0, 0, 0, 0, 0},                            // Sonic Bass
        {-2, -1, -1, 0, 3, 4, 3, 0, 0, 1},                         // Vocal
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},                            // Custom EQ
    };
    /**
     * Fixed labels kept beside localizedNames; unlike those, they do not change with the Context.
     */
    private static final String presetDisplayNames[] = {
        "Acoustic",
        "BlasterX",
        "Cinemania",
        "Classical",
        "Country",
        "Dance",
        "Flat",
        "Game On",
        "Hip Hop",
        "Jazz",
        "New Age",
        "Pop",
        "R&B",
        "Rock",
        "Sonic Bass",
        "Vocal",
        "Custom EQ"
    };
    /**
     * Filled by loadPresets in table order, so position i in each list describes the same preset.
     */
    public static ArrayList<Integer> iconIds = new ArrayList<>();
    public static ArrayList<Integer> smallIconIds = new ArrayList<>();
    public static ArrayList<String> localizedNames = new ArrayList<>();
    public static ArrayList<String> keys = new ArrayList<>();
    /**
     * Typed as Object because each element is a float[] row, cast back in getBandGains.
     */
    public static ArrayList<Object> bandGains = new ArrayList<>();
    public static ArrayList<String> displayNames = new ArrayList<>();

    /**
     * Locks only keys and never triggers a load, so it returns 0 until a lookup or loadPresets has
     * filled the lists.
     */
    public static int getCount() {
        synchronized (keys) {
            return keys.size();
        }
    }

    /**
     * Linear scan for the position of key. A null or unknown key falls through to getCount() - 1,
     * which is 16 with all seventeen presets loaded.
     */
    public static synchronized int findIndex(Context context, String key) {
        if (localizedNames.isEmpty() || keys.isEmpty()) {
            loadPresets(context);
        }
        synchronized (keys) {
            for (int index = 0; index < keys.size(); index++) {
                try {
                    if (keys.get(index).equalsIgnoreCase(key)) return index;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Unknown keys map to the last preset (custom EQ)
        return getCount() - 1;
    }

    /**
     * Maps a position back to its key. An index outside 0..size-1 throws inside the try, is
     * printed and yields "CustomEQ"; getKey(c, 17) is an example.
     */
    public static synchronized String getKey(Context context, int idx) {
        if (localizedNames.isEmpty() || keys.isEmpty()) {
            loadPresets(context);
        }
        synchronized (keys) {
            try {
                return keys.get(idx);
            } catch (Exception e) {
                e.printStackTrace();
                return "CustomEQ";
            }
        }
    }

    /**
     * Rebuilds all six lists from the static tables, clearing them first so repeated calls never
     * duplicate entries. It locks localizedNames and then keys, and it re-reads names through
     * whatever Context is passed.
     */
    public static void loadPresets(Context context) {
        synchronized (localizedNames) {
            synchronized (keys) {
                iconIds.clear();
                smallIconIds.clear();
                localizedNames.clear();
                keys.clear();
                bandGains.clear();
                displayNames.clear();
                // Bounded by presetKeys, so every other table needs at least as many entries. An
                // exception at one position is printed and the loop moves on.
                for (int i = 0; i < EqualizerPresets.presetKeys.length; i++) {
                    try {
                        iconIds.add(presetIconIds[i]);
                        smallIconIds.add(presetSmallIconIds[i]);
                        localizedNames.add(
                                context.getResources().getString(presetNameResIds[i]));
                        keys.add(presetKeys[i]);
                        bandGains.add(presetBandGains[i]);
                        displayNames.add(presetDisplayNames[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the large icon for key, or the custom icon when nothing matches, including for null.
     */
    public static synchronized int getIconId(Context context, String key) {
        if (localizedNames.isEmpty() || keys.isEmpty()) {
            loadPresets(context);
        }
        synchronized (keys) {
            for (int index = 0; index < keys.size(); index++) {
                try {
                    if (keys.get(index).equalsIgnoreCase(key)) return iconIds.get(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return (R.drawable.ic_zii_sbxc_eq_custom);
    }

    /**
     * Returns the stored gain row at position idx; an out-of-range idx lands in the catch.
     */
    public static synchronized float[] getBandGains(Context context, int idx) {
        if (localizedNames.isEmpty() || keys.isEmpty()) {
            loadPresets(context);
        }
        synchronized (bandGains) {
            try {
                return (float[]) bandGains.get(idx);
            } catch (Exception e) {
                e.printStackTrace();
                // Fresh all-zero row with the same ten-band shape as the Flat and Custom EQ rows.
                return (new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f });
            }
        }
    }

    /**
     * Same scan as getIconId, but against smallIconIds, with the small custom icon as fallback.
     */
    public static synchronized int getSmallIconId(Context context, String key) {
        if (localizedNames.isEmpty() || keys.isEmpty()) {
            loadPresets(context);
        }
        synchronized (keys) {
            for (int index = 0; index < keys.size(); index++) {
                try {
                    if (keys.get(index).equalsIgnoreCase(key)) return smallIconIds.get(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return (R.drawable.zii_sbxc_icon_preset_eq_custom);
    }

    /**
     * Unmatched keys get the custom_eq string read fresh from the given Context rather than from
     * the cached list.
     */
    public static synchronized String getLocalizedName(Context context, String key) {
        if (localizedNames.isEmpty() || keys.isEmpty()) {
            loadPresets(context);
        }
        synchronized (keys) {
            for (int index = 0; index < keys.size(); index++) {
                try {
                    if (keys.get(index).equalsIgnoreCase(key)) return localizedNames.get(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return context.getResources().getString(R.string.custom_eq);
    }

    /**
     * Returns 1.0 only for BlasterX in any letter case and 0.0 for every other key or null. It
     * reads no lists, so it never triggers a load.
     */
    public static synchronized float getBlasterXFactor(Context context, String key) {
        if (key != null && key.equalsIgnoreCase("BlasterX")) {
            return 1.0f;
        }
        return 0.0f;
    }
}
