/*
 * Shows the measurements stored for one saved report and lets the user delete that report, export
 * it as CSV, or print it on a Bluetooth printer. loadReports reads every report into the spinner
 * and selects the first one. Each selection starts LoadHistoryTask, which fills reportEntries from
 * the database and then updates the adapter. exportCsv and printReport both read the shared
 * selectedReport and reportEntries, so they work on whatever the last load produced. Printing goes
 * through connectPrinter: it picks a device, connects, and the handler calls printReport once the
 * connection state reports connected.
 */
package pl.belvafen.smartptg.fragments2;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.belvafen.smartptg.Config;
import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.adapters.DividerDecoration;
import pl.belvafen.smartptg.adapters.HistoryAdapter;
import pl.belvafen.smartptg.models.DatabaseHelper;
import pl.belvafen.smartptg.models.Measurement2;
import pl.belvafen.smartptg.models.PairedDevice;
import pl.belvafen.smartptg.models.Report;
import pl.belvafen.smartptg.models.Settings2;
import pl.belvafen.smartptg.c.DialogListener2;
import pl.belvafen.smartptg.c.MessageDialog2;
import pl.belvafen.smartptg.util.AppUtils;
import pl.belvafen.smartptg.util.DeviceScanner;

public class HistoryFragment extends Fragment {

    /**
     * Whether this instance's printerConnection is connected. Only the handler messages change it.
     */
    private boolean connected = false;
    private TextView emptyText;
    private CardView reportNameCard;
    private RecyclerView historyRecyclerView;
    private Spinner reportSpinner;
    private View rootView;
    private List<Report> reports;
    private HistoryAdapter historyAdapter;
    /**
     * Holds the rows of the last finished load. It stays null until the first LoadHistoryTask
     * completes, and exportCsv checks for that null.
     */
    private ArrayList<Measurement2> reportEntries;
    /**
     * Set both by the spinner listener and by loadReports, and read by delete, export and print.
     */
    private Report selectedReport;

    private ProgressDialog progressDialog;
    /**
     * Replaced with a new instance on every connectBluetooth call while not connected.
     */
    private com.a.a.a printerConnection = null;
    /**
     * Set true when the user picks a device. Once set, a later failed-connect message also shows
     * the error snackbar.
     */
    private boolean printAfterConnect = false;
    /**
     * Address of the device picked in the scanner. connectBluetooth only tries to connect when
     * this is non-empty.
     */
    private String deviceAddress;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    public HistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        historyRecyclerView = rootView.findViewById(R.id.historyRecyclerView);
        historyRecyclerView.setHasFixedSize(true);

