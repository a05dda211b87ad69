/*
 * Robolectric tests of the History page. Each test starts the main screen through
 * MainScreen.start, seeds reports and measurements with the HistoryPage helpers and
 * DatabaseHelper, and opens the page. It then reads the report spinner and the recycler rows back
 * as plain strings to compare with expected text. Deletion goes through the clear menu item and
 * its confirmation dialog. MainActivity.currentReport is static, so the tests that depend on it
 * set it themselves after starting.
 */
package pl.belvafen.smartptg;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.models.DatabaseHelper;
import pl.belvafen.smartptg.models.Report;
import pl.belvafen.smartptg.models.Settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.belvafen.smartptg.HistoryPage.*;

/** Job 8, the History page: the reports spinner, the selected report's measurements, deleting a report. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Assigned by each test from MainScreen.start() and used by view(), rows() and
     * confirmDelete().
     */
    private MainActivity activity;

    @Test
    public void showsTheReportsAndTheSelectedReportsMeasurements() {
        activity = MainScreen.start().get();
        addMeasurement(1, 1001, 0, 95, 0);
        int door = addReport("Door");
        addMeasurement(door, 2002, 0, 120.7f, 1);
        addMeasurement(door, 2003, 1, 250, 4);
        open(activity);
        // The newest report comes first, because Door was added after the default report 1.
        assertEquals("[Door, General]", reportNames());
        int[] colours = activity.getResources().getIntArray(R.array.color_interpretations);
        // Rows are newest first, and 120.7 shows as 120μm with the fraction dropped. Each row's
        // colour is the interpretation colour at the band index the measurement was stored with, 4
        // and 1 here.
        assertEquals("1.|Al|250μm|2024-05-03 10:00:00|" + colours[4] + "\n2.|Fe|120μm|2024-05-02 10:00:00|" + colours[1] + "\n", rows());
        assertEquals(View.INVISIBLE, view(R.id.textViewNoHistory).getVisibility());

        ((Spinner) view(R.id.spinnerReportsName)).setSelection(1);
        // Position 1 is General, report 1; settling lets the selection callback refill the list.
        settle();
        assertEquals("1.|Fe|95μm|2024-05-01 10:00:00|" + colours[0] + "\n", rows());
    }

    @Test
    public void showsMilsAndTheDefaultColourOutsideTheBands() {
        activity = MainScreen.start().get();
        Settings2 settings = Settings2.load(activity);
        // Unit 1 is mils, and it is saved before open so the page reads it.
        settings.measurementUnit = 1;
        settings.save(activity);
        addMeasurement(1, 1001, 1, 127, 6);
        open(activity);
        // 127 μm divided by 25.4 gives 5.00 mils. Band index 6 falls outside the bands, so the row
        // takes button_color2 instead.
        assertEquals("1.|Al|5.00mils|2024-05-01 10:00:00|" + activity.getResources().getColor(R.color.button_color2) + "\n", rows());
    }

    @Test
    public void emptyHistoryShowsOnlyItsTextAndHasNothingToExport() {
        activity = MainScreen.start().get();
        database().deleteReport(1);
        // A non-null report is set so the assertion below shows that opening an empty history
        // clears it.
        MainActivity.currentReport = new Report();
        open(activity);
        assertNull(MainActivity.currentReport);
        // With no reports, the spinner card and the list leave the layout and only the no-history
        // text shows.
        assertEquals(View.GONE, view(R.id.cardViewReportNames).getVisibility());
        assertEquals(View.GONE, view(R.id.historyRecyclerView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.textViewNoHistory).getVisibility());

        // Exporting with no report selected shows a snackbar and starts no activity.
        shadowOf(activity).clickMenuItem(R.id.menu_report);
        settle();
        assertEquals("No report selected", snackbar(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deletesAReportAndItsMeasurementsAfterConfirming() {
        activity = MainScreen.start().get();
        int door = addReport("Door");
        addMeasurement(door, 2002, 0, 120, 1);
        open(activity);
        // The question quotes the name of the report selected in the spinner, here the newest.
        confirmDelete("Delete the report \"Door\"?");
        assertEquals("[General]", reportNames());
        // Deleting the report also removes its measurements.
        assertTrue(database().getMeasurements(door).isEmpty());
    }

    @Test
    public void refusesToDeleteTheReportInProgress() {
        activity = MainScreen.start().get();
        int door = addReport("Door");
        open(activity);
        // Marking Door as the report in progress makes the page refuse to delete it.
        MainActivity.currentReport = database().getLatestReport();
        assertEquals(door, MainActivity.currentReport.id);
        confirmDelete("Delete the report \"Door\"?");
        assertEquals("The current report cannot be deleted", snackbar(activity));
        assertEquals("[Door, General]", reportNames());
    }

    @Test
    public void report1ComesBackEmptyWhenDeleted() {
        activity = MainScreen.start().get();
        addReport("Door");
        addMeasurement(1, 1001, 0, 95, 0);
        open(activity);
        ((Spinner) view(R.id.spinnerReportsName)).setSelection(1);
        settle();
        confirmDelete("Delete the report \"General\"?");
        // Deleting report 1 recreates it empty under the same id. It then counts as the latest
        // report and is listed ahead of Door.
        assertEquals("[General, Door]", reportNames());
        assertEquals(1, database().getLatestReport().id);
        // The recreated report stays selected and has no rows.
        assertEquals("", rows());
    }

    @Test
    public void report1ComesBackWhenNoReportIsLeft() {
        activity = MainScreen.start().get();
        addReport("Door");
        // Only Door remains after this, so deleting it below empties the database.
        database().deleteReport(1);
        open(activity);
        confirmDelete("Delete the report \"Door\"?");
        assertEquals("[General]", reportNames());
        // With nothing left, report 1 is created again.
        assertEquals(1, database().getLatestReport().id);
    }

    /**
     * A new helper on the application context is made on each call, so reads see what the page
     * wrote.
     */
    private static DatabaseHelper database() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private View view(int id) {
        // Looks ids up inside the History page's own view, not the whole activity.
        return page(activity).getView().findViewById(id);
    }

    private String reportNames() {
        Spinner spinner = (Spinner) view(R.id.spinnerReportsName);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(spinner.getItemAtPosition(i));
        }
        // Gives the List.toString form, e.g. "[Door, General]".
        return names.toString();
    }

    /** The shown rows: position|type|value|date|band colour. */
    private String rows() {
        RecyclerView list = (RecyclerView) view(R.id.historyRecyclerView);
        StringBuilder rows = new StringBuilder();
        // Reads only the children the RecyclerView has laid out, not the adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[]{R.id.textViewPosition, R.id.textViewType, R.id.textViewValue, R.id.textViewDate}) {
                rows.append(((TextView) row.findViewById(id)).getText()).append('|');
            }
            // The band colour is the colour filter on the type label's background, and that
            // filter's mode must be SRC_ATOP.
            PorterDuffColorFilter band = (PorterDuffColorFilter) row.findViewById(R.id.textViewType).getBackground().getColorFilter();
            assertEquals(PorterDuff.Mode.SRC_ATOP, band.getMode());
            rows.append(band.getColor()).append('\n');
        }
        return rows.toString();
    }

    private void confirmDelete(String question) {
        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        settle();
        // The dialog is a framework DialogFragment, found under the tag "DialogClear" in the
        // activity's framework fragment manager.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("DialogClear");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals(question, shadowOf(alert).getMessage().toString());
        // The positive button confirms the deletion; settling lets the deletion and the refresh
        // run before the caller asserts.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
