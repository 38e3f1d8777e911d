/*
 * Static helpers: one reads a whole stream into a string, the other replaces every entry of a
 * SharedPreferences file with the values of a map, such as one parsed from JSON.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

public class PreferencesIo {
	public static String readStream(InputStream inputFile) throws IOException {
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		String line;
		try {
			// Uses the platform default charset and drops line terminators, so "a\nb" becomes
			// "ab".
			reader = new BufferedReader(new InputStreamReader(inputFile));
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
        return builder.toString();
    }
    
    public static void writePreferences(SharedPreferences preferences, Map<String , Object> map) {
        if (map != null) {
			// clear() sits in the same edit, so keys absent from the map are removed on commit; a
			// null map leaves the preferences untouched.
			SharedPreferences.Editor editor = preferences.edit().clear();
			Set<String> keys = map.keySet();
					
			for (String key : keys) {
				try {
					Object obj = map.get(key);
					
					// Null values and other types, such as nested maps or lists, are skipped. Gson
					// parses JSON numbers into an Object map as Double, so numbers from JSON are
					// stored as floats, e.g. 3 becomes 3.0f.
					if (obj instanceof Boolean)
						editor.putBoolean(key, (Boolean)obj);
					else if (obj instanceof String)
						editor.putString(key, (String)obj);
					else if (obj instanceof Double)
						editor.putFloat(key, Float.valueOf(obj + ""));
					else if (obj instanceof Float)
						editor.putFloat(key, (Float)obj);
					else if (obj instanceof Integer)
						editor.putInt(key, (Integer)obj);
					else if (obj instanceof Long)
						editor.putLong(key, (Long)obj);
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
			
			// commit() writes synchronously; its boolean result is not checked.
			editor.commit();
        }
    }
}