        DividerDecoration itemDecoration = new DividerDecoration(getContext());
        historyRecyclerView.addItemDecoration(itemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        historyRecyclerView.setLayoutManager(layoutManager);

        reportNameCard = rootView.findViewById(R.id.cardViewReportNames);

        emptyText = rootView.findViewById(R.id.textViewNoHistory);
        // Loaded here only for the unit passed to the adapter. LoadHistoryTask loads the settings
        // again, so a unit change is picked up on each reload.
        Settings2 preferences = Settings2.load(getContext());

        reportSpinner = rootView.findViewById(R.id.spinnerReportsName);
        reportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same reports list that backs the spinner adapter, so
                // both must come from the same loadReports call.
                selectedReport = reports.get(position);
                new LoadHistoryTask().execute();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        ArrayList<Measurement2> data = new ArrayList<>();
        // Starts empty. Rows appear only after LoadHistoryTask.onPostExecute calls setData.
        historyAdapter = new HistoryAdapter(getContext(), data, preferences.measurementUnit);
        historyRecyclerView.setAdapter(historyAdapter);

        loadReports();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * When the page is shown again, the report list is rebuilt from the database, which picks up
     * reports added or removed elsewhere.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            loadReports();
        }
    }

    /**
     * Rebuilds the spinner from the database each time. Called from onCreateView, from
     * onHiddenChanged when the page is shown, and after a delete.
     */
    private void loadReports() {
        DatabaseHelper db = new DatabaseHelper(getContext());
        reports = db.getAllReports();
        db.close();

        ArrayAdapter<Report> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, reports);
        reportSpinner.setAdapter(adapter);

        // With no reports, MainActivity.currentReport is cleared as well, so other screens see
        // that no report is active.
        if(reports.size() == 0) {
            MainActivity.currentReport = null;

            reportNameCard.setVisibility(View.GONE);
            historyRecyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            reportNameCard.setVisibility(View.VISIBLE);
            historyRecyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);

            // Always starts from the first report after a rebuild, whatever was selected before.
            // The spinner listener may start a second load for the same position.
            selectedReport = reports.get(0);
            new LoadHistoryTask().execute();
        }
    }

    /**
     * Reads the measurements off the main thread and applies them to the views in onPostExecute.
     * The params and the result are unused and always null.
     */
    private class LoadHistoryTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            DatabaseHelper db = new DatabaseHelper(getContext());
            // Writes the shared field directly, so export and print see these rows only after this
            // step has finished.
            reportEntries = db.getMeasurements(selectedReport.id);
            db.close();
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips the view updates when the fragment is no longer attached, since getContext and
            // the views are needed below.
            if (!isAdded()) return;
            Settings2 preferences = Settings2.load(getContext());
            historyAdapter.setData(reportEntries, preferences.measurementUnit);
            // The empty text becomes INVISIBLE rather than GONE, so it keeps its place in the
            // layout.
            if(reportEntries.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows a yes/no dialog named after the selected report. The yes branch deletes the report
     * unless it is MainActivity.currentReport, and in that case it shows report_delete_error
     * instead.
     */
    public void showDeleteDialog() {
        new MessageDialog2(new DialogListener2() {
            @Override
            public void onPositive() {
                if(MainActivity.currentReport != null && MainActivity.currentReport.id == selectedReport.id) {
                    AppUtils.showSnackbar(getContext(), rootView, R.string.report_delete_error);
                } else {
                    DatabaseHelper db = new DatabaseHelper(getContext());
                    db.deleteReport(selectedReport.id);

                    reports = db.getAllReports();
                    // Recreates a report with id 1 and the general name when the list becomes
                    // empty, or when the deleted report had id 1. For example, deleting report 1
                    // while reports 2 and 3 remain still inserts a fresh report 1.
                    if(reports.size() == 0 || selectedReport.id == 1) {
                        Report r = new Report();
                        r.name = getContext().getString(R.string.general);
                        r.id = 1;
                        db.insertReportWithId(r);
                    }
                    db.close();

                    // Reselects the first report and reloads its rows, so the deleted report no
                    // longer stays selected.
                    loadReports();
                }
            }
            @Override
            public void onNegative() {}
            @Override
            public void onAltButton() {}
            @Override
            public void onItemSelected(int index) {}
        }, getString(R.string.alert_remove_report, selectedReport.name), getString(R.string.no), getString(R.string.yes)).show(getActivity().getFragmentManager(), "DialogClear");
    }

    public void exportCsv() {
        // Both fields must be set. reportEntries is null until the first history load has
        // finished.
        if(selectedReport == null || reportEntries == null) {
            AppUtils.showSnackbar(getActivity(), rootView, R.string.report_no_data);
        } else {
            boolean permissionGranted = AppUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without write permission, this call returns without writing a file. On API 23 and
            // above it also asks for permission; on older versions it only returns.
            if(!permissionGranted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Config.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
                return;
            }

            StringBuilder sb = new StringBuilder();
            // The first line holds the report name. The second is a semicolon-separated header
            // whose value column is labelled in um.
            sb.append(selectedReport.name + "\n");
            sb.append(getString(R.string.report_material_type) + ";" + getString(R.string.report_value) + " [um];" + getString(R.string.report_date) + "\n");

            for(Measurement2 m : reportEntries) {
                // One semicolon-separated row per measurement, in load order. For example,
                // material type A, value 85 and its date give "A;85;" followed by the date.
                sb.append(m.materialType + ";" + m.value + ";" + m.date + "\n");
            }

            // The file name comes from the report name through the report_file_name format, so
            // exporting the same report twice writes to the same path.
            String fileName = getString(R.string.report_file_name, selectedReport.name) + ".csv";
            File reportsDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "/Reports");
            if(!reportsDir.exists()) {
                reportsDir.mkdirs();
            }
            // Builds the same directory path as reportsDir, so the file lands in the folder
            // created just above.
            String filePath = "/" + getString(R.string.app_name) + "/Reports/" + fileName;

            String csvPath = Environment.getExternalStorageDirectory() + filePath;
            File csvFile = new File(csvPath);
            try{
                FileOutputStream out = new FileOutputStream(csvPath);
                // UTF-8 byte order mark
                out.write(0xef);
                out.write(0xbb);
                out.write(0xbf);

                // The text is written as UTF-8 after the three marker bytes, and closing the
                // writer also closes the stream.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.print(sb.toString());
                writer.flush();
                writer.close();

                // Tell the media scanner about the new file so that it is
                // immediately available to the user.
                MediaScannerConnection.scanFile(getActivity(), new String[] { csvFile.getPath() }, null, null);
            } catch(Exception e) {
                // On failure a snackbar appears and nothing is shared.
                AppUtils.showSnackbar(getActivity(), rootView, R.string.report_failed);
                e.printStackTrace();
                return;
            }

            // Runs only after the file was written without an exception. The chooser lets the user
            // pick an app to send the CSV to.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csvFile));
            sendIntent.setType("text/csv");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
        }
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.connecting_with_printer));
    }

    /**
     * Creates the dialog the first time it is needed and reuses it on later calls.
     */
    private void showProgress() {
        if(progressDialog == null)
            createProgressDialog();
        progressDialog.show();
    }

    private void hideProgress() {
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * When already connected, this prints right away. Otherwise it opens the device scanner, and
     * the chosen device starts the connect path: showProgress, store the address, set
     * printAfterConnect, then connectBluetooth.
     */
    public void connectPrinter() {
        if(connected) {
            printReport();
        } else {
            // Passed to DeviceScanner as its last argument.
            boolean selectable = true;
            DeviceScanner scanner = new DeviceScanner((android.support.v7.app.AppCompatActivity) getActivity(), new DeviceScanner.DeviceSelectedListener() {
                @Override
                public void onDeviceSelected(PairedDevice device) {
                    showProgress();
                    deviceAddress = device.address;
                    printAfterConnect = true;
                    connectBluetooth();
                }
            }, selectable);
            scanner.startScan();
        }
    }

    /**
     * If printerConnection.a() returns false, a not-supported snackbar is shown and no connection
     * is attempted. Exceptions raised here are caught and end the attempt with no message.
     */
    private void connectBluetooth() {
        if(connected) {
            printReport();
        } else {
            try {
                printerConnection = new com.a.a.a(getActivity(), handler);
                if (!printerConnection.a()) {
                    AppUtils.showSnackbar(getActivity(), rootView, R.string.error_bluetooth_not_supported);
                } else {
                    if (deviceAddress != null && deviceAddress.length() > 0) {
                        connectToDevice();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Created without a Looper, so it runs on the thread that creates the fragment. It receives
     * state messages from the printer connection object.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // connection state changed
                case 1:
                    switch (msg.arg1) {
                        // connected
                        case 3:
                            hideProgress();
                            connected = true;
                            // Printing starts from here, after the connection is reported. This is
                            // why connectPrinter does not print on the not-connected path.
                            printReport();
                            break;
                    }
                    break;
                // connection lost
                case 5:
                    connected = false;
                    break;
                // connecting failed
                case 6:
                    hideProgress();
                    connected = false;
                    if(printAfterConnect)
                        AppUtils.showSnackbar(getActivity(), rootView, R.string.error_connect_with_printer);
                    // After a failure, connectPrinter runs again 500 ms later. Since connected is
                    // false by then, it opens the device scanner again so the user can pick
                    // another device.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectPrinter();
                        }
                    }, 500);
                    break;
            }
        }
    };

    /**
     * Looks up the device by the stored address and passes it to the connection. The outcome
     * arrives later as a handler message.
     */
    private void connectToDevice() {
        try {
            BluetoothDevice bluetoothDevice = printerConnection.a(deviceAddress);
            printerConnection.a(bluetoothDevice);
        } catch (Exception e) {
        }
    }

    /**
     * Every printer command and line of text goes through this method. If the send throws, the
     * bytes are dropped with no message.
     */
    private void sendBytes(byte[] bytes) {
        try {
            printerConnection.a(bytes);
        } catch (Exception e) {
        }
    }

    private void setAlignment(int alignment) {
        byte[] bytes = new byte[3];
        bytes[0] = 27; // Setting Alignment
        bytes[1] = 97; // ESC - a
        bytes[2] = (byte) alignment; // 0 - Left, 1 - Center, 2 - Right
        sendBytes(bytes);
    }

    /**
     * fontType = 0: small font
     * fontType = 1: normal size font
     * fontType = 2: double height font
     */
    private void setTextStyle(int fontType) {
        // Any fontType other than 0, 1 or 2 leaves the third byte at 0, which is the same as case
        // 1.
        byte[] bytes = new byte[3];
        bytes[0] = 27; // Setting Text Font
        bytes[1] = 33; // ESC !
        switch (fontType) {
            case 0:
                bytes[2] = 1;
                break;
            case 1:
                bytes[2] = 0;
                break;
            case 2:
                bytes[2] = 16;
                break;
        }
        sendBytes(bytes);
    }

    private void initPrinter() {
        sendBytes(new byte[]{0x1b, 't', 0x12}); // Set codepage 18 (CP852)
    }

    /**
     * Encodes with the same code page that initPrinter selects. If the encoding is unavailable,
     * the line is not sent.
     */
    private void printLine(String s) {
        try {
            sendBytes((s + "\n").getBytes("CP852"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends, in order: init, a large centred title, then left-aligned name and date lines, a
     * header, and one row per entry. The style and alignment commands must come before the lines
     * they apply to.
     */
    private void printReport() {
        initPrinter();

        setTextStyle(2);
        setAlignment(1);
        printLine(getString(R.string.report) + "\n");

        setTextStyle(1);
        setAlignment(0);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Each label column gets a width of 14 through AppUtils.padRight, so the values after it
        // line up.
        printLine(AppUtils.padRight(getString(R.string.report_name), 14) + " " + selectedReport.name);
        // The date printed is the report's stored timestamp formatted as yyyy-MM-dd HH:mm, not the
        // time of printing. The extra "\n" leaves a blank line after it.
        printLine(AppUtils.padRight(getString(R.string.print_date), 14) + " " + dateFormat.format(new Date(selectedReport.timestamp)) + "\n");
        printLine(AppUtils.padRight(getString(R.string.report_material_type), 14) + AppUtils.padRight(getString(R.string.report_value), 14));

        for(Measurement2 m : reportEntries) {
            // Rows print typeName, whereas the CSV export writes materialType.
            printLine(AppUtils.padRight(m.typeName, 14) + m.value);
        }

        // printLine adds one more newline, so the printout ends with four line breaks after the
        // last row.
        printLine("\n\n\n");
    }
}
