/*
 * Drives the print flow from start to end under Robolectric. Each test builds a report with two
 * measurements and one fake printer, opens the history page, prints from the menu and then checks
 * the device picker, the pairing, the connection and the bytes written to the printer's socket.
 * The helper pick walks discovery through to a click on the printer. The helper received drains
 * the socket's output sink, and report rebuilds the expected ESC/POS bytes from the stored report.
 * The tests share the activity, printer and socket fields, and linkDown closes the socket's input
 * after each test.
 */
package pl.belvafen.smartptg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.models.DatabaseHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.belvafen.smartptg.HistoryPage.*;

/** Job 10: printing a report on a Bluetooth printer picked by discovery, over the printer library's serial link. */
@RunWith(RobolectricTestRunner.class)
public class PrintReportTest {

    /**
     * The main screen under test. connected() reads the state of this activity's page, so a test
     * that swaps it must put the first one back.
     */
    private MainActivity activity;
    private BluetoothDevice printer;
    /**
     * The same sink receives whatever the app writes, and closing this socket's input feeder ends
     * the link.
     */
    private BluetoothSocket socket;

    private void startWithAReportAndAPrinter() throws Exception {
        activity = MainScreen.start().get();
        int id = addReport("Łódź");
        // In the printed report, this measurement's row (120.0) comes after the next one's
        // (250.0), as report() expects.
        addMeasurement(id, 2002, 0, 120, 1);
        addMeasurement(id, 2003, 1, 250, 4);
        printer = device("00:11:22:33:44:55", "Printer", 0x0680);
        // The printer's end of the serial link (one socket stands for all devices)
        socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        open(activity);
    }

    @Test
    public void printsTheReportOnAPickedPrinterAndKeepsTheLink() throws Exception {
        startWithAReportAndAPrinter();
        // Marking the printer as bonded skips pairing, so picking it goes straight to connecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // The phone is found during discovery too, but pick asserts that the list holds only the
        // printer.
        pick(device("00:11:22:33:44:66", "Phone", 0x020C));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connecting with the printer…", shadowOf(progress).getMessage());
        // Built once, so that both prints are compared with the same bytes.
        byte[] report = report();
        assertArrayEquals(report, received());
        assertFalse(progress.isShowing());

        // Connected: printing again goes straight to the printer
        shadowOf(activity).clickMenuItem(R.id.menu_print);
        settle();
        // No picker appears, because the existing link is reused.
        assertFalse(pickerShown());
        // The first received() call drained the first print, so this compares only the bytes of
        // the second print.
        assertArrayEquals(report, received());

        // A new main screen has no link of its own: it asks for a printer
        MainActivity first = activity;
        // Each page keeps its own connected flag, so the second activity starts without a
        // connection.
        activity = MainScreen.start().get();
        open(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_print);
        settle();
        assertTrue(pickerShown());
        // Switch back to the first activity, so that the later steps and linkDown check its link.
        activity = first;

        // The link is lost: printing starts from the picker again
        shadowOf(socket).getInputStreamFeeder().close();
        // The flag drops after the feeder closes rather than at once, so the test waits for it.
        waitFor(() -> !connected());
        shadowOf(activity).clickMenuItem(R.id.menu_print);
        settle();
        assertTrue(pickerShown());
    }

