/*
 * Robolectric tests of three app-wide behaviours: the theme each screen takes from the night-mode
 * setting, the log files AppLogger writes and prunes, and the drawer rebuild set off by a local
 * "changeLocale" broadcast. Themes are read with callGetThemeResId after fresh activities are
 * built, so a setting saved between two themes() calls shows up in the second call.
 */
package pl.belvafen.smartptg;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pl.belvafen.smartptg.activities.AboutAppActivity;
import pl.belvafen.smartptg.activities.CarPointsActivity;
import pl.belvafen.smartptg.activities.HelpActivity;
import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.models.Settings2;
import pl.belvafen.smartptg.util.AppLogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: night-mode themes on the app's screens, log files, and the `changeLocale` drawer rebuild. */
@RunWith(RobolectricTestRunner.class)
public class NightModeAndLogsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the theme resource id the activity set on itself.
     */
    private static int theme(Activity activity) {
        return shadowOf(activity).callGetThemeResId();
    }

    /** The themes of the main screen and of the screens it opens. */
    private int[] themes() {
        // Starting the main screen also resets the app's static state, and the other three screens
        // are built fresh on each call.
        MainActivity main = MainScreen.start().get();
        // CarPointsActivity is given its title and type extras, here "Sedan" and 0.
        Intent carPoints = new Intent(app, CarPointsActivity.class).putExtra("title", "Sedan").putExtra("type", 0);
        return new int[]{theme(main),
                theme(Robolectric.buildActivity(AboutAppActivity.class).setup().get()),
                theme(Robolectric.buildActivity(HelpActivity.class).setup().get()),
                theme(Robolectric.buildActivity(CarPointsActivity.class, carPoints).setup().get())};
    }

    @Test
    public void nightModeDarkensEveryScreen() {
        // Without night mode, the main screen uses the no-action-bar theme and the other screens
        // use AppTheme.
        assertArrayEquals(new int[]{R.style.AppTheme_NoActionBar, R.style.AppTheme, R.style.AppTheme, R.style.AppTheme},
                themes());
        Settings2 settings = Settings2.load(app);
        settings.nightMode = true;
        // The setting is saved before the second themes() call, whose new activities read it.
        settings.save(app);
        assertArrayEquals(new int[]{R.style.AppThemeDark_NoActionBar, R.style.AppThemeDark, R.style.AppThemeDark,
                R.style.AppThemeDark}, themes());
    }

    @Test
    public void loggerWritesItsFileAndDropsOldOnes() throws Exception {
        // The logger writes to external storage, so the permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppLogger.open(app);
        AppLogger.write("first line");
        AppLogger.close();
        File[] logs = AppLogger.listLogFiles();
        assertEquals(1, logs.length);
        // Logs go to SmartPTG/Logs under external storage, and each written line ends with ": "
        // and the text.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "SmartPTG/Logs"), logs[0].getParentFile());
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).endsWith(": first line\n"));

        long day = 24L * 60 * 60 * 1000;
        File old = new File(logs[0].getParentFile(), "log_old.log");
        assertTrue(old.createNewFile());
        // A stray file aged four days and the real log aged two days fall on either side of the
        // age limit applied at the next start.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 4 * day));
        assertTrue(logs[0].setLastModified(System.currentTimeMillis() - 2 * day));
        // A fresh start: a new process, where the logger has no folder or stream yet
        ReflectionHelpers.setStaticField(AppLogger.class, "logFolder", null);
        ReflectionHelpers.setStaticField(AppLogger.class, "logStream", null);
        // Starting the main screen opens the logger again. It deletes the four-day-old file, keeps
        // the two-day-old one and adds a new log, so two files remain.
        MainScreen.start();
        assertFalse(old.exists());
        assertTrue(logs[0].exists());
        assertEquals(2, AppLogger.listLogFiles().length);
    }

    @Test
    public void changeLocaleRebuildsTheDrawerInRestrictedMode() {
        MainActivity main = MainScreen.start().get();
        // Restricted mode is set first, so the rebuild must reapply its hidden items.
        main.onDemoChanged(true);
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        MenuItem history = drawer.findItem(R.id.nav_history);
        // The broadcast is delivered on the main looper, hence the idle below.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("changeLocale"));
        shadowOf(Looper.getMainLooper()).idle();
        // A different item instance shows the menu was rebuilt, not just refreshed, and it still
        // has 9 items.
        assertNotSame(history, drawer.findItem(R.id.nav_history));
        assertEquals(9, drawer.size());
        assertFalse(drawer.findItem(R.id.nav_shopping).isVisible());
        assertFalse(drawer.findItem(R.id.nav_extras).isVisible());
        assertTrue(drawer.findItem(R.id.nav_history).isVisible());
    }
}
