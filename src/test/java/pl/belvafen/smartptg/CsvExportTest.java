/*
 * Robolectric tests of the report export from MainActivity's report menu item. With the storage
 * permission granted, the selected report is written to SmartPTG/Reports under external storage as
 * a BOM-prefixed UTF-8 CSV file, and a share chooser wrapping ACTION_SEND for that file is
 * started. When the permission is denied, only the permission request is started and no file or
 * folder is created.
 */
package pl.belvafen.smartptg;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import pl.belvafen.smartptg.activities.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.belvafen.smartptg.HistoryPage.*;

/** Job 9: the selected report as a CSV file in the app's Reports folder, then the share chooser. */
@RunWith(RobolectricTestRunner.class)
public class CsvExportTest {

    /**
     * The folder the export writes to, under the external storage root.
     */
    private final File reports = new File(Environment.getExternalStorageDirectory(), "SmartPTG/Reports");

    @Test
    public void exportsTheSelectedReportAndOffersToShareIt() throws Exception {
        MainActivity activity = MainScreen.start().get();
        // The report name contains non-ASCII letters, which checks the UTF-8 encoding and the file
        // name.
        int id = addReport("Łódź");
        addMeasurement(id, 2002, 0, 120, 1);
        addMeasurement(id, 2003, 1, 250, 4);
        open(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_report);
        settle();

        // The file name is "Report_" followed by the report name, with its letters kept as they
        // are.
        File file = new File(reports, "Report_Łódź.csv");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The first three bytes are the UTF-8 byte order mark EF BB BF.
        assertArrayEquals(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, Arrays.copyOf(bytes, 3));
        // The first line is the report name, then a ";"-separated header. Rows are listed newest
        // first, so the 250 from 05-03 comes before the 120 from 05-02, and values are written as
        // decimals.
        assertEquals("Łódź\nMaterial;Value [um];Date\n1;250.0;2024-05-03 10:00:00\n0;120.0;2024-05-02 10:00:00\n",
                new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send to", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutTheStoragePermissionAsksAndWritesNothing() {
        MainActivity activity = MainScreen.start().get();
        // Denied before the export, so the menu item must go to the permission request instead of
        // writing a file.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_report);
        settle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Not even the Reports folder is created without the permission.
        assertFalse(reports.exists());
        // The only activity started is the permission request: no chooser
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
