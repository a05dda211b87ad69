/*
 * Checks the shopping helper page. openHelper opens it from the drawer, list finds each tab's
 * RecyclerView through the pager's page fragment, and item reads the checkbox of a row that has
 * been laid out. Ticks must survive a rotation, a re-creation from saved state and a fresh
 * activity. The clear menu item removes them only after the confirm dialog's positive button is
 * pressed, and demoMode swaps each tab to its demo list.
 */
package pl.belvafen.smartptg;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.fragments2.HelperFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12, the shopping helper: three tabs of checklists (shorter ones in demo mode), ticks kept
 * across a rebuild, clear all after confirming.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingHelperTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment openHelper(MainActivity main) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_shopping));
        idle();
        return main.getSupportFragmentManager().findFragmentByTag(HelperFragment.class.getName());
    }

    private static RecyclerView list(Fragment helper, int tab) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so a tab's
        // page is found by its position.
        Fragment page = helper.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPagerHelper + ":" + tab);
        return page.getView().findViewById(R.id.recyclerViewHelper);
    }

    private static CheckBox item(Fragment helper, int tab, int row) {
        // getChildAt only returns rows that have been laid out, so the row must be on screen.
        return list(helper, tab).getChildAt(row).findViewById(R.id.checkBox);
    }

    /**
     * Opens the clear menu, checks that the dialog asks the clear question and answers it with the
     * given button.
     */
    private static void answerClear(MainActivity main, int button) {
        shadowOf(main).clickMenuItem(R.id.menu_clear);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_clear_helper), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void threeChecklistsTickedAndCleared() {
        ActivityController<MainActivity> screen = MainScreen.start();
        MainActivity main = screen.get();
        Fragment helper = openHelper(main);
        TabLayout tabs = helper.getView().findViewById(R.id.helperTabs);
        int[] titles = {R.string.guide, R.string.guide2, R.string.guide3};
        int[] lists = {R.array.guide_buy_a_car, R.array.guide_check_also, R.array.guide_help};
        // There is one tab per checklist, titled in this order.
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(main.getString(titles[i]), tabs.getTabAt(i).getText());
            String[] texts = main.getResources().getStringArray(lists[i]);
            assertEquals(texts.length, list(helper, i).getAdapter().getItemCount());
            // Row 1 serves as a sample of each list's texts.
            assertEquals(texts[1], item(helper, i, 1).getText().toString());
        }

        // Ticks are made on two different tabs, so that both can be checked after the turn.
        item(helper, 1, 2).performClick();
        item(helper, 0, 0).performClick();
        // Turned to landscape, the running screen keeps the page and its ticks
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        idle();
        // The same activity instance comes back, so the turn did not re-create the screen.
        assertSame(main, screen.get());
        assertTrue(helper.isVisible());
        assertTrue(item(helper, 1, 2).isChecked());
        assertTrue(item(helper, 0, 0).isChecked());
        // Confirming the dialog clears the ticks.
        answerClear(main, AlertDialog.BUTTON_POSITIVE);
        assertFalse(item(helper, 1, 2).isChecked());
    }

    @Test
    public void tickKeptAcrossARebuildUntilClearIsConfirmed() {
        ActivityController<MainActivity> screen = MainScreen.start();
        Fragment helper = openHelper(screen.get());
        item(helper, 2, 0).performClick();
        // Re-created from its saved state, as after Android ended the process, the screen's pages get their lists back
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        // A new activity is built from the saved Bundle, and its helper fragment is found again
        // without opening it from the drawer.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).create(state).start().postCreate(state).visible().get();
        idle();
        helper = restored.getSupportFragmentManager().findFragmentByTag(HelperFragment.class.getName());
        assertTrue(item(helper, 2, 0).isChecked());

        // A fresh main screen with no saved state still shows the tick, so ticks are kept beyond
        // the saved state.
        MainActivity main = MainScreen.start().get();
        helper = openHelper(main);
        assertTrue(item(helper, 2, 0).isChecked());
        assertFalse(item(helper, 2, 1).isChecked());
        // Declining the dialog leaves the tick in place.
        answerClear(main, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(item(helper, 2, 0).isChecked());
    }

    @Test
    public void demoModeShowsTheDemoLists() {
        MainActivity main = MainScreen.start().get();
        // The flag is set after start but before the helper opens, so the page builds the demo
        // lists.
        MainActivity.demoMode = true;
        Fragment helper = openHelper(main);
        int[] lists = {R.array.guide_buy_a_car_demo, R.array.guide_check_also_demo, R.array.guide_help_demo};
        for (int i = 0; i < lists.length; i++) {
            String[] texts = main.getResources().getStringArray(lists[i]);
            assertEquals(texts.length, list(helper, i).getAdapter().getItemCount());
            // The last row of each demo list is read, so every row of that list must be laid out.
            assertEquals(texts[texts.length - 1], item(helper, i, texts.length - 1).getText().toString());
        }
    }
}
