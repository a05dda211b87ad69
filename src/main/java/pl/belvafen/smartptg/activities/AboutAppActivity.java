/*
 * Shows the about screen. When the screen opens it builds one text block from a version line with
 * a formatted build timestamp, the serial number of the current measurement frame, and the country
 * that matches the current calibration. The frame and the calibration are read from static fields
 * of MeasurementFragment. sendLogs packs the log files listed by AppLogger into one zip archive
 * and hands it to an email app, or shows a toast when there are none. Leaving by the up arrow goes
 * through the overridden finish, so the slide-out animation plays.
 */
package pl.belvafen.smartptg.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.fragments2.MeasurementFragment;
import pl.belvafen.smartptg.models.Settings2;
import pl.belvafen.smartptg.util.AppLogger;
import pl.belvafen.smartptg.util.AppUtils;

/**
 * Klasa aktywności ekranu opisu aplikacji
 */
public class AboutAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, otherwise the views
        // inflate with the default theme.
        if (Settings2.load(this).nightMode)
            setTheme(R.style.AppThemeDark);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_app);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Uses the device's default locale and time zone, so the same build timestamp can read
        // differently on two devices.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        TextView versionView = findViewById(R.id.textViewVersion);
        // The Long is formatted as milliseconds since the epoch. The serial number falls back to
        // "-" while no frame has been read. All values are read once here, so they do not refresh
        // while the screen stays open.
        String versionInfo = getString(R.string.version, "1.4.4", sdf.format(1510745174804L)) + "\n" +
                             getString(R.string.serial_number) + ": " +
                             (MeasurementFragment.currentFrame != null? MeasurementFragment.currentFrame.rawValue: "-") + "\n" +
                             getString(R.string.produced_for, getProducedForCountry());
        versionView.setText(versionInfo);

        setTitle(R.string.about_app);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    /**
     * Maps calibrationIndex 0 to 6 to a localized country name. Any other value, for example 7 or
     * -1, yields the fixed untranslated text DEMO.
     */
    private String getProducedForCountry() {
        String country;
        switch (MeasurementFragment.calibrationIndex) {
            case 0:
                country = getString(R.string.poland);
                break;

            case 1:
                country = getString(R.string.england);
                break;

            case 2:
                country = getString(R.string.germany);
                break;

            case 3:
                country = getString(R.string.russia);
                break;

            case 4:
                country = getString(R.string.italy);
                break;

            case 5:
                country = getString(R.string.france);
                break;

            case 6:
                country = getString(R.string.spain);
                break;

            default:
                country = "DEMO";
                break;
        }
        return country;
    }

    /**
     * Wysyła emailem pliki z logami
     *
     * @param view Komponent widoku
     */
    public void sendLogs(View view) {
        // A null result and an empty array both lead to the no-logs toast at the end.
        File[] logFiles = AppLogger.listLogFiles();

        //Istnieją pliki z logami
        if (logFiles != null && logFiles.length != 0) {
            // ACTION_SENDTO with a bare mailto: URI limits the candidates to apps that handle
            // email.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.logs_subject));

            //Tablica ścieżek do plików (logów)
            String[] logFilePaths = new String[logFiles.length];

            //Przygotowanie tablicy ścieżek do plików
            for (int i = 0; i < logFilePaths.length; i++)
                logFilePaths[i] = logFiles[i].getAbsolutePath();

            //Ścieżka do pliku spakowanego zip
            File zipFile = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "/logs.zip");
            // The old archive at this path is removed before zipFiles writes the new one. If no
            // app resolves the intent afterwards, the archive is still created but nothing is sent
            // and no message appears.
            zipFile.delete();

            //Spakowanie plików w archiwum ZIP (zawierające logi)
            AppUtils.zipFiles(logFilePaths, zipFile.getAbsolutePath());

            //Dodanie skompresowanego pliku logów jako załącznik
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));

            //Wysyłanie wiadomości
            if (emailIntent.resolveActivity(getPackageManager()) != null)
                startActivity(emailIntent);       //Uruchomienie aplikacji obsługującej emaile (w celu wysłania)
        }
        //Brak plików z logami
        else {
            Toast.makeText(this, getString(R.string.no_logs), Toast.LENGTH_SHORT).show();
        }
    }
}
