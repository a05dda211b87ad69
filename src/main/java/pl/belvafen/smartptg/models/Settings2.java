/*
 * Holds the app settings as public fields and copies them to and from a private preference file
 * named after this class's full name, one key per field under the same name. load fills a new
 * object, using a default for any missing key, and save writes every field back synchronously with
 * commit. Because the file name comes from the class name, renaming or moving the class points
 * both methods at a different, empty file.
 */
package pl.belvafen.smartptg.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Model przechowujący informacje nt. ustawień aplikacji
 * Tworzenie, odczyt (na podstawie istniejących preferencji) i zapis (do preferencji)
 */
public class Settings2 {
    public int saplMode;
    public int measurementMode;
    public int measurementPlace;
    public int measurementUnit;
    public boolean nightMode;
    public boolean soundsOn;
    public boolean autoBluetoothOff;
    public boolean basic;
    public boolean ask;
    public String defaultDevice;
    public int lang;

    public static Settings2 load(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Settings2.class.getName(), Context.MODE_PRIVATE);
        Settings2 s = new Settings2();
        // Missing keys fall back to defaults: measurementMode 1, soundsOn and ask true,
        // defaultDevice null, every other field 0 or false.
        s.saplMode = sp.getInt("saplMode", 0);
        s.measurementMode = sp.getInt("measurementMode", 1);
        s.measurementPlace = sp.getInt("measurementPlace", 0);
        s.measurementUnit = sp.getInt("measurementUnit", 0);
        s.nightMode = sp.getBoolean("nightMode", false);
        s.soundsOn = sp.getBoolean("soundsOn", true);
        s.autoBluetoothOff = sp.getBoolean("autoBluetoothOff", false);
        s.basic = sp.getBoolean("basic", false);
        s.ask = sp.getBoolean("ask", true);
        s.defaultDevice = sp.getString("defaultDevice", null);
        s.lang = sp.getInt("lang", 0);
        return s;
    }

    @SuppressLint("CommitPrefEdits")
    public void save(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Settings2.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("saplMode", saplMode);
        editor.putInt("measurementMode", measurementMode);
        editor.putInt("measurementPlace", measurementPlace);
        editor.putInt("measurementUnit", measurementUnit);
        editor.putBoolean("nightMode", nightMode);
        editor.putBoolean("soundsOn", soundsOn);
        editor.putBoolean("autoBluetoothOff", autoBluetoothOff);
        editor.putBoolean("basic", basic);
        editor.putBoolean("ask", ask);
        // Putting null removes the key, so a later load gets null again.
        editor.putString("defaultDevice", defaultDevice);
        editor.putInt("lang", lang);
        editor.commit();
    }

    public boolean hasDefaultDevice() {
        // False for both a null and an empty name.
        return !TextUtils.isEmpty(defaultDevice);
    }
}
