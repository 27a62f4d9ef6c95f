package com.welsaro.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * Wraps one private SharedPreferences file. Each put opens its own editor and calls apply(), so
 * several puts are separate writes, not one atomic change.
 */
public class SettingsPrefs {

    private final SharedPreferences prefs;

    public SettingsPrefs(Context ctx, String prefs) {
        this.prefs = ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE);
    }

    /**
     * Opens file prefs and copies every entry from file sharedPrefs into it, but only when the key
     * sharedPref is absent. The old file is left untouched. The copy repeats on each construction
     * until sharedPref exists in the new file, and each repeat overwrites same-named keys with the
     * old values.
     */
    public SettingsPrefs(Context ctx, String prefs, String sharedPrefs, String sharedPref) {
        this.prefs = ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        // Migrate to the new shared preferences
        if (!this.prefs.contains(sharedPref)) {
            SharedPreferences oldPrefs = ctx.getSharedPreferences(sharedPrefs, Context.MODE_PRIVATE);
            Map<String, ?> entries = oldPrefs.getAll();

            SharedPreferences.Editor editor = this.prefs.edit();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                // Covers each type SharedPreferences can store. An entry of any other type is
                // skipped.
                if (v instanceof Boolean)
                    editor.putBoolean(key, (Boolean) v);
                else if (v instanceof Float)
                    editor.putFloat(key, (Float) v);
                else if (v instanceof Integer)
                    editor.putInt(key, (Integer) v);
                else if (v instanceof Long)
                    editor.putLong(key, (Long) v);
                else if (v instanceof String)
                    editor.putString(key, ((String) v));
                else if (v instanceof Set) {
                    // Unchecked cast, since stored sets hold only strings.
                    editor.putStringSet(key, ((Set<String>) v));
                }
            }

            // apply() updates memory at once and writes to disk in the background, so the copied
            // values can be read as soon as the constructor returns.
            editor.apply();
        }
    }
    /**
     * Returns the boolean value of a shared preference.
     * @param key The name of the shared preference to be retrieved.
     * @param defaultValue Value to return if this preference does not exist.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        // Like every getter here, this throws ClassCastException if the key holds a value of
        // another type.
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Returns the float value of a shared preference.
     * @param key The name of the shared preference to be retrieved.
     * @param defaultValue Value to return if this preference does not exist.
     */
    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    /**
     * Returns the integer value of a shared preference.
     * @param key The name of the shared preference to be retrieved.
     * @param defaultValue Value to return if this preference does not exist.
     */
    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Returns the long value of a shared preference.
     * @param key The name of the shared preference to be retrieved.
     * @param defaultValue Value to return if this preference does not exist.
     */
    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Returns the string value of a shared preference.
     * @param key The name of the shared preference to be retrieved.
     * @param defaultValue Value to return if this preference does not exist.
     */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Returns the string set value of a shared preference
     * @param key The name of the shared preference to be retrieved.
     * @param defaultValue Value to return if this preference does not exist.
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        // The returned set must not be modified. Copy it before changing it, and store the copy
        // with putStringSet.
        return prefs.getStringSet(key, defaultValue);
    }

    /**
     * Adds a boolean preference.  If the preference already exists, it will be replaced.
     * @param key The name of the shared preference to be stored.
     * @param value The new value for the preference.
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        prefsPrivateEditor.putBoolean(key, value);
        prefsPrivateEditor.apply();
    }

    /**
     * Adds a float preference.  If the preference already exists, it will be replaced.
     * @param key The name of the shared preference to be stored.
     * @param value The new value for the preference.
     */
    public void putFloat(String key, float value) {
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        prefsPrivateEditor.putFloat(key, value);
        prefsPrivateEditor.apply();
    }

    /**
     * Adds an integer preference.  If the preference already exists, it will be replaced.
     * @param key The name of the shared preference to be stored.
     * @param value The new value for the preference.
     */
    public void putInt(String key, int value) {
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        prefsPrivateEditor.putInt(key, value);
        prefsPrivateEditor.apply();
    }

    /**
     * Adds a long integer preference.  If the preference already exists, it will be replaced.
     * @param key The name of the shared preference to be stored.
     * @param value The new value for the preference.
     */
    public void putLong(String key, long value) {
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        prefsPrivateEditor.putLong(key, value);
        prefsPrivateEditor.apply();
    }

    /**
     * Adds a string preference.  If the preference already exists, it will be replaced.
     * @param key The name of the shared preference to be stored.
     * @param value The new value for the preference.
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        // A null value removes the key, so a later getString returns the default.
        prefsPrivateEditor.putString(key, value);
        prefsPrivateEditor.apply();
    }

    /**
     * Adds a Set<String> preference.  If the preference already exists, it will be replaced.
     * @param key The name of the shared preference to be stored.
     * @param value The new value for the preference.
     */
    public void putStringSet(String key, Set<String> value) {
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        prefsPrivateEditor.putStringSet(key, value);
        prefsPrivateEditor.apply();
    }
}
