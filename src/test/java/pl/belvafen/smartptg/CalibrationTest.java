/*
 * Robolectric tests of the calibration flow started from MainActivity's options menu. A Gauge
 * helper connects, sends frames, presses dialog buttons and advances the looper. Offsets are read
 * back from the SharedPreferences file named after Settings2, stored separately for Fe and Al and
 * keyed by the gauge serial. The tests check the stored offsets and their effect on the shown
 * value, the restart of the stable count, the five-second timeout for missing or unsteady frames,
 * and the toast shown when no gauge is connected.
 */
package pl.belvafen.smartptg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.fragments2.MeasurementFragment;
import pl.belvafen.smartptg.models.Settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: calibration from the options menu, Fe then Al, each fixed by ten stable readings; the
 * offsets move the readings onto the dummy characteristic's row 5 (Fe 10750, Al 19250).
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /**
     * A fresh MainActivity for each test, started through MainScreen after the static frame is
     * cleared.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // Static: the last frame of an earlier test would be the page's first
        MeasurementFragment.currentFrame = null;
        activity = MainScreen.start().get();
    }

    /**
     * Keys look like "calibratedFrequencyDifferenceFe" + serial. getLong with default 0 reads an
     * absent key as no offset.
     */
    private SharedPreferences offsets() {
        return activity.getSharedPreferences(Settings2.class.getName(), Context.MODE_PRIVATE);
    }

    private String value() {
        return ((TextView) activity.findViewById(R.id.textViewValue)).getText().toString();
    }

    /**
     * Message of the most recent AlertDialog, which shows the current calibration prompt or the
     * error.
     */
    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Idling after the menu click lets the first calibration dialog, or the no-gauge toast,
     * appear.
     */
    private void startFromTheMenu() {
        shadowOf(activity).clickMenuItem(R.id.menu_calibration);
        Gauge.idle();
    }

    @Test
    public void feThenAlOffsetsAreStoredForTheDeviceAndUsed() {
        Gauge.connect();
        startFromTheMenu();
        Gauge.press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);
        // The first frame switches the range, then ten stable readings fix the Fe offset
        Gauge.send(activity, 1, 10700, 11);
        // Eleven frames are one range switch plus ten stable readings, so the Fe step is done and
        // the Al prompt is showing.
        assertEquals(activity.getString(R.string.alert_calibration2), lastMessage());
        // Until the Al step is confirmed, frames are ignored
        Gauge.send(activity, 2, 19200, 11);
        assertEquals(0, offsets().getLong("calibratedFrequencyDifferenceAl" + Gauge.SERIAL, 0));
        Gauge.press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);
        // Again eleven frames, this time at the Al frequency, to finish the second step.
        Gauge.send(activity, 2, 19200, 11);

        assertEquals(activity.getString(R.string.calibration_success), ShadowToast.getTextOfLatestToast());
        // The stored offsets are the target minus the measured value: 10750 - 10700 = 50 for Fe
        // and 19250 - 19200 = 50 for Al.
        assertEquals(50, offsets().getLong("calibratedFrequencyDifferenceFe" + Gauge.SERIAL, 0));
        assertEquals(50, offsets().getLong("calibratedFrequencyDifferenceAl" + Gauge.SERIAL, 0));
        // 10700 + 50 is row 5's 300 µm (uncalibrated it reads 275 µm)
        Gauge.send(activity, 1, 10700, 2);
        assertEquals("300\u03bcm", value());
    }

    @Test
    public void aReadingTenAwayStartsTheCountAgain() {
        Gauge.connect();
        startFromTheMenu();
        Gauge.press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);
        // Ten frames at 10700 are followed by ten at 10710. That reading is ten away, so the
        // stable count starts again and is still short after those ten.
        Gauge.send(activity, 1, 10700, 10);
        Gauge.send(activity, 1, 10710, 10);
        assertFalse(activity.getString(R.string.alert_calibration2).equals(lastMessage()));
        // One more frame at 10710 completes the count and brings up the Al prompt.
        Gauge.send(activity, 1, 10710, 1);
        assertEquals(activity.getString(R.string.alert_calibration2), lastMessage());
        Gauge.press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);
        Gauge.send(activity, 2, 19250, 11);
        // Fe offset is 10750 - 10710 = 40, taken from the readings after the restart.
        assertEquals(40, offsets().getLong("calibratedFrequencyDifferenceFe" + Gauge.SERIAL, 0));
    }

    @Test
    public void offsetsStoredForTheSerialApplyFromItsFirstFrames() {
        // An offset stored before any frame arrives must be used for the very first frames of that
        // serial, even without a calibration run.
        offsets().edit().putLong("calibratedFrequencyDifferenceFe" + Gauge.SERIAL, 50).commit();
        Gauge.send(activity, 1, 10700, 2);
        assertEquals("300\u03bcm", value());
    }

    @Test
    public void withoutFramesTheCalibrationEndsAfterFiveSeconds() {
        Gauge.connect();
        startFromTheMenu();
        Gauge.press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);
        // At 4900 ms the five-second limit has not passed, so no error is shown yet.
        Gauge.idleFor(4900);
        assertFalse(activity.getString(R.string.alert_calibration_error).equals(lastMessage()));
        // Another 200 ms brings the total to 5100 ms, past the limit.
        Gauge.idleFor(200);
        assertEquals(activity.getString(R.string.alert_calibration_error), lastMessage());
        // Later frames are measured, not taken for calibration
        Gauge.send(activity, 1, 10700, 2);
        // 275 µm is the uncalibrated value of 10700, so the aborted run stored no offset.
        assertEquals("275\u03bcm", value());
    }

    @Test
    public void unsteadyFramesEndTheCalibrationAfterFiveSeconds() {
        Gauge.connect();
        startFromTheMenu();
        Gauge.press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 6; i++) {
            // Frames alternate between 10700 and 10800, 100 apart, so the stable count never
            // reaches ten. Six frames with 1000 ms between them span six seconds, which passes the
            // limit.
            Gauge.send(activity, 1, 10700 + 100 * (i % 2), 1);
            Gauge.idleFor(1000);
        }
        assertEquals(activity.getString(R.string.alert_calibration_error), lastMessage());
    }

    @Test
    public void calibrationNeedsAConnectedGauge() {
        // No Gauge.connect here, so the menu item must refuse to start.
        startFromTheMenu();
        assertEquals(activity.getString(R.string.alert_calibration_connect_to_device), ShadowToast.getTextOfLatestToast());
    }
}
