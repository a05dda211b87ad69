/*
 * Robolectric tests of the main screen's navigation. Each test starts MainActivity through
 * MainScreen.start and fires navigation-drawer items directly. It then compares screen(), a
 * one-line summary of the toolbar title, the visible options items and the visible support
 * fragments, with expected text. Other tests check the back key against the drawer, the intents
 * started by About, Help, contact and the buy button, and the dialog shown when the device lacks
 * Bluetooth LE.
 */
package pl.belvafen.smartptg;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import pl.belvafen.smartptg.activities.AboutAppActivity;
import pl.belvafen.smartptg.activities.HelpActivity;
import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.models.Settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3, the main screen: drawer pages and their options, back, About, Help, contact, the overlay. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The activity under test, assigned in each test.
     */
    private MainActivity main;

    /**
     * Fires the drawer item as if tapped, without opening the drawer. Idling the main looper lets
     * the resulting fragment transaction and menu refresh finish.
     */
    private void open(int navId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the visible options menu items, the toolbar title and the visible page. */
    private String screen() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Builds text such as "History | Clear Export CSV Print | HistoryFragment": the title,
        // then the visible option titles, then the visible page classes, each group after " |".
        StringBuilder text = new StringBuilder(toolbar.getTitle()).append(" |");
        Menu options = toolbar.getMenu();
        for (int i = 0; i < options.size(); i++) {
            // Hidden items are skipped, so a page with no visible options gives "| |".
            if (options.getItem(i).isVisible()) text.append(' ').append(options.getItem(i).getTitle());
        }
        text.append(" |");
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page.isVisible()) text.append(' ').append(page.getClass().getSimpleName());
        }
        return text.toString();
    }

    @Test
    public void drawerOpensEveryPageWithItsOptions() {
        main = MainScreen.start().get();
        // Only the end is checked, because the toolbar title at start-up is not asserted.
        assertTrue(screen().endsWith("| Reference point | MeasurementFragment"));
        open(R.id.nav_history);
        assertEquals("History | Clear Export CSV Print | HistoryFragment", screen());
        open(R.id.nav_points);
        assertEquals("Measuring points | | CarTypesFragment", screen());
        open(R.id.nav_shopping);
        assertEquals("Shopping helper | Clear | HelperFragment", screen());
        open(R.id.nav_settings);
        assertEquals("Settings | | SettingsFragment", screen());
        open(R.id.nav_extras);
        assertEquals("Extras | | ExtrasFragment", screen());
        open(R.id.nav_measure);
        // Returning to Measure brings its options back.
        assertEquals("Measure | Reference point | MeasurementFragment", screen());
    }

    @Test
    public void calibrationIsOfferedOnlyInSaplModeOne() {
        // The setting is saved before start so the activity reads saplMode 1 when it is created.
        Settings2 settings = Settings2.load(RuntimeEnvironment.getApplication());
        settings.saplMode = 1;
        settings.save(RuntimeEnvironment.getApplication());
        main = MainScreen.start().get();
        assertTrue(screen().endsWith("| Calibration Reference point | MeasurementFragment"));
        open(R.id.nav_history);
        // The calibration item survives leaving the measure page and coming back.
        open(R.id.nav_measure);
        assertEquals("Measure | Calibration Reference point | MeasurementFragment", screen());
    }

    @Test
    public void restrictedModeHidesTwoPagesAndTheReportOptions() {
        main = MainScreen.start().get();
        // Switching to restricted mode at run time hides shopping and extras in the drawer but
        // keeps measuring points.
        main.onDemoChanged(true);
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertFalse(drawer.findItem(R.id.nav_shopping).isVisible());
        assertFalse(drawer.findItem(R.id.nav_extras).isVisible());
        assertTrue(drawer.findItem(R.id.nav_points).isVisible());
        open(R.id.nav_history);
        // History keeps only Clear; export and print are hidden.
        assertEquals("History | Clear | HistoryFragment", screen());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToMeasuring() {
        main = MainScreen.start().get();
        open(R.id.nav_history);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        // The drawer closes with a slide; a second of looper time plus one computeScroll frame
        // finishes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the closing slide
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the drawer, and the page stays on History.
        assertEquals("History | Clear Export CSV Print | HistoryFragment", screen());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The second back returns to Measure instead of finishing the activity.
        assertEquals("Measure | Reference point | MeasurementFragment", screen());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aboutHelpAndContactLeaveTheScreen() {
        main = MainScreen.start().get();
        open(R.id.nav_about_app);
        // getNextStartedActivity consumes the intent, so each following check sees only the next
        // start.
        assertEquals(AboutAppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        open(R.id.nav_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        open(R.id.nav_contact);
        // Contact wraps a mailto SENDTO intent, carrying the app's subject string, inside a
        // chooser.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(main.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void whereToBuyOpensTheShopAddress() {
        main = MainScreen.start().get();
        // The buy button starts an ACTION_VIEW intent on a fixed web address.
        main.findViewById(R.id.buttonBuy).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://vendor.example/#gdzie-kupic", view.getDataString());
    }

    @Test
    public void withoutBleTheScreenSaysSo() {
        // This call is made for its static resets, granted permissions and bound service; the
        // activity it starts is not used.
        MainScreen.start();
        // Bluetooth LE is withdrawn afterwards, so the second activity built below sees no BLE
        // feature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).visible();
        shadowOf(Looper.getMainLooper()).idle();
        // The most recent alert dialog must be showing the not-supported message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ble_not_supported),
                shadowOf(dialog).getMessage().toString());
    }
}
