/*
 * Holds user preferences and copies them to and from a private SharedPreferences file named after
 * this class. load builds a new instance and fills absent keys with defaults, and save writes all
 * seven fields back under the same keys.
 */
package pl.belvafen.smartptg.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * SmartPTG settings
 */

public class Settings
{
    public boolean nightMode;
    public boolean soundsOn;
    public boolean autoBluetoothOff;
    public int measurementUnit;
    public int measurementMode;
    public int measurementPlace;
    public int saplMode;

    public static Settings load(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Settings.class.getName(), Context.MODE_PRIVATE);
        Settings settings = new Settings();
        settings.saplMode = sharedPreferences.getInt("saplMode", 0);
        // Defaults are measurementMode 1 and soundsOn true; the other keys fall back to 0 or
        // false.
        settings.measurementMode = sharedPreferences.getInt("measurementMode", 1);
        settings.measurementPlace = sharedPreferences.getInt("measurementPlace", 0);
        settings.measurementUnit= sharedPreferences.getInt("measurementUnit", 0);
        settings.nightMode = sharedPreferences.getBoolean("nightMode", false);
        settings.soundsOn = sharedPreferences.getBoolean("soundsOn", true);
        settings.autoBluetoothOff = sharedPreferences.getBoolean("autoBluetoothOff", false);
        return settings;
    }

    @SuppressLint("CommitPrefEdits")
    public void save(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Settings.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("saplMode", saplMode);
        editor.putInt("measurementMode", measurementMode);
        editor.putInt("measurementPlace", measurementPlace);
        editor.putInt("measurementUnit", measurementUnit);
        editor.putBoolean("nightMode", nightMode);
        editor.putBoolean("soundsOn", soundsOn);
        editor.putBoolean("autoBluetoothOff", autoBluetoothOff);
        // commit writes synchronously on the calling thread; its boolean success result is
        // ignored.
        editor.commit();
    }
}
