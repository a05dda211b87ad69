package pl.belvafen.smartptg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import pl.belvafen.smartptg.ble.BluetoothLeService;
import pl.belvafen.smartptg.ble.FrameDecoder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The gauge as the measurement page hears it: a link made by the real BluetoothLeService over
 * Robolectric's Bluetooth shadows, and frames sent as the service's own data broadcast.
 */
final class Gauge {

    /** Serial of the frames below: 0x01020A. */
    static final long SERIAL = 0x01020A;

    private Gauge() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The service connects to a device, which reports the link; the page hears
     * ACTION_GATT_CONNECTED. Robolectric's client then answers no disconnect(): the link stays up
     * when the page's 3 s no-data watchdog asks to drop it.
     */
    static void connect() {
        String address = "00:11:22:33:44:55";
        MainScreen.service.connect(address);
        shadowOf(MainScreen.service.adapter.getRemoteDevice(address))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    /** One frame of the given unit digit and sensor reading, battery 2.5 V, serial 0x01020A. */
    static void send(Activity activity, int unit, int reading, int times) {
        for (int i = 0; i < times; i++) {
            Intent intent = new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).setPackage(activity.getPackageName());
            intent.putExtra(BluetoothLeService.EXTRA_FRAME,
                    new FrameDecoder().parse(String.format("PTG%d19%04X01020A", unit, reading)));
            activity.sendBroadcast(intent);
            idle();
        }
    }

    static AlertDialog dialog(Activity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Presses a button of the dialog fragment shown last under the tag. */
    static void press(Activity activity, String tag, int button) {
        dialog(activity, tag).getButton(button).performClick();
        idle();
    }

    /** Taps an item of the list dialog shown last under the tag. */
    static void choose(Activity activity, String tag, int item) {
        shadowOf(dialog(activity, tag)).clickOnItem(item);
        idle();
    }
}
