/*
 * Checks the settings page inside the main activity. open() selects a drawer item and returns the
 * settings fragment, store() writes values through Settings2 before the page loads them, and
 * checked() and choose() read and set each radio group by child index. Child 0 of each group is
 * its title, so an int setting n shows as child n + 1, while a boolean shows true as child 1 and
 * false as child 2. Other tests cover the night-mode restart offer, the hiding done in restricted
 * mode, and Bluetooth being turned off when the activity is destroyed with auto-off stored.
 */
package pl.belvafen.smartptg;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.fragments2.SettingsFragment;
import pl.belvafen.smartptg.models.Settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13, the settings page: each group shows the stored value and the choice is saved when the
 * page is left or hidden and reloaded when shown; night mode offers a restart; Bluetooth is turned
 * off with the main screen when the setting asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    // The radio groups in the order of Settings2's fields; child 0 of each is its title
    private static final int[] GROUPS = {R.id.radioGroupSAPL, R.id.radioGroupMode, R.id.radioGroupPlace,
            R.id.radioGroupUnit, R.id.radioGroupNightMode, R.id.radioGroupSounds};

    private static void idle() {
        // Runs the queued main-looper work, such as fragment transactions and snackbars.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment open(MainActivity main, int id) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(id));
        idle();
        // Returns the fragment tagged with SettingsFragment's class name, whichever drawer item
        // was chosen.
        return main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
    }

    private static RadioGroup group(Fragment page, int id) {
        return page.getView().findViewById(id);
    }

    private static int checked(Fragment page, int id) {
        RadioGroup group = group(page, id);
        // Maps the checked id back to a child index. With nothing checked, the id is -1,
        // findViewById gives null and indexOfChild returns -1.
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    private static void choose(Fragment page, int id, int child) {
        ((RadioButton) group(page, id).getChildAt(child)).setChecked(true);
    }

    private static CheckBox autoOff(Fragment page) {
        return page.getView().findViewById(R.id.checkBoxBTAutoOff);
    }

    private static void store(int sapl, int mode, int place, int unit, boolean sounds, boolean autoOff) {
        // Loads, changes and saves the settings, so any field not passed here, such as night mode,
        // keeps its stored value.
        Settings2 settings = Settings2.load(RuntimeEnvironment.getApplication());
        settings.saplMode = sapl;
        settings.measurementMode = mode;
        settings.measurementPlace = place;
        settings.measurementUnit = unit;
        settings.soundsOn = sounds;
        settings.autoBluetoothOff = autoOff;
        settings.save(RuntimeEnvironment.getApplication());
    }

    @Test
    public void groupsLoadedSavedOnLeavingAndBluetoothTurnedOff() {
        store(2, 0, 1, 1, false, false);
        ActivityController<MainActivity> controller = MainScreen.start();
        MainActivity main = controller.get();
        Fragment page = open(main, R.id.nav_settings);
        // Stored values 2, 0, 1 and 1 show as children 3, 1, 2 and 2. Night mode and sounds are
        // both false, so both show as child 2.
        int[] shown = {3, 1, 2, 2, 2, 2};
        for (int i = 0; i < GROUPS.length; i++) {
            assertEquals(shown[i], checked(page, GROUPS[i]));
        }
        assertFalse(autoOff(page).isChecked());

        // Child 2 of the SAPL and mode groups means value 1, child 1 of the place and unit groups
        // means 0, and child 1 of the sounds group means on.
        choose(page, R.id.radioGroupSAPL, 2);
        choose(page, R.id.radioGroupMode, 2);
        choose(page, R.id.radioGroupPlace, 1);
        choose(page, R.id.radioGroupUnit, 1);
        choose(page, R.id.radioGroupSounds, 1);
        autoOff(page).setChecked(true);
        // Leaving for another page saves the choices.
        open(main, R.id.nav_history);
        Settings2 saved = Settings2.load(main);
        assertEquals(1, saved.saplMode);
        assertEquals(1, saved.measurementMode);
        assertEquals(0, saved.measurementPlace);
        assertEquals(0, saved.measurementUnit);
        assertFalse(saved.nightMode);
        assertTrue(saved.soundsOn);
        assertTrue(saved.autoBluetoothOff);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // With auto-off saved, destroying the main activity turns the adapter off.
        controller.stop().destroy();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void hidingSavesAndShowingReloads() {
        MainActivity main = MainScreen.start().get();
        Fragment page = open(main, R.id.nav_settings);
        choose(page, R.id.radioGroupUnit, 2);
        // Calling the hidden callback directly saves the page, so child 2 of the unit group is
        // stored as 1.
        page.onHiddenChanged(true);
        assertEquals(1, Settings2.load(main).measurementUnit);

        open(main, R.id.nav_measure);
        // Values stored while the page is away show when it is opened again, which proves that
        // showing the page reloads them.
        store(1, 0, 1, 0, true, true);
        page = open(main, R.id.nav_settings);
        int[] shown = {2, 1, 2, 1, 2, 1};
        for (int i = 0; i < GROUPS.length; i++) {
            assertEquals(shown[i], checked(page, GROUPS[i]));
        }
        assertTrue(autoOff(page).isChecked());
    }

    @Test
    public void nightModeChoiceOffersTheRestart() {
        MainActivity main = MainScreen.start().get();
        Fragment page = open(main, R.id.nav_settings);
        View window = main.getWindow().getDecorView();
        assertNull(window.findViewById(R.id.snackbar_text));

        choose(page, R.id.radioGroupNightMode, 1);
        // Idling lets the snackbar appear.
        idle();
        TextView text = window.findViewById(R.id.snackbar_text);
        TextView action = window.findViewById(R.id.snackbar_action);
        assertEquals(main.getString(R.string.alert_need_restart_app), text.getText().toString());
        assertEquals(main.getString(R.string.restart_app), action.getText().toString());
        // The restart action saves the choice, finishes this activity and starts MainActivity
        // again.
        action.performClick();
        assertTrue(Settings2.load(main).nightMode);
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void restrictedModeHidesThePlaceAndTheSecondSaplChoice() {
        MainActivity main = MainScreen.start().get();
        // The flag is set before the page is opened, so it applies when the page builds its view.
        MainActivity.restrictedMode = true;
        Fragment page = open(main, R.id.nav_settings);
        assertEquals(View.GONE, group(page, R.id.radioGroupPlace).getVisibility());
        // Child 2 stands for SAPL value 1 and is hidden, while child 3 (value 2) stays visible.
        assertEquals(View.GONE, group(page, R.id.radioGroupSAPL).getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, group(page, R.id.radioGroupSAPL).getChildAt(3).getVisibility());
    }

    @Test
    public void bluetoothStaysOnWithoutAutoOff() {
        ActivityController<MainActivity> controller = MainScreen.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        controller.stop().destroy();
        // Without auto-off stored, the adapter stays on after the activity is destroyed.
        assertTrue(adapter.isEnabled());
    }
}
