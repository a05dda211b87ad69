/*
 * Robolectric tests of the car-points feature. The car types list opens from the drawer, and a row
 * starts CarPointsActivity with a type index and title. There the value from the measure page's
 * demo mode is mirrored with one of the band colours. Further tests cover the locked rows in
 * restricted mode, the four photo pages built from drawables named after the type, and the
 * information dialog that appears only on the first visit.
 */
package pl.belvafen.smartptg;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pl.belvafen.smartptg.activities.CarPointsActivity;
import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.fragments2.CarTypesFragment;
import pl.belvafen.smartptg.fragments2.MeasurementFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11, car points: the types list on the drawer's page, the restricted mode, the car's photo
 * pages, the first-time information and the live value from the measure page.
 */
@RunWith(RobolectricTestRunner.class)
public class CarPointsTest {

    /**
     * Runs all due tasks on the main looper, such as fragment transactions and posted view
     * updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the navigation handler directly instead of clicking the drawer. It then idles so the
     * fragment transaction commits before the page is looked up by its class-name tag.
     */
    private static RecyclerView openTypes(MainActivity main) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_points));
        idle();
        Fragment page = main.getSupportFragmentManager().findFragmentByTag(CarTypesFragment.class.getName());
        return page.getView().findViewById(R.id.recyclerViewTypes);
    }

    private static TextView label(RecyclerView types, int row) {
        return types.getChildAt(row).findViewById(R.id.textViewCarType);
    }

    @Test
    public void typeOpensItsPointsWithTheLiveValue() {
        MainActivity main = MainScreen.start().get();
        RecyclerView types = openTypes(main);
        String[] names = main.getResources().getStringArray(R.array.car_types);
        // Each name in car_types must have a row that is already laid out, so rows can be reached
        // by index with getChildAt.
        assertEquals(names.length, types.getChildCount());
        assertEquals(names[1], label(types, 1).getText().toString());

        types.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CarPointsActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent the row started, so it receives the title and type
        // extras set by the list.
        CarPointsActivity points = Robolectric.buildActivity(CarPointsActivity.class, intent).setup().get();
        idle();
        assertEquals(names[1], points.getTitle().toString());
        TextView value = points.findViewById(R.id.textViewValue);
        // The live value stays hidden until the first frame reaches this screen.
        assertEquals(View.GONE, value.getVisibility());

        // The measure page's demo frames come to the points screen as they are shown there
        main.findViewById(R.id.buttonDemo).performClick();
        // Frames come every 1-2 s after 2.5 s; an out-of-range one shows "-" and is not sent
        Fragment measure = main.getSupportFragmentManager().findFragmentByTag(MeasurementFragment.class.getName());
        TextView measured = measure.getView().findViewById(R.id.textViewValue);
        String shown = "";
        // Polls in 500 ms steps, up to 60 steps or 30 simulated seconds, until the measure page
        // shows a value in µm rather than "-".
        for (int step = 0; step < 60 && !shown.endsWith("\u03bcm"); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown = measured.getText().toString();
        }
        assertTrue(shown, shown.endsWith("\u03bcm"));
        assertEquals(View.VISIBLE, value.getVisibility());
        // The points screen shows the same text as the measure page at that moment.
        assertEquals(shown, value.getText().toString());
        // The text colour must match one of the color_interpretations entries, meaning the value
        // was coloured by its band.
        boolean bandColour = false;
        for (int colour : main.getResources().getIntArray(R.array.color_interpretations)) {
            bandColour |= colour == value.getCurrentTextColor();
        }
        assertTrue(bandColour);
    }

    @Test
    public void restrictedModeOpensOnlyTheFirstType() {
        MainActivity main = MainScreen.start().get();
        // Set after start but before the list opens, so the rows are built in restricted mode. The
        // field is static, so its value persists beyond this test.
        MainActivity.restrictedMode = true;
        RecyclerView types = openTypes(main);
        // Locked rows use the secondaryText grey: row 0 stays enabled, row 2 is greyed.
        int grey = main.getResources().getColor(R.color.secondaryText);
        assertTrue(grey != label(types, 0).getCurrentTextColor());
        assertEquals(grey, label(types, 2).getCurrentTextColor());

        types.getChildAt(2).performClick();
        // A locked row starts nothing and shows the full-version toast instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.in_full_version), ShadowToast.getTextOfLatestToast());

        types.getChildAt(0).performClick();
        // Row 0 passes its index 0 in the "type" extra.
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("type", -1));
    }

    @Test
    public void fourPhotoPagesOfTheType() {
        // Built directly with type 5 and title Coupe, skipping the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarPointsActivity.class)
                .putExtra("type", 5).putExtra("title", "Coupe");
        CarPointsActivity points = Robolectric.buildActivity(CarPointsActivity.class, intent).setup().get();
        idle();
        ViewPager pager = points.findViewById(R.id.viewPagerPhotos);
        // Page order and suffixes: page i should show the drawable coupe_<pages[i]> and use
        // titles[i] as its tab title.
        String[] pages = {"profile", "top", "front", "back"};
        int[] titles = {R.string.profile, R.string.top, R.string.front, R.string.back};
        assertEquals(pages.length, pager.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(i, false);
            idle();
            assertEquals(points.getString(titles[i]), pager.getAdapter().getPageTitle(i));
            ImageView photo = null;
            // A ViewPager also keeps neighbouring pages alive, so the fragment for page i is found
            // by its position field rather than by list order.
            for (Fragment page : points.getSupportFragmentManager().getFragments()) {
                if (((CarPointsActivity.PhotoFragment) page).position == i) {
                    photo = page.getView().findViewById(R.id.imageViewPhoto);
                }
            }
            int expected = points.getResources().getIdentifier("coupe_" + pages[i], "drawable", points.getPackageName());
            // getIdentifier returns 0 for an unknown name, so this also checks that the drawable
            // exists.
            assertTrue(expected != 0);
            assertEquals(expected, shadowOf(photo.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void informationIsShownOnlyTheFirstTime() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarPointsActivity.class)
                .putExtra("type", 0).putExtra("title", "Sedan");
        CarPointsActivity first = Robolectric.buildActivity(CarPointsActivity.class, intent).setup().get();
        idle();
        // The first visit shows the car_point_info dialog. Confirming it with the positive button
        // must be remembered.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getString(R.string.car_point_info), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        CarPointsActivity again = Robolectric.buildActivity(CarPointsActivity.class, intent).setup().get();
        idle();
        // A second activity built from the same intent adds no "Dialog" fragment, so the
        // confirmation outlives the first activity instance.
        assertNull(again.getFragmentManager().findFragmentByTag("Dialog"));
    }
}
