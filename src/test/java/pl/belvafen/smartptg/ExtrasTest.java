/*
 * Checks the extras entry of the navigation drawer in two states. Normally it opens a page whose
 * list has two rows, each with a non-empty name and the ic_menu_extras icon; with
 * MainActivity.demoMode set, the same entry is refused. Both tests call onNavigationItemSelected
 * directly and idle the main looper so fragment transactions finish before anything is checked.
 */
package pl.belvafen.smartptg;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.fragments2.ExtrasFragment;
import pl.belvafen.smartptg.fragments2.MeasurementFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14, the extras page: its list from the drawer; in demo mode a toast and the measure page.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    /**
     * Returns the drawer handler's own result, which tells whether the item was accepted; idle()
     * then runs the queued fragment transaction.
     */
    private static boolean open(MainActivity main, int id) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        boolean selected = main.onNavigationItemSelected(navigation.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
        return selected;
    }

    @Test
    public void extrasPageListsItsEntries() {
        MainActivity main = MainScreen.start().get();
        assertTrue(open(main, R.id.nav_extras));
        Fragment page = main.getSupportFragmentManager().findFragmentByTag(ExtrasFragment.class.getName());
        assertTrue(page.isVisible());
        RecyclerView list = page.getView().findViewById(R.id.recyclerViewTypes);
        // getChildCount counts only the rows laid out, so two rows must be on screen.
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.textViewCarType)).getText().length() > 0);
            ImageView icon = list.getChildAt(i).findViewById(R.id.imageView);
            assertEquals(R.drawable.ic_menu_extras, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void demoModeToastsAndShowsTheMeasurePage() {
        MainActivity main = MainScreen.start().get();
        // The static flag is set directly, without pressing the Demo button.
        MainActivity.demoMode = true;
        // History is opened first, so finding the measure page visible afterwards shows a switch
        // back to it and not a page that never changed.
        open(main, R.id.nav_history);
        assertFalse(open(main, R.id.nav_extras));
        assertEquals(main.getString(R.string.in_full_version), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ExtrasFragment.class.getName()));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MeasurementFragment.class.getName()).isVisible());
    }
}
