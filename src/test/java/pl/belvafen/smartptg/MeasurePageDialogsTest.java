/*
 * Robolectric tests of the dialogs on the measurement page and the state each one changes. That
 * state covers saved settings, the options menu, the band shown for a reading, the statistics and
 * saved measurements, the current report and the torch. Each test starts the main screen through
 * start(), opens a dialog from a page button or an options item, and answers it through the Gauge
 * helpers, which find dialogs by fragment tag. Readings are fed in with Gauge.send and the page's
 * text views are compared afterwards. Settings the page reads when it is created are saved before
 * start().
 */
package pl.belvafen.smartptg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.fragments2.MeasurementFragment;
import pl.belvafen.smartptg.models.DatabaseHelper;
import pl.belvafen.smartptg.models.Measurement2;
import pl.belvafen.smartptg.models.Settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the measurement page's dialogs and the value each changes. Frames of 10750 (Fe) read
 * 300 µm on the dummy characteristic.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurePageDialogsTest {

    /**
     * Assigned by start() in each test.
     */
    private MainActivity activity;

    private void start() {
        // Static: the last frame of an earlier test would be the page's first
        MeasurementFragment.currentFrame = null;
        activity = MainScreen.start().get();
    }

    private void click(int id) {
        // Gauge.idle after the click lets dialogs and page updates appear before the test looks
        // for them.
        activity.findViewById(id).performClick();
        Gauge.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String band(int index) {
        // Expected band labels come from the interpretations array, so they follow the resources
        // rather than fixed text.
        return activity.getResources().getStringArray(R.array.interpretations)[index];
    }

    @Test
    public void saplPlaceAndReferenceByHandSetTheBands() {
        start();
        // The item is fetched before the dialogs so the same item can be checked as hidden now and
        // visible later.
        MenuItem calibration = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_calibration);
        assertFalse(calibration.isVisible());
        // The SAPL button opens a chain of dialogs, each under the tag "Dialog", one choice at a
        // time.
        click(R.id.buttonSAPL);
        Gauge.choose(activity, "Dialog", 1);              // reference mode
        Gauge.choose(activity, "Dialog", 1);              // place: inside
        Gauge.choose(activity, "Dialog", 0);              // reference by hand
        ((EditText) Gauge.dialog(activity, "Dialog").findViewById(R.id.editTextInput)).setText("200");
        // The positive button accepts the reference of 200 typed by hand.
        Gauge.press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);

        // The settings are reloaded from storage, which shows the dialogs saved their choices.
        Settings2 settings = Settings2.load(activity);
        assertEquals(1, settings.saplMode);
        assertEquals(1, settings.measurementPlace);
        // Reference mode brings the calibration item into the options menu
        assertTrue(calibration.isVisible());
        // 300 µm is band 3 against the reference 200 (band 4 against the default 100)
        Gauge.send(activity, 1, 10750, 2);
        assertEquals(band(3), text(R.id.textViewInterpretation));
    }

    @Test
    public void referenceMeasuredFromTenStableReadings() {
        // Reference mode is saved before start so the page opens in it.
        Settings2 settings = Settings2.load(RuntimeEnvironment.getApplication());
        settings.saplMode = 1;
        settings.save(RuntimeEnvironment.getApplication());
        // The gauge's stored Fe offset moves its 10700 onto 10750, 300 µm
        RuntimeEnvironment.getApplication().getSharedPreferences(Settings2.class.getName(), Context.MODE_PRIVATE).edit()
                .putLong("calibratedFrequencyDifferenceFe" + Gauge.SERIAL, 50).commit();
        start();
        // Measuring a reference needs a connected gauge, as referenceMeasuringNeedsAConnectedGauge
        // shows.
        Gauge.connect();
        // The reference point item opens the place dialog directly, without the mode choice the
        // SAPL button asks first.
        shadowOf(activity).clickMenuItem(R.id.menu_reference_point);
        Gauge.idle();
        Gauge.choose(activity, "Dialog", 0);              // place: outside
        Gauge.choose(activity, "Dialog", 1);              // measured reference
        // The positive button starts collecting readings for the reference.
        Gauge.press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);
        // The range-switch frame gets no Fe offset, so ten stable readings take twelve frames
        Gauge.send(activity, 1, 10700, 12);

        // The reference is now 300 µm, so 300 µm is band 1 and 333 µm (10750 with the offset) is band 2
        Gauge.send(activity, 1, 10700, 1);
        assertEquals(band(1), text(R.id.textViewInterpretation));
        Gauge.send(activity, 1, 10750, 1);
        assertEquals(band(2), text(R.id.textViewInterpretation));
    }

    @Test
    public void withoutFramesTheReferenceMeasuringEndsAfterFiveSeconds() {
        // No frames are sent in this test.
        start();
        Gauge.connect();
        click(R.id.buttonSAPL);
        Gauge.choose(activity, "Dialog", 1);
        Gauge.choose(activity, "Dialog", 0);
        Gauge.choose(activity, "Dialog", 1);
        // The choices are reference mode, place outside and measured reference; the gauge is
        // connected, so measuring starts.
        Gauge.press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);
        // Advancing the clock the full five seconds without any frame ends measuring with the
        // error alert.
        Gauge.idleFor(5000);
        assertEquals(activity.getString(R.string.alert_reference_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void basicModeOffersTwoSaplModesAndTheSecondShowsNoBand() {
        Settings2 settings = Settings2.load(RuntimeEnvironment.getApplication());
        // A default device is set along with basic mode, and the page reads both when it is
        // created.
        settings.defaultDevice = "00:11:22:33:44:55";
        settings.basic = true;
        settings.save(RuntimeEnvironment.getApplication());
        start();
        // Basic mode hides the new-report button and shows the basic-mode string in the demo text.
        assertEquals(View.GONE, activity.findViewById(R.id.imageButtonNewReport).getVisibility());
        assertEquals(activity.getString(R.string.basic_mode), text(R.id.textViewDemo));
        click(R.id.buttonSAPL);
        // Only two SAPL modes are listed in basic mode.
        assertEquals(2, Gauge.dialog(activity, "Dialog").getListView().getCount());
        Gauge.choose(activity, "Dialog", 1);
        // The second list entry, index 1, is stored as saplMode 2.
        assertEquals(2, Settings2.load(activity).saplMode);
        // No place dialog follows
        assertNull(activity.getFragmentManager().findFragmentByTag("Dialog"));
        Gauge.send(activity, 1, 10750, 2);
        // The value is still shown, but mode 2 leaves the band text empty.
        assertEquals("300\u03bcm", text(R.id.textViewValue));
        assertEquals("", text(R.id.textViewInterpretation));
    }

    @Test
    public void referenceMeasuringNeedsAConnectedGauge() {
        start();
        // The same three choices as a reference test are made, but without Gauge.connect first.
        click(R.id.buttonSAPL);
        Gauge.choose(activity, "Dialog", 1);              // reference mode
        Gauge.choose(activity, "Dialog", 0);              // place: outside
        Gauge.choose(activity, "Dialog", 1);              // measured reference
        // Instead of measuring, the page shows a toast asking to connect to the gauge.
        assertEquals(activity.getString(R.string.alert_reference_connect_to_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoModeSavesOnDemandAndClearEmptiesTheStatistics() {
        start();
        click(R.id.buttonMode);
        // Index 0 of the mode dialog is auto, which is stored as measurementMode 0 and shows the
        // save button.
        Gauge.choose(activity, "Dialog", 0);              // auto
        assertEquals(0, Settings2.load(activity).measurementMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSave).getVisibility());
        Gauge.send(activity, 1, 10750, 2);
        // Incoming readings alone add nothing to the count.
        assertEquals("-", text(R.id.textViewCountMeasurement));

        // Save stores the shown 300 µm reading into report 1 and counts it.
        click(R.id.buttonSave);
        assertEquals("1", text(R.id.textViewCountMeasurement));
        assertEquals("300\u03bcm", text(R.id.textViewLastMeasurement));
        DatabaseHelper db = new DatabaseHelper(activity);
        List<Measurement2> saved = db.getMeasurements(1);
        assertEquals(1, saved.size());
        assertEquals(300, saved.get(0).value, 0);

        click(R.id.buttonClearMeasurement);
        // Clearing asks for confirmation in a dialog tagged "DialogClear".
        Gauge.press(activity, "DialogClear", DialogInterface.BUTTON_POSITIVE);
        assertEquals("-", text(R.id.textViewCountMeasurement));
        // Both the count and the shown value reset to "-".
        assertEquals("-", text(R.id.textViewValue));
        // The saved row stays
        assertEquals(1, db.getMeasurements(1).size());
        // The helper is closed before the page is used again.
        db.close();

        click(R.id.buttonMode);
        Gauge.choose(activity, "Dialog", 1);              // single
        assertEquals(1, Settings2.load(activity).measurementMode);
        // Single mode hides the save button again.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonSave).getVisibility());
    }

    @Test
    public void newReportThenEndReport() {
        // The database (with report 1) exists before: the new report is the newest
        HistoryPage.waitPastNewestReport();
        start();
        // With no report in progress, the button opens the new-report dialog tagged
        // "ReportDialog".
        click(R.id.imageButtonNewReport);
        AlertDialog dialog = Gauge.dialog(activity, "ReportDialog");
        ((EditText) dialog.findViewById(R.id.editTextNameInput)).setText(" Boiler ");
        ((Spinner) dialog.findViewById(R.id.spinnerReportElements)).setSelection(1);
        // Confirming creates the report and makes it current. The name " Boiler " is trimmed, then
        // " - " and the element at spinner position 1 are added.
        Gauge.press(activity, "ReportDialog", DialogInterface.BUTTON_POSITIVE);
        // The chosen element is added to the name
        assertEquals("Boiler - Bonnet", MainActivity.currentReport.name);

        // With a report in progress, the same button ends it without a dialog.
        click(R.id.imageButtonNewReport);
        assertNull(MainActivity.currentReport);

        // An empty name creates no report
        click(R.id.imageButtonNewReport);
        // The dialog opens again with an empty name field, and confirming it leaves no report
        // current.
        Gauge.press(activity, "ReportDialog", DialogInterface.BUTTON_POSITIVE);
        assertNull(MainActivity.currentReport);
    }

    @Test
    public void flashlightTurnsTheTorchOnAndOff() throws Exception {
        // The flash feature and a camera with id "0" are registered before start so the page shows
        // the flashlight button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonFlashlight).getVisibility());
        click(R.id.buttonFlashlight);
        // Each click toggles the torch on camera "0".
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        click(R.id.buttonFlashlight);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void flashlightWithoutACameraSaysSo() {
        // No flash feature or camera is registered in this test.
        start();
        click(R.id.buttonFlashlight);
        // The click shows the no-LED toast instead.
        assertEquals(activity.getString(R.string.alert_no_led), ShadowToast.getTextOfLatestToast());
    }
}
