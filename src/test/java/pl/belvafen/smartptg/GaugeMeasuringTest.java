/*
 * Plays a BLE gauge against the real service and measure page through Robolectric's Bluetooth
 * shadows, then follows the page's reactions in its views, the stored settings and the database.
 * setUp starts the main screen, whose page begins scanning. answerScan feeds that scan a result,
 * connect adds the GATT link and a NUS service with a notifying data characteristic, and frame
 * pushes text frames into that characteristic's change callback. frame and written depend on the
 * gatt and data fields that connect sets, so connect must run first.
 */
package pl.belvafen.smartptg;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.ble.BluetoothLeService;
import pl.belvafen.smartptg.ble.GattUuids;
import pl.belvafen.smartptg.fragments2.MeasurementFragment;
import pl.belvafen.smartptg.fragments2.SettingsFragment;
import pl.belvafen.smartptg.models.DatabaseHelper;
import pl.belvafen.smartptg.models.Measurement2;
import pl.belvafen.smartptg.models.Report;
import pl.belvafen.smartptg.models.Settings2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: the gauge over BLE. Robolectric's Bluetooth shadows play the gauge: a scan result, the GATT
 * connection, the NUS service and its notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class GaugeMeasuringTest {
    /**
     * The answering gauge's address; the service's deviceAddress and the stored default device are
     * compared with it.
     */
    static final String ADDRESS = "11:22:33:44:55:66";
    // Frequency 0x283C = 10300 is 100 µm on the dummy characteristic's Fe line; serial 0, battery 2.5 V
    static final String FE_100 = "PTG119283C000000";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private MeasurementFragment page;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;
    /**
     * Values announced on the local "measurement" broadcast, in arrival order.
     */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() {
        // Location is set to high accuracy before the screen starts, because the scan the tests
        // pick up is begun during start-up.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        app.getSharedPreferences(Settings2.class.getName(), Context.MODE_PRIVATE).edit()
                .putBoolean("soundsOn", false).commit();
        activity = MainScreen.start().get();
        page = (MeasurementFragment) find(MeasurementFragment.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(intent.getStringExtra("value"));
            }
        }, new IntentFilter("measurement"));
    }

    /**
     * Returns the first fragment of the given type among the activity's support fragments, or
     * null.
     */
    private Fragment find(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /**
     * idle(0) runs only the tasks already due; a larger value moves the looper clock that drives
     * the page's timeouts and watchdog.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A gauge named SmartPTG answers the page's scan; the page stops the scan and connects. */
    private ScanCallback answerScan() {
        BluetoothAdapter adapter = MainScreen.service.adapter;
        // At this point the page's scan is the only registered callback, so the first one is
        // taken.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("SmartPTG");
        // The result is delivered directly, and the page is expected to be connecting with no
        // idling in between.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        assertEquals(BluetoothLeService.STATE_CONNECTING, MainScreen.service.getConnectionState());
        assertEquals(app.getString(R.string.connecting), text(R.id.textViewConnectionState));
        return scan;
    }

    /** The gauge that answered the scan connects and offers the NUS service. */
    private void connect() {
        answerScan();

        // The private gatt field holds the client the service made on connecting; its shadow plays
        // the gauge from here on.
        gatt = ReflectionHelpers.getField(MainScreen.service, "gatt");
        BluetoothGattService nus = new BluetoothGattService(UUID.fromString(GattUuids.serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        nus.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattUuids.writeUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        data = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.dataUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor is what the page writes to turn notifications on.
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.clientConfigUuid),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        nus.addCharacteristic(data);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The service is discoverable once notifyConnection reports the link; idle(0) then lets
        // the page handle the connection and discovery.
        shadowGatt.addDiscoverableService(nus);
        shadowGatt.notifyConnection(ADDRESS);
        idle(0);
    }

    /** A frame in a later millisecond than the last (recorded measurements are keyed by their time). */
    private void frame(String text) {
        // Spins on the real clock until a new millisecond begins, so no two frames share a
        // timestamp.
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() == last) {
            Thread.yield();
        }
        // The three-argument overload hands over the frame as ASCII bytes, like a notification;
        // idle(0) runs what the page posts in response.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, text.getBytes(Charset.forName("US-ASCII")));
        idle(0);
    }

    private String written() {
        // The last bytes written to the client, descriptor writes included, read as ASCII.
        return new String(shadowOf(gatt).getLatestWrittenBytes(), Charset.forName("US-ASCII"));
    }

    private AlertDialog dialog(String tag) {
        DialogFragment d = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Null when no dialog fragment has been shown under the tag.
        return d == null ? null : (AlertDialog) d.getDialog();
    }

    @Test
    public void measuresOverBleInSingleMode() throws InterruptedException {
        // The search is already under way right after start-up.
        assertEquals(app.getString(R.string.searching), text(R.id.textViewConnectionState));
        connect();
        assertEquals(ADDRESS, BluetoothLeService.deviceAddress);
        assertEquals(app.getString(R.string.connected), text(R.id.textViewConnectionState));
        // Services discovered: the range reset went out, then notifications were turned on
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // Asked to keep the gauge as the default device: yes
        dialog("MessageDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(ADDRESS, Settings2.load(app).defaultDevice);

        // The first Fe frame asks for the Fe range and is dropped
        frame(FE_100);
        // The dropped frame leaves the value at "-"; "!1\r\n" is the command the page wrote for
        // the Fe range.
        assertEquals("!1\r\n", written());
        assertEquals("-", text(R.id.textViewValue));
        frame(FE_100);
        assertEquals("100\u03bcm", text(R.id.textViewValue));
        assertEquals("Fe", text(R.id.textViewType));
        // The interpretation text and the MULTIPLY colour tint both use index 1 of their arrays.
        assertEquals(app.getResources().getStringArray(R.array.interpretations)[1], text(R.id.textViewInterpretation));
        assertEquals(new PorterDuffColorFilter(app.getResources().getIntArray(R.array.color_interpretations)[1],
                PorterDuff.Mode.MULTIPLY), ((ImageView) page.getView().findViewById(R.id.imageViewValueColor)).getColorFilter());
        // 90 % and the level-6 icon match the 2.5 V battery of the frame, as in the decoder test.
        assertEquals("90%", text(R.id.textViewBattery));
        assertEquals(R.drawable.ic_battery_6_24dp, shadowOf(
                ((ImageView) page.getView().findViewById(R.id.imageViewBattery)).getDrawable()).getCreatedFromResId());
        // Single mode records a value that stayed for more than half a second (of the wall clock)
        Thread.sleep(600);
        frame(FE_100);
        assertEquals("1", text(R.id.textViewCountMeasurement));
        assertEquals("100\u03bcm", text(R.id.textViewLastMeasurement));
        // The recorded row is read back from report 1.
        List<Measurement2> rows = new DatabaseHelper(app).getMeasurements(1);
        assertEquals(1, rows.size());
        assertEquals(100f, rows.get(0).value, 0f);
        assertEquals("100\u03bcm", shown.get(shown.size() - 1));

        // An Fe-range frame above the Fe threshold asks for the Al range
        frame("PTG1193A98000000");
        assertEquals("!2\r\n", written());

        // Without data for 3 s the link is dropped and the search starts again
        idle(3000);
        // Three seconds of looper time with no frame closes the shadow client, returns the service
        // to disconnected and restarts the search.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(BluetoothLeService.STATE_DISCONNECTED, MainScreen.service.getConnectionState());
        assertEquals(app.getString(R.string.searching), text(R.id.textViewConnectionState));

        // Neither the first frame nor a mode chosen on the page writes back the settings it read before the yes
        page.getView().findViewById(R.id.buttonMode).performClick();
        idle(0);
        // Item 1 of the mode list is picked; the stored default device must survive it.
        Gauge.choose(activity, "Dialog", 1);
        assertEquals(ADDRESS, Settings2.load(app).defaultDevice);
    }

    @Test
    public void autoModeRecordsContactFramesIntoTheCurrentReportInMils() {
        // measurementMode 0 is the auto mode, and measurementUnit 1 shows values in mils.
        app.getSharedPreferences(Settings2.class.getName(), Context.MODE_PRIVATE).edit()
                .putInt("measurementMode", 0).putInt("measurementUnit", 1).commit();
        page.onHiddenChanged(false); // the page reads the settings again when shown
        DatabaseHelper db = new DatabaseHelper(app);
        Report report = new Report();
        report.name = "car";
        db.insertReport(report);
        for (Report r : db.getAllReports()) {
            if ("car".equals(r.name)) MainActivity.currentReport = r; // not report 1 (same millisecond)
        }
        connect();
        // The neutral answer turns the question off (ask false) and stores no default device.
        dialog("MessageDialog").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(!Settings2.load(app).ask && !Settings2.load(app).hasDefaultDevice());

        frame(FE_100); // range switch
        frame(FE_100); // shown only: the probe is not on the surface
        // Shown in mils with two decimals; the count stays "-" because nothing has been recorded
        // yet.
        assertEquals("3.95mils", text(R.id.textViewValue));
        assertEquals("-", text(R.id.textViewCountMeasurement));
        // Unit 3, probe on the surface: every frame is recorded (100, 200 and 300 µm)
        frame("PTG319283C000000");
        frame("PTG3192936000000");
        frame("PTG31929FE000000");
        // Last, minimum, maximum and average are all computed over the three recorded rows and
        // shown in mils.
        assertEquals("11.80mils", text(R.id.textViewLastMeasurement));
        assertEquals("3.95mils", text(R.id.textViewMinMeasurement));
        assertEquals("11.80mils", text(R.id.textViewMaxMeasurement));
        assertEquals("7.85mils", text(R.id.textViewAvgMeasurement));
        assertEquals("3", text(R.id.textViewCountMeasurement));
        // All three rows belong to the current report, and none goes to report 1.
        assertEquals(3, db.getMeasurements(MainActivity.currentReport.id).size());
        assertEquals(0, db.getMeasurements(1).size());
    }

    @Test
    public void searchGivesUpAfterOneMinuteAndSearchesAgainOnRequest() {
        // The callback is kept so the restarted search can be shown to reuse the same object.
        ScanCallback scan = shadowOf(MainScreen.service.adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // One minute of looper time with no result ends the search, stops the scan and raises the
        // timeout dialog.
        idle(60000);
        assertEquals(app.getString(R.string.device_not_found), text(R.id.textViewConnectionState));
        assertTrue(shadowOf(MainScreen.service.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        AlertDialog timeout = dialog("MessageDialog");
        assertEquals(app.getString(R.string.alert_ble_searching_timeout), shadowOf(timeout).getMessage().toString());
        // The positive button starts the search again with the same callback.
        timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(shadowOf(MainScreen.service.adapter.getBluetoothLeScanner()).getScanCallbacks().contains(scan));
        assertEquals(app.getString(R.string.searching), text(R.id.textViewConnectionState));
    }

    @Test
    public void aConnectionThatHangsIsDroppedAfterTwentySecondsAndTheSearchGoesOn() {
        // A result arrives but the link is never reported, so the connection attempt hangs.
        ScanCallback scan = answerScan();
        // After 20 s of looper time the service gives up and the page resumes the same scan.
        idle(20000);
        assertEquals(BluetoothLeService.STATE_DISCONNECTED, MainScreen.service.getConnectionState());
        assertTrue(shadowOf(MainScreen.service.adapter.getBluetoothLeScanner()).getScanCallbacks().contains(scan));
        assertEquals(app.getString(R.string.searching), text(R.id.textViewConnectionState));
    }

    @Test
    public void settingsPageAddsAndRemovesTheConnectedGaugeAsDefault() {
        connect();
        // The negative answer keeps ask true and stores no default device.
        dialog("MessageDialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(Settings2.load(app).ask && !Settings2.load(app).hasDefaultDevice());

        android.support.design.widget.NavigationView nav = activity.findViewById(R.id.nav_view);
        // The settings page is opened through the drawer handler, and idle(0) commits the
        // transaction.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        idle(0);
        View settings = find(SettingsFragment.class).getView();
        View add = settings.findViewById(R.id.buttonAddDefault), remove = settings.findViewById(R.id.buttonRemoveDefault);
        // The add button stores the connected gauge's address at once, with no idling, and shows
        // the remove button.
        add.performClick();
        assertEquals(ADDRESS, Settings2.load(app).defaultDevice);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // The remove button clears the default device and shows the add button again.
        remove.performClick();
        assertTrue(!Settings2.load(app).hasDefaultDevice());
        assertEquals(View.VISIBLE, add.getVisibility());
    }
}
