/*
 * Checks the launcher IntroActivity. The confirm button works only after the accept box is ticked,
 * and acceptance is stored in the "regulation" preferences, which sends later launches straight to
 * MainActivity. Missing permissions bring up an explanation dialog before the request, and the
 * regulations button opens LicenseActivity. launch() builds the activity from the package's launch
 * intent, as Android starts it.
 */
package pl.belvafen.smartptg;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import pl.belvafen.smartptg.activities.IntroActivity;
import pl.belvafen.smartptg.activities.LicenseActivity;
import pl.belvafen.smartptg.activities.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2, the terms screen: the launcher IntroActivity and the regulations it opens. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the default locale from when the test was built, and it is put back after each test
     * because Locale.setDefault changes it for the whole JVM.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private IntroActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
    }

    private static Class<?> startedClass(android.app.Activity activity) throws Exception {
        // Takes only the next started activity, and calling it again moves on to the one after.
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptedTermsOpenTheMainScreenNowAndOnLaterLaunches() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        IntroActivity intro = launch();
        Button confirm = intro.findViewById(R.id.buttonConfirm);
        assertFalse(confirm.isEnabled());
        intro.findViewById(R.id.checkBoxAccept).performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        // Acceptance is stored under "accept" in the "regulation" preferences.
        assertTrue(app.getSharedPreferences("regulation", Context.MODE_PRIVATE).getBoolean("accept", false));
        assertEquals(MainActivity.class, startedClass(intro));
        assertTrue(intro.isFinishing());

        IntroActivity later = launch();
        assertEquals(MainActivity.class, startedClass(later));
        assertTrue(later.isFinishing());
        // The later launch forwards without showing the terms layout, so the confirm button is not
        // found.
        assertNull(later.findViewById(R.id.buttonConfirm));
    }

    @Test
    public void withoutPermissionsConfirmExplainsThenAsks() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        IntroActivity intro = launch();
        intro.findViewById(R.id.checkBoxAccept).performClick();
        intro.findViewById(R.id.buttonConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Without the permissions, nothing is stored and MainActivity is not started.
        assertFalse(app.getSharedPreferences("regulation", Context.MODE_PRIVATE).getBoolean("accept", false));
        assertNull(shadowOf(intro).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_permission), shadowOf(dialog).getMessage().toString());
        // No permission request has been made yet, because the dialog comes first.
        assertNull(shadowOf(intro).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both permissions are requested together, in this order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void regulationsShowTheLicenseInTheDefaultLanguage() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        IntroActivity intro = launch();
        intro.findViewById(R.id.buttonRegulation).performClick();
        Intent license = shadowOf(intro).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), license.getComponent().getClassName());
        // The intent carries no page. Each LicenseActivity built from it picks its address.
        assertEquals("file:///android_asset/license.html", loadedUrl(license));

        Locale.setDefault(new Locale("pl", "PL"));
        // The same intent gives the Polish page once the Polish locale is set, so the page is
        // chosen when the license screen starts.
        assertEquals("file:///android_asset/license-pl.html", loadedUrl(license));
    }

    private static String loadedUrl(Intent intent) throws Exception {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The page the address names is one of the app's assets
        activity.getAssets().open(url.substring("file:///android_asset/".length())).close();
        return url;
    }
}
