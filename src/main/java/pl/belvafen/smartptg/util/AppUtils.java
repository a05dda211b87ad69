/*
 * Static helpers that share no state: permission and location checks that branch on API level,
 * Bluetooth power switching, sound playback scaled by ring volume, URL opening, millimetre-to-inch
 * rounding, zipping files into one archive, a snackbar with white text, and right padding of
 * strings. Each method stands alone and reads only its arguments and system services.
 */
package pl.belvafen.smartptg.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.models.Settings2;

public class AppUtils {

    public static boolean isRuntimePermissionSupported() {
        // M is API 23, the first level with runtime permission prompts.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? true : false;
    }

    public static boolean hasPermission(Context ctx, String permission) {
        // Below API 23, permissions are granted at install time, so this reports true without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isLocationEnabled(Context ctx) {

        int locationMode = 0;
        String locationProviders;
        boolean isEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
                // so location is reported as disabled.
                locationMode = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                isEnabled = false;
            } else {
                isEnabled = true;
            }
        } else {
            // Before KitKat, enabled providers are kept as a comma-separated string; an empty or
            // null string means none are allowed.
            locationProviders = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                isEnabled = false;
            } else {
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    public static void setBluetoothEnabled(Context context, boolean enable) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            // The adapter is switched only when its state differs from the request. enable and
            // disable return before the change completes.
            if (!bluetoothAdapter.isEnabled() && enable) {
                bluetoothAdapter.enable();
            } else if (bluetoothAdapter.isEnabled() && !enable) {
                bluetoothAdapter.disable();
            }
        }
    }

    /**
     * Does nothing when sounds are off or the player cannot be created. The volume is the ring
     * stream index as a share of its maximum, so index 0 plays silently. The player is released
     * when playback completes.
     */
    public static void playSound(Context ctx, int resourceId) {
        Settings2 settings = Settings2.load(ctx);
        if (settings.soundsOn) {
            MediaPlayer mediaPlayer = MediaPlayer.create(ctx, resourceId);
            if (mediaPlayer!=null) {
                AudioManager manager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
                // The cast to float avoids integer division. For example, index 5 of maximum 7
                // gives about 0.71.
                float volume = (float) manager.getStreamVolume(AudioManager.STREAM_RING) / manager.getStreamMaxVolume(AudioManager.STREAM_RING);
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
        }
    }

    public static boolean isSmartwatch(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature("android.hardware.type.watch");
    }

    public static void openUrl(Context ctx, String link) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        // Throws ActivityNotFoundException when no app on the device handles the URI.
        ctx.startActivity(i);
    }

    public static double mmToInches(float millimeters) {
        // Rounds to the nearest 1/20 inch. For example, 80 mm gives 3.1496 in, ×20 = 62.99,
        // rounded to 63, /20 = 3.15.
        return Math.round( (millimeters / 25.4) * (20.0)) / 20.0;
    }

    public static void zipFiles(String[] filesList, String outputFilePath) {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(outputFilePath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            // One buffer is reused for every file; reads copy at most its length per pass.
            byte data[] = new byte[8096];

            for (int i = 0; i < filesList.length; i++) {
                FileInputStream fi = new FileInputStream(filesList[i]);
                origin = new BufferedInputStream(fi, 8096);

                // The entry name is the part after the last slash, so folders are dropped. Two
                // inputs with the same file name make putNextEntry throw, and the catch below ends
                // the loop.
                ZipEntry entry = new ZipEntry(filesList[i].substring(filesList[i].lastIndexOf("/") + 1));
                // Starting a new entry also closes the previous one.
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 8096)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing finishes the last entry and writes the zip's central directory; the archive
            // cannot be read without it.
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showSnackbar(Context ctx, View view, int resId) {
        Snackbar snackbar = Snackbar.make(view, ctx.getString(resId), Snackbar.LENGTH_SHORT);

        // snackbar_text is the design library's id for the Snackbar message view, looked up here
        // only to recolour its text.
        TextView v = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
        v.setTextColor(Color.WHITE);
        snackbar.show();
    }

    public static String padRight(String s, int n) {
        // Pads with spaces to width n and never truncates. For example, ("ab", 5) formats " " with
        // "%3s" to get three spaces, which gives "ab   ". The length check keeps the width
        // positive, so strings of length n or more come back unchanged.
        return s + ( s.length()<n ? String.format("%" + (n - s.length()) + "s", " ") : "" );
    }

}
