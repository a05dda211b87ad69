/*
 * Robolectric tests of the About and Help screens, both opened from MainActivity's navigation
 * drawer. Before each test the static gauge state on MeasurementFragment is reset, because those
 * fields outlive a single activity. The main About test sends a decoded frame as an app-internal
 * broadcast, the same way the BLE service reports data. It then checks the serial and country
 * lines and follows the send-logs button to a mail intent that carries the log as a zip. Other
 * tests cover the country lookup from a calibration index, the no-logs toast and the Help page
 * text.
 */
package pl.belvafen.smartptg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.belvafen.smartptg.activities.AboutAppActivity;
import pl.belvafen.smartptg.activities.HelpActivity;
import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.ble.BluetoothLeService;
import pl.belvafen.smartptg.ble.FrameDecoder;
import pl.belvafen.smartptg.fragments2.MeasurementFragment;
import pl.belvafen.smartptg.util.AppLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: About (version, the gauge's serial, produced-for country, send logs) and Help. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Static fields keep their values between tests in the same JVM, so a frame or calibration
     * index set by one test would otherwise show up in the next test's About text.
     */
    @Before
    public void noGaugeYet() {
        MeasurementFragment.currentFrame = null;
        // -1 means no index is set, so the value 2 from the country test cannot leak into other
        // tests.
        MeasurementFragment.calibrationIndex = -1;
    }

    /**
     * Selects the drawer item and drains the main looper so the navigation handler runs. It then
     * builds the activity that MainActivity asked to start from the recorded intent, so the screen
     * gets the same extras it would get in the app. A component class that cannot be loaded fails
     * the test as an AssertionError.
     */
    private static Activity openFromDrawer(MainActivity main, int navId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        try {
            return (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The version view holds the version, serial and country as newline-separated lines, which is
     * why the assertions below use startsWith and endsWith.
     */
    private static String aboutText(Activity about) {
        return ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString();
    }

    @Test
    public void aboutShowsTheConnectedGaugeAndSendsTheLogs() throws Exception {
        MainActivity main = MainScreen.start().get();
        // A marker line to look for later inside the zipped log file.
        AppLogger.write("about test line");
        // A frame of gauge serial 0x01020A, broadcast as the BLE service does
        Intent data = new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).setPackage(main.getPackageName());
        // Reading is Parcelable, so the result of parse goes straight into the extra, just like
        // the service's own broadcast.
        data.putExtra(BluetoothLeService.EXTRA_FRAME, new FrameDecoder().parse("PTG119123401020A"));
        main.sendBroadcast(data);
        // The broadcast is delivered on the main looper; idling lets MainActivity's receiver store
        // the frame before About reads it. Serial 0x01020A is 65536 + 512 + 10 = 66058 in decimal.
        shadowOf(Looper.getMainLooper()).idle();

        AboutAppActivity about = (AboutAppActivity) openFromDrawer(main, R.id.nav_about_app);
        // Only the prefix is fixed; the text inside the parentheses is not checked.
        assertTrue(aboutText(about), aboutText(about).startsWith("Version 1.4.4 ("));
        // The dummy characteristic has no calibration index of a country
        assertTrue(aboutText(about), aboutText(about).endsWith("\nSerial number: 66058\nProduced for: DEMO"));

        // Registering a mail app for a mailto: ACTION_SENDTO gives Robolectric's package manager a
        // handler to resolve, so the button goes on to start the mail intent.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        about.findViewById(R.id.buttonSendLogs).performClick();
        Intent sent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:", sent.getDataString());
        // The zip is attached as a file Uri, so its path can be opened directly as a file.
        Uri zip = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(zip.getPath())))) {
            ZipEntry entry = in.getNextEntry();
            assertTrue(entry.getName(), entry.getName().startsWith("log_"));
            // With "\\A" as the delimiter, the Scanner reads the whole entry as one token. The
            // marker line appears after a ": " prefix and ends with a newline.
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains(": about test line\n"));
            // The archive must hold exactly one log entry.
            assertNull(in.getNextEntry());
        }
    }

    @Test
    public void producedForNamesTheCountryOfTheCalibrationIndex() {
        // Index 2 should map to Germany. No frame is sent, so the serial line shows "-".
        MeasurementFragment.calibrationIndex = 2;
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertTrue(aboutText(about), aboutText(about).endsWith("\nSerial number: -\nProduced for: Germany"));
    }

    @Test
    public void withoutLogsSendLogsSaysSo() {
        // This test writes no log line, so the button shows the no_logs toast and no activity is
        // started.
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        about.findViewById(R.id.buttonSendLogs).performClick();
        assertEquals(about.getString(R.string.no_logs), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void helpShowsItsPage() {
        MainActivity main = MainScreen.start().get();
        HelpActivity help = (HelpActivity) openFromDrawer(main, R.id.nav_help);
        assertEquals(main.getString(R.string.help), help.getTitle().toString());
        // The content frame's first child is the page layout, and that layout's first child is the
        // help text.
        ViewGroup page = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(main.getString(R.string.help_text), ((TextView) page.getChildAt(0)).getText().toString());
    }
}