    @Test
    public void pairsAnUnpairedPrinterBeforeConnecting() throws Exception {
        startWithAReportAndAPrinter();
        // With createBond reporting success, the app goes on to wait for bond state broadcasts.
        shadowOf(printer).setCreatedBond(true);
        pick();
        assertEquals(BluetoothDevice.BOND_BONDED, printer.getBondState()); // createBond was asked

        // The broadcast carries only the device, so the shadow's bond state is set before each
        // send.
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDING);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        ProgressDialog pairing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pairing…", shadowOf(pairing).getMessage());
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        // Reaching BOND_BONDED closes the pairing dialog, and the report is sent without another
        // pick.
        assertFalse(pairing.isShowing());
        assertArrayEquals(report(), received());
    }

    @Test
    public void aRefusedPairingIsReported() throws Exception {
        startWithAReportAndAPrinter();
        // Without setCreatedBond, the shadow's createBond reports failure, so pairing is refused
        // at once.
        pick();
        AlertDialog alert = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("")).getDialog();
        assertEquals("Could not pair with the device", shadowOf(alert).getMessage().toString());
        // No progress dialog was shown for the refused pairing at any point.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
    }

    @Test
    public void aFailedConnectionShowsItsErrorAndReturnsToThePicker() throws Exception {
        startWithAReportAndAPrinter();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // Closing the socket before the pick makes the connection attempt fail.
        socket.close(); // the printer does not answer
        pick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> "Could not connect with the printer".equals(snackbar(activity)));
        assertFalse(progress.isShowing());
        // The picker does not come back as soon as the error shows.
        assertFalse(pickerShown());
        // After 500 ms of main-looper time, the picker is shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(pickerShown());
    }

    @Test
    public void thePickerScansAgainAndCancelEndsDiscovery() throws Exception {
        startWithAReportAndAPrinter();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(activity).clickMenuItem(R.id.menu_print);
        settle();
        AlertDialog picker = (AlertDialog) devicesDialog().getDialog();
        View progress = picker.findViewById(R.id.progressBarDevices);
        // Discovery starts together with the picker, so its progress bar is shown.
        assertEquals(View.VISIBLE, progress.getVisibility());
        adapter.cancelDiscovery();
        // The test ends discovery itself and announces the end as the system would, which hides
        // the bar.
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(View.GONE, progress.getVisibility());

        // The positive button scans again without closing the dialog.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(picker.isShowing());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(adapter.isDiscovering());

        // The negative button cancels discovery and unregisters the ACTION_FOUND receiver, so
        // later finds no longer reach the app.
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(adapter.isDiscovering());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction(BluetoothDevice.ACTION_FOUND)));
    }

    @After
    public void linkDown() throws Exception {
        // End the link, so that its reading thread is gone before the next test
        if (socket != null) {
            shadowOf(socket).getInputStreamFeeder().close();
            waitFor(() -> !connected());
        }
    }

    private boolean connected() {
        // Reads the page's private flag by reflection, and the value is unboxed into a boolean
        // here.
        return ReflectionHelpers.getField(page(activity), "connected");
    }

    /**
     * Makes a remote device with a name and a BluetoothClass built through its int constructor,
     * called by reflection. The address, name and class are what the picker sees.
     */
    private static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Settling after the broadcast lets the receivers run before the test checks the result.
        settle();
    }

    private boolean pickerShown() {
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("DevicesDialog");
        // The fragment is null until a print first opens the picker.
        return picker != null && picker.getDialog().isShowing();
    }

    private DialogFragment devicesDialog() {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("DevicesDialog");
    }

    /** Print from the menu; discovery finds the printer (and any other devices); the printer is picked. */
    private void pick(BluetoothDevice... others) {
        shadowOf(activity).clickMenuItem(R.id.menu_print);
        settle();
        // Printing from the menu starts discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        for (BluetoothDevice other : others) {
            send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        }
        // The printer is found a second time, yet the list holds one row for it, and the other
        // devices are not listed.
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        ListView list = devicesDialog().getDialog().findViewById(R.id.listViewDevices);
        assertEquals(1, list.getCount());
        // Each row reads "name (address)".
        assertEquals("Printer (00:11:22:33:44:55)", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        // The main looper's clock stands still until the test moves it
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes that reached the printer, once the link is up. */
    private byte[] received() throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Waits until the first bytes arrive, then settles before reading.
        waitFor(() -> sink.available() > 0);
        settle();
        byte[] bytes = new byte[sink.available()];
        // Reading drains the sink, so each call returns only what was written since the previous
        // call.
        sink.read(bytes);
        return bytes;
    }

    /** The report in ESC/POS: code page 852, a centred double-height title, then name, date and rows. */
    private static byte[] report() throws Exception {
        // The print date comes from the report's stored timestamp, formatted in the default time
        // zone, so the expected text matches whatever time the report was given.
        long time = new DatabaseHelper(RuntimeEnvironment.getApplication()).getLatestReport().timestamp;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1b, 't', 18, 0x1b, '!', 16, 0x1b, 'a', 1});
        // The text is encoded in CP852, so each Polish letter of the name becomes a single byte of
        // that code page.
        out.write("Report\n\n".getBytes("CP852"));
        out.write(new byte[]{0x1b, '!', 0, 0x1b, 'a', 0});
        // Each label is padded with spaces to a fixed width. Al's row comes before Fe's, and four
        // blank lines end the print.
        out.write(("Report name:  " + " Łódź\n"
                + "Print date:   " + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time)) + "\n\n"
                + "Material      Value         \n"
                + "Al            250.0\n"
                + "Fe            120.0\n"
                + "\n\n\n\n").getBytes("CP852"));
        return out.toByteArray();
    }
}
