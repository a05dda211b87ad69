/*
 * Drives the demo flow on the started main screen. It presses the Demo button, then advances
 * Robolectric's main-looper clock a second at a time and reads the measure page's views until a
 * simulated thickness appears. A local-broadcast receiver, registered before start-up, collects
 * every value the app announces, so the page and the broadcast can be compared. Pressing Save must
 * then update the page's counters and put exactly one row into the database.
 */
package pl.belvafen.smartptg;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.fragments2.MeasurementFragment;
import pl.belvafen.smartptg.models.DatabaseHelper;
import pl.belvafen.smartptg.models.Measurement2;
import pl.belvafen.smartptg.models.Settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the overlay's Demo button plays a simulated gauge: connection, frames from the dummy
 * characteristic, shown, classified and (with Save, in auto mode) recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    @Test
    public void demoButtonSimulatesTheGauge() {
        Application app = RuntimeEnvironment.getApplication();
        // The preferences go in before MainScreen.start(), so the page created there starts with
        // sounds off and measurementMode 0, the auto mode named in the class comment.
        app.getSharedPreferences(Settings2.class.getName(), Context.MODE_PRIVATE).edit()
                .putBoolean("soundsOn", false).putInt("measurementMode", 0).commit();
        // Filled in arrival order by the receiver below; only its last entry is compared with the
        // value on the page.
        final List<String> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(intent.getStringExtra("value"));
            }
        }, new IntentFilter("measurement"));
        MainActivity activity = MainScreen.start().get();
        View page = null;
        // Keeps the last MeasurementFragment among the activity's fragments; its view holds every
        // field read below.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeasurementFragment) page = f.getView();
        }

        activity.findViewById(R.id.buttonDemo).performClick();
        assertTrue(MainActivity.demoMode);
        assertEquals(View.VISIBLE, page.findViewById(R.id.textViewDemo).getVisibility());
        // Demo mode must not start a real BLE search: the scanner shadow holds no registered scan
        // callback.
        assertTrue(shadowOf(MainScreen.service.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Each idle(1000) moves the looper clock one second: after the first the page shows the
        // searching label, after the second the connected label.
        idle(1000);
        assertEquals(app.getString(R.string.searching), text(page, R.id.textViewConnectionState));
        idle(1000);
        assertEquals(app.getString(R.string.connected), text(page, R.id.textViewConnectionState));

        // Frames every 1 to 2 s; wait for one that shows a thickness
        String value = "";
        // Runs for at most 100 simulated seconds. The pattern accepts only a positive whole number
        // of micrometres, so "-" or "0μm" keeps the loop waiting for another frame.
        for (int i = 0; i < 100 && !value.matches("[1-9][0-9]*\u03bcm"); i++) {
            idle(1000);
            value = text(page, R.id.textViewValue);
        }
        assertTrue(value, value.matches("[1-9][0-9]*\u03bcm"));
        assertEquals(value, shown.get(shown.size() - 1));
        assertTrue(Arrays.asList("Fe", "Al").contains(text(page, R.id.textViewType)));
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.interpretations))
                .contains(text(page, R.id.textViewInterpretation)));

        page.findViewById(R.id.buttonSave).performClick();
        // Checked right after the click, with no idling, so the count and last value are expected
        // to change synchronously.
        assertEquals("1", text(page, R.id.textViewCountMeasurement));
        assertEquals(value, text(page, R.id.textViewLastMeasurement));
        // The saved row is read back from report 1; its value, cut to an int and given the µm
        // suffix, must equal the text shown.
        List<Measurement2> rows = new DatabaseHelper(app).getMeasurements(1);
        assertEquals(1, rows.size());
        assertEquals(value, (int) rows.get(0).value + "\u03bcm");
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task that falls due in
     * that time, delayed ones included.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
