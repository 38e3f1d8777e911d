/*
 * Defines three surround modes, Normal, Wide and UltraWide, with levels 0, 0.33 and 0.66, and
 * copies them into public lists. loadModes fills these lazily when findIndexByLevel finds names or
 * levels empty, and findIndexByLevel maps a stored level back to its position.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class SurroundModes {
    private static final int surroundNameResIds[] = {
        R.string.surround_0,
        R.string.surround_1,
        R.string.surround_2
    };
    private static final String surroundKeys[] = {
        "Normal", "Wide", "UltraWide"
    };
    /**
     * Matched exactly by findIndexByLevel, so a caller's level must be one of these float values,
     * not a recomputed approximation.
     */
    private static final float surroundLevels[] = {
        0, 0.33f, 0.66f
    };
    private static final int surroundIds[] = {0, 1, 2};
    private static final String surroundDisplayNames[] = {"Normal", "Wide", "Ultra Wide"};
    public static ArrayList<String> names = new ArrayList<>();
    public static ArrayList<String> keys = new ArrayList<>();
    public static ArrayList<Float> levels = new ArrayList<>();
    public static ArrayList<Integer> ids = new ArrayList<>();
    public static ArrayList<String> displayNames = new ArrayList<>();

    /**
     * Compares with == after unboxing, so 0.33f returns 1, while 0.5f matches nothing and returns
     * 0, the same as Normal.
     */
    public static synchronized int findIndexByLevel(Context context, float level) {
        if (names.isEmpty() || levels.isEmpty()) {
            loadModes(context);
        }
        synchronized (levels) {
            for (int i = 0; i < levels.size(); i++) {
                try {
                    if (levels.get(i) == level) return i;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Clears and refills the five lists in table order under the names and then keys locks,
     * re-reading names through the given Context.
     */
    public static void loadModes(Context context) {
        synchronized (names) {
            synchronized (keys) {
                names.clear();
                keys.clear();
                levels.clear();
                ids.clear();
                displayNames.clear();
                for (int i = 0; i < surroundKeys.length; i++) {
                    try {
                        names.add(context.getResources().getString(surroundNameResIds[i]));
                        keys.add(surroundKeys[i]);
                        levels.add(surroundLevels[i]);
                        ids.add(surroundIds[i]);
                        displayNames.add(surroundDisplayNames[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
