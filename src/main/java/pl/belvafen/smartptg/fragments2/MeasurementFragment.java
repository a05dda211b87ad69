/*
 * Finds and connects a BLE probe, turns each received frame into a micrometre value from the Fe or
 * Al table, and then shows, classifies and stores it. Control runs from setSearching through the
 * scan callbacks, onDeviceFound and connectDevice to BluetoothLeService, whose broadcasts reach
 * dataReceiver. Service discovery picks the command and data characteristics, and each data frame
 * goes through handleFrame, which loads the tables on first use, picks the type with
 * classifyFrame, converts with lookupValue and saves with recordMeasurement. Calibration and
 * reference measurement use the same frame path, diverted by the calibrating and
 * measuringReference flags, and both share lastReading and stableCount. One timeoutHandler carries
 * the scan, connect, calibration, reference and demo tasks, so clearing it cancels all of them,
 * while dataHandler holds only the 3-second no-data watchdog.
 */
package pl.belvafen.smartptg.fragments2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pl.belvafen.smartptg.Config;
import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.ble.BluetoothLeService;
import pl.belvafen.smartptg.ble.FrameDecoder;
import pl.belvafen.smartptg.ble.GattUuids;
import pl.belvafen.smartptg.c.ChoiceDialog2;
import pl.belvafen.smartptg.c.DialogListener2;
import pl.belvafen.smartptg.c.InputDialog2;
import pl.belvafen.smartptg.c.MessageDialog2;
import pl.belvafen.smartptg.c.ReportDialog;
import pl.belvafen.smartptg.models.DatabaseHelper;
import pl.belvafen.smartptg.models.Measurement2;
import pl.belvafen.smartptg.models.Report;
import pl.belvafen.smartptg.models.Settings2;
import pl.belvafen.smartptg.util.AesCipher;
import pl.belvafen.smartptg.util.AppLogger;
import pl.belvafen.smartptg.util.AppUtils;

public class MeasurementFragment extends Fragment {

    /**
     * Callbacks into the hosting activity: the connected device address, the subtitle mirrored
     * from setConnectionState, and changes of basic mode. onAttach obtains it by casting the
     * activity.
     */
    public interface MeasurementListener {
        void showStatus(String status);
        void showSubtitle(String subtitle);
        void onDemoChanged(boolean demo);
    }

    private BluetoothLeService bleService;
    private BluetoothAdapter bluetoothAdapter;
    private ScanCallback scanCallback;
    private BluetoothGattCharacteristic commandCharacteristic;

    /**
     * Every value recorded in this session, truncated to int. It feeds the min, max, average and
     * count shown, and only clearData empties it.
     */
    private ArrayList<Integer> measurements = new ArrayList<>();
    /**
     * Values that stayed within tolerance of their predecessor since the last jump or recording.
     * Single mode requires it to be non-empty before it records.
     */
    private ArrayList<Integer> recentValues = new ArrayList<>();
    /**
     * lastValue is the previously displayed value, and stableSince is the time the current steady
     * run began.
     */
    private int lastValue = 0;
    private long stableSince = 0;

    private boolean singleModeLocked = false;

    /**
     * Most recent frame. Being static, it outlives the fragment instance; saveMeasurement, the
     * SAPL dialog and saveCalibration reuse it.
     */
    public static FrameDecoder.Reading currentFrame;
    /**
     * Single handler for the scan, connect, calibration, reference and demo tasks; clearing it
     * anywhere cancels all of them together.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Holds only the 3-second no-data disconnect task posted by startDataTimeout.
     */
    private Handler dataHandler = new Handler();

    private TextView connectionStateView;
    private TextView modeView;
    private TextView typeView;
    private TextView valueView;
    private TextView interpretationView;
    private TextView lastValueView;
    private TextView minValueView;
    private TextView maxValueView;
    private TextView avgValueView;
    private TextView countView;
    private TextView batteryView;
    private ImageButton clearButton;
    private ImageView statusImage;
    private ImageView batteryImage;
    private ImageView valueColorImage;
    private Button saplButton;
    private Button modeButton;
    private ImageButton saveButton;
    private ImageButton flashlightButton;
    private ImageButton newReportButton;
    public TextView demoText;

    private ProgressDialog progressDialog;
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private Vibrator vibrator;

    // Measurement variables
    public static int calibrationIndex = -1;
    /**
     * Basic-mode flag: it rounds values to tens and narrows the SAPL choices. It is set from the
     * characteristic header or, on a full settings reload, from the stored basic flag.
     */
    private boolean roundToTen = false;
    /**
     * Rows of {previous output, previous reading, output, reading} built by loadCharacteristics.
     * Both tables stay null until the first frame arrives.
     */
    private float[][] feTable, alTable;
    private boolean calibrating = false;
    /**
     * 1 while calibrating Fe, 2 while calibrating Al, and -1 between the two steps or after a
     * timeout.
     */
    private int calibrationStep = 1;
    /**
     * lastReading and stableCount track a run of near-equal readings for both calibration and
     * reference measurement, so each start resets them.
     */
    private long lastReading;
    private int stableCount;
    /**
     * Added to Fe or Al readings before the table lookup. They are stored per rawValue in
     * preferences, and 0 means uncalibrated.
     */
    private long feOffset = 0, alOffset = 0;
    /**
     * Thresholds on sensorId, read from the characteristic header, that decide between the Fe and
     * Al tables in classifyFrame.
     */
    private long feThreshold, alThreshold;
    private boolean measuringReference;
    /**
     * Base of the accurate interpretation bands. It is set by hand or by runReference, with 100 as
     * the default.
     */
    private float referenceValue = 100;

    // Flashlight
    private static boolean torchOn = false;
    /**
     * Legacy camera, used for the torch only where AppUtils reports no runtime-permission support.
     */
    private Camera camera;
    private CameraManager cameraManager;
    private String cameraId;

    private Settings2 settings;

    public MeasurementListener listener;
    private long scanStartTime;
    private long connectStartTime;

    private String[] interpretationTexts;
    private View rootView;

    // BLE frame receiver
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Clearing timeoutHandler here cancels the 20-second connect timeout posted by
            // connectDevice, together with any other pending task. startDataTimeout then arms the
            // watchdog, so a link that never delivers a frame is dropped.
            if ("pl.smartptg.ACTION_GATT_CONNECTED".equals(action)) {

                if(listener != null) listener.showStatus(BluetoothLeService.deviceAddress);

                AppUtils.playSound(getContext(), R.raw.titan);
                setConnectionState(R.string.connected, false);

                if (timeoutHandler != null)
                    timeoutHandler.removeCallbacksAndMessages(null);

                startDataTimeout();

                AppLogger.write("Connected after " + ((System.currentTimeMillis() - connectStartTime) / 1000) + "sec.");

            } else if ("pl.smartptg.ACTION_GATT_DISCONNECTED".equals(action)) {

                // setSearching(true) below restarts the scan after the disconnect; it does nothing
                // while the service still reports STATE_CONNECTED.
                if (bleService != null)
                    bleService.disconnect();

                AppUtils.playSound(getContext(), R.raw.titan);
                setConnectionState(R.string.disconnected, false);

                AppLogger.write("Disconnected");

                setSearching(true);

            } else if ("pl.smartptg.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                // Any exception, for example from a null bleService, is swallowed. In that case
                // commandCharacteristic stays unset and no notifications are enabled.
                try {
                    // Services discovered
                    onServicesDiscovered(bleService.getSupportedServices());
                } catch (Exception e) {
                }

            } else if ("pl.smartptg.ACTION_DATA_AVAILABLE".equals(action)) {

                // Data available
                if (timeoutHandler != null && !calibrating && !measuringReference)
                    timeoutHandler.removeCallbacksAndMessages(null);
                // Every frame clears both handlers and restarts the watchdog, so the link drops
                // only after a 3-second gap. Clearing timeoutHandler here also cancels pending
                // scan and demo tasks; while calibrating or measuring the reference it is kept,
                // so their 5-second timeouts still fire.
                if (dataHandler != null)
                    dataHandler.removeCallbacksAndMessages(null);

                startDataTimeout();

                try {

                    // The frame is stored in the static currentFrame before it is handled, so
                    // later dialogs and saves see it. handleFrame ignores a null frame, and
                    // exceptions thrown while handling are swallowed here.
                    currentFrame = intent.getParcelableExtra("frame");
                    handleFrame(currentFrame);

                } catch (Exception e) {
                    // no frame available
                }
            }
        }
    };
    /**
     * True until a value is recorded. Single mode shows and records readings only while it is set.
     */
    private boolean firstReading = true;
    /**
     * Time of the last battery refresh; 0 forces a refresh on the next frame.
     */
    private long lastBatteryUpdate = 0;
    /**
     * Probe mode last commanded: 1 for Fe, 2 for Al, and 3 at start and after service discovery.
     */
    private int deviceMode = 3;
    private boolean statusAnimating;



    // Disconnects when no frame arrives within 3 seconds
    private void startDataTimeout(){

        // Posts one disconnect task 3000 ms ahead on dataHandler. It only disconnects; searching
        // resumes in dataReceiver's disconnected branch when that broadcast arrives.
        dataHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bleService != null) {
                    bleService.disconnect();
                }
            }
        }, 3000);
    }

    public static MeasurementFragment newInstance() {

        return new MeasurementFragment();
    }

    /**
     * Builds the view, turns Bluetooth on, registers both receivers and starts the permission
     * check and search. onDestroyView() undoes the registrations.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_measurement, container, false);

        // The vibrator may be null; recordMeasurement checks it before every vibrate call.
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Demo mode textview
        demoText = rootView.findViewById(R.id.textViewDemo);

        // The label reflects MainActivity's demo flag at creation time. setDemoMode later reuses
        // the same view for the basic-mode label.
        if (MainActivity.demoMode) {
            demoText.setText(R.string.demo_mode);
            demoText.setVisibility(View.VISIBLE);
        } else {
            demoText.setVisibility(View.GONE);
        }

        // Interpertation texts
        interpretationTexts = getResources().getStringArray(R.array.interpretations);

        // Calibration progress dialog
        progressDialog = new ProgressDialog(getContext());
        // Non-cancelable, so the calibration or reference progress stays up until
        // calibrationSuccess, stopReference, startAlCalibration or a 5-second timeout dismisses
        // it.
        progressDialog.setCancelable(false);

        // Connection status
        connectionStateView = rootView.findViewById(R.id.textViewConnectionState);

        // Mode
        modeView = rootView.findViewById(R.id.textViewMode);

        // Type
        typeView = rootView.findViewById(R.id.textViewType);

        // Value
        valueView = rootView.findViewById(R.id.textViewValue);

        // Interpretation
        interpretationView = rootView.findViewById(R.id.textViewInterpretation);

        // Last value
        lastValueView = rootView.findViewById(R.id.textViewLastMeasurement);

        // Min value
        minValueView = rootView.findViewById(R.id.textViewMinMeasurement);

        // Max value
        maxValueView = rootView.findViewById(R.id.textViewMaxMeasurement);

        // Average value
        avgValueView = rootView.findViewById(R.id.textViewAvgMeasurement);

        // Count of values
        countView = rootView.findViewById(R.id.textViewCountMeasurement);

        // Battery perc.
        batteryView = rootView.findViewById(R.id.textViewBattery);

        clearButton = rootView.findViewById(R.id.buttonClearMeasurement);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearData();
            }
        });

        // Status of device
        statusImage = rootView.findViewById(R.id.imageViewStatus);

        // Battery
        batteryImage = rootView.findViewById(R.id.imageViewBattery);

        // Value color
        valueColorImage = rootView.findViewById(R.id.imageViewValueColor);
        valueColorImage.setAdjustViewBounds(true);
        // Starts with the first interpretation colour. handleFrame swaps the filter for each
        // classified value and resets it when a reading is out of range.
        valueColorImage.setColorFilter(getResources().getColor(R.color.interpretation_color1), PorterDuff.Mode.MULTIPLY);

        // SAPL button
        saplButton = rootView.findViewById(R.id.buttonSAPL);

        // Save button
        saveButton = rootView.findViewById(R.id.buttonSave);

        // Mode button
        modeButton = rootView.findViewById(R.id.buttonMode);

        saplButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaplDialog();
            }
        });

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMeasurementTypeDialog();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMeasurement();
            }
        });

        // Scan callback (for Marshmallow API)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Each scan result is passed singly to onDeviceFound. Batch results and scan failures
            // go only to the superclass. Below API 23 setSearching uses leScanCallback instead, so
            // this field stays null there.
            scanCallback = new ScanCallback() {

                @TargetApi(21)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    onDeviceFound(result.getDevice());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }

        // Enable bluetooth adapter
        AppUtils.setBluetoothEnabled(getContext(),true);

        // Register bluetooth adapter state receiver
        registerAdapterReceiver();
        // onDestroyView() unregisters this without a guard, so it must be registered exactly once per view.
        getActivity().registerReceiver(dataReceiver, buildGattIntentFilter());

        // Flashlight
        flashlightButton = rootView.findViewById(R.id.buttonFlashlight);
        // The flashlight button is shown only when the device reports a camera flash.
        flashlightButton.setVisibility(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) ? View.VISIBLE : View.GONE);
        flashlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlashlight();
            }
        });

        // New report button
        newReportButton = rootView.findViewById(R.id.imageButtonNewReport);
        newReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles. With a report active, it ends the report and restores the
                // add icon. Otherwise it opens the name dialog, which sets the stop icon once a
                // report is created.
                if (MainActivity.currentReport != null) {
                    newReportButton.setImageResource(R.drawable.ic_note_add_24dp);
                    MainActivity.currentReport = null;
                    AppUtils.showSnackbar(getContext(),rootView, R.string.report_ended);
                } else {
                    showReportDialog();
                }
            }
        });

        // Refresh settings
        refreshSettings(true);

        // Check permission and searhc for devices
        checkPermissionAndSearch();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the legacy camera and cancels every pending task on both handlers, so no scan,
        // timeout or demo frame runs against a destroyed view. It then unregisters both receivers
        // registered in onCreateView.
        if (camera != null) {
            camera.release();
            camera = null;
        }

        timeoutHandler.removeCallbacksAndMessages(null);
        dataHandler.removeCallbacksAndMessages(null);

        unregisterAdapterReceiver();
        getActivity().unregisterReceiver(dataReceiver);

        // The service is disconnected, closed and dropped, and the adapter is cleared as well.
        // Until setBleService is called again, setSearching finds no adapter and starts nothing.
        if (bleService != null) {
            bleService.disconnect();
            bleService.close();
            bleService = null;
        }

        bluetoothAdapter = null;
    }

    /**
     * Whatever getActivity() returns here must implement MeasurementListener, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (MeasurementListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // dataReceiver and setConnectionState check listener for null, but refreshSettings and
        // loadCharacteristics call it directly, so those two need an attached fragment.
        listener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Settings may have changed while the fragment was hidden, so they are reread. Passing
        // false skips the basic-mode reload tied to the default device.
        if (!hidden) {

            // Refresh settings
            refreshSettings(false);
        }
    }

    public void openCamera() {
        // The legacy Camera is opened only on the branch where toggleFlashlight drives it. An open
        // failure is swallowed and leaves camera null, so the toggle then does nothing.
        if (!AppUtils.isRuntimePermissionSupported()) {
            try {
                camera = Camera.open();
            } catch (Exception e) {
            }
        }
    }

    public void releaseCamera() {
        // Nothing happens when no camera is held. Otherwise the icon returns to off once the
        // camera is released.
        if (camera != null) {
            camera.release();
            camera = null;
            flashlightButton.setImageResource(R.drawable.ic_highlight_off);
        }
    }

    /**
     * Takes the adapter from the service and starts searching at once. A null service leaves the
     * previous adapter in place and starts nothing.
     */
    public void setBleService(BluetoothLeService service) {
        bleService = service;

        if (bleService != null) {
            bluetoothAdapter = service.adapter;
            setSearching(true);
        }
    }

    public void startScanning() {
        setSearching(true);
    }

    public void stopScanning() {

        // After the disconnect, clearing timeoutHandler also drops any pending scan or connect
        // timeout, so neither of them restarts the search later.
        if (bleService != null) {
            bleService.disconnect();
        }

        setSearching(false);
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    private void refreshSettings(boolean reload) {

        // Load settings
        settings = Settings2.load(getContext());

        // The stored mode is kept aside because singleModeLocked may override
        // settings.measurementMode below, while the summary shows the stored choice.
        int savedMeasurementMode = settings.measurementMode;

        // Save button is hidden in single mode
        if(settings.measurementMode == 1){
            saveButton.setVisibility(View.GONE);
        }
        else {
            saveButton.setVisibility(View.VISIBLE);
        }

        if(singleModeLocked){
            settings.measurementMode = 1;
        }

        ((MainActivity)getActivity()).setCalibrationVisible(settings.saplMode == Config.ACCURATE_INTERPRETATION);

        // SAPL mode
        String sapl = "";

        // An unknown saplMode leaves sapl empty, so the summary shows only the SAPL label with
        // nothing after it.
        switch (settings.saplMode) {
            case Config.GENERAL_INTERPRETATION:
                sapl = getString(R.string.settings_saple_mode1);
                break;

            case Config.ACCURATE_INTERPRETATION:
                sapl = getString(R.string.settings_saple_mode2);
                break;

            case Config.DISABLED_INTERPRETATION:
                sapl = getString(R.string.settings_saple_mode3);
                break;
        }

        // Mode (info)
        String modeSummary = getString(R.string.sapl) + ": " +
                sapl.toLowerCase() +
                "\n" + getString(R.string.settings_measurement_place) + ": " +
                (settings.measurementPlace == 0 ? getString(R.string.settings_measurement_place_outside).toLowerCase() : getString(R.string.settings_measurement_place_inside2).toLowerCase()) +
                "\n" + getString(R.string.settings_measurement_type) + ": " +
                (savedMeasurementMode == 0 ? getString(R.string.settings_measurement_type_auto).toLowerCase() : getString(R.string.settings_measurement_type_single).toLowerCase());
        modeView.setText(modeSummary);

        modeButton.setText(getString(R.string.settings_measurement_type));

        saplButton.setText(R.string.sapl);

        // Device changed
        if (reload) {

            // Only on a full reload with a default device does roundToTen come from the stored
            // basic flag; otherwise it keeps the value set by loadCharacteristics.
            if (settings.hasDefaultDevice()) {

                // Basic mode
                roundToTen = settings.basic;

                setDemoMode(roundToTen);

                listener.onDemoChanged(roundToTen);
            }
        }
    }

    public void showReportDialog() {

        ReportDialog dialog = new ReportDialog(new ReportDialog.NameListener() {
            @Override
            public void onNameEntered(String reportName) {

                // An empty or null name creates nothing and leaves the button icon unchanged.
                if (!TextUtils.isEmpty(reportName)) {

                    Report report = new Report();
                    report.name = reportName;

                    // Dodawanie nowego raportu do bazy
                    DatabaseHelper db = new DatabaseHelper(getContext());

                    db.insertReport(report);
                    // The report is read back with getLatestReport, so currentReport is the
                    // database record whose id recordMeasurement stores as reportId.
                    MainActivity.currentReport = db.getLatestReport();

                    db.close();

                    // Ustawienie aktualnie uzywanego raportu
                    newReportButton.setImageResource(R.drawable.ic_stop_24dp);
                }
            }
        }, getString(R.string.create_new_report), getString(R.string.name), getString(R.string.cancel), "OK");

        dialog.show(getActivity().getFragmentManager(), "ReportDialog");
    }

    private void showSaplDialog() {

        String[] saplItems = {
                getString(R.string.settings_saple_mode1),
                getString(R.string.settings_saple_mode2),
                getString(R.string.settings_saple_mode3)
        };

        // Basic mode offers no calibration option
        if(roundToTen){
            // In basic mode the list has only two items, so index 1 means the disabled mode rather
            // than the calibrated one; onItemSelected remaps it below.
            saplItems = new String[]{
                    getString(R.string.settings_saple_mode1),
                    getString(R.string.settings_saple_mode3)
            };
        }

        ChoiceDialog2 dialog = new ChoiceDialog2(new DialogListener2() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onAltButton() {

            }

            @Override
            public void onItemSelected(int selectedItem) {

                // Settings are reloaded first so that only saplMode changes on top of what is
                // stored. The chosen index is written as saplMode directly, relying on the list
                // order matching the Config values.
                settings = Settings2.load(getContext());
                settings.saplMode = selectedItem;

                // Force save reference mode
                if(roundToTen){
                    if(selectedItem == 1){
                        settings.saplMode = Config.DISABLED_INTERPRETATION;
                    }
                }

                settings.save(getActivity());

                // The summary is refreshed and the last frame is handled again, so the shown value
                // and interpretation follow the new mode immediately.
                refreshSettings(false);

                // Refresh value
                handleFrame(currentFrame);

                // If place dialog should appear
                if(!roundToTen){

                    // Choosing the disabled mode (index 2) skips the place question. The place
                    // dialog in turn leads to the reference dialog in accurate mode, giving the
                    // chain SAPL, place, reference.
                    if(selectedItem != 2) {
                        showPlaceDialog();
                    }
                }

            }
        }, getString(R.string.settings_sapl), "OK", saplItems);

        dialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    private void showMeasurementTypeDialog() {

        ChoiceDialog2 dialog = new ChoiceDialog2(new DialogListener2() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onAltButton() {

            }

            @Override
            public void onItemSelected(int selectedItem) {

                settings = Settings2.load(getContext());
                // Index 0 is auto and 1 is single, the measurementMode values that refreshSettings
                // and handleFrame test.
                settings.measurementMode = selectedItem;

                settings.save(getActivity());

                refreshSettings(false);
            }
        }, getString(R.string.settings_measurement_type), "OK", new String[] {
                getString(R.string.settings_measurement_type_auto),
                getString(R.string.settings_measurement_type_single)
        });

        dialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    public void showPlaceDialog() {

        ChoiceDialog2 dialog = new ChoiceDialog2(new DialogListener2() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onAltButton() {

            }

            @Override
            public void onItemSelected(int selectedItem) {

                settings = Settings2.load(getContext());
                settings.measurementPlace = selectedItem;

                settings.save(getActivity());

                refreshSettings(false);

                // Accurate interpretation is based on a reference value, so the reference dialog
                // follows the place choice only in that mode.
                if (settings.saplMode == Config.ACCURATE_INTERPRETATION) {
                    showReferenceDialog();
                }
            }
        }, getString(R.string.settings_measurement_place), "OK", new String[] {
                getString(R.string.settings_measurement_place_outside),
                getString(R.string.settings_measurement_place_inside)
        });

        dialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    private void showReferenceDialog() {

        ChoiceDialog2 dialog = new ChoiceDialog2(new DialogListener2() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onAltButton() {

            }

            @Override
            public void onItemSelected(int selectedItem) {

                // Index 0 asks for the value by hand; index 1 measures it from the probe through
                // startReference.
                if (selectedItem == 0) {
                    showManualReferenceDialog();
                } else {
                    startReference();
                }
            }
        }, getString(R.string.set_references_point), "OK", new String[] {
                getString(R.string.manual_references_point),
                getString(R.string.automatycznie_references_point)
        });

        dialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    private void showManualReferenceDialog() {
        InputDialog2 dialog = new InputDialog2(new InputDialog2.ValueListener() {
            @Override
            public void onValueEntered(float value) {
                // The typed value replaces referenceValue directly, and classifyValue uses it for
                // the accurate bands from the next frame on.
                referenceValue = value;
            }
        }, getString(R.string.insert_reference_point), getString(R.string.cancel), "OK");
        dialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    private void saveMeasurement() {
        // Saves the latest frame on demand, in either auto or single mode. classifyFrame may send
        // a mode command and return -1, and lookupValue may return -1 or 0; in all these cases
        // nothing is saved.
        if (currentFrame != null) {

            int type = classifyFrame(currentFrame);

            // Decode the value;
            float value = lookupValue(type, currentFrame.sensorId, feOffset, alOffset, feTable, alTable, 0);
            if (value > 0) {
                recordMeasurement(value, classifyValue(value), type);
            }
        }
    }

    public void toggleFlashlight() {

        // There are two flashlight paths: the CameraManager torch API where AppUtils reports
        // runtime-permission support, and otherwise the legacy Camera opened by openCamera.
        if (AppUtils.isRuntimePermissionSupported()) {

            try {

                // The manager, the first camera id and the torch callback are set up once; later
                // toggles reuse them.
                if (cameraManager == null) {

                    cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
                    cameraId = cameraManager.getCameraIdList()[0];

                    cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {

                        @Override
                        public void onTorchModeUnavailable(String cameraId) {
                            super.onTorchModeUnavailable(cameraId);

                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.alert_no_led), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onTorchModeChanged(String cameraId, boolean enabled) {
                            super.onTorchModeChanged(cameraId, enabled);

                            // Only this callback updates torchOn, and each toggle requests the
                            // opposite of it. Being static, torchOn outlives the fragment
                            // instance.
                            torchOn = enabled;

                            if (enabled) {
                                flashlightButton.setImageResource(R.drawable.ic_highlight);
                            } else {
                                flashlightButton.setImageResource(R.drawable.ic_highlight_off);
                            }
                        }
                    }, null);
                }

                // Any failure, including an empty camera id list, ends in the no-LED toast.
                cameraManager.setTorchMode(cameraId, !torchOn);

            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.alert_no_led), Toast.LENGTH_SHORT).show();
            }

        } else if (camera != null) {

            try {

                Camera.Parameters params = camera.getParameters();
                // The current flash mode decides the direction. Torch mode turns off and stops the
                // preview; any other mode turns the torch on and starts it.
                if (params.getFlashMode().compareTo(Camera.Parameters.FLASH_MODE_TORCH) == 0) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                    camera.stopPreview(); // turns off flash
                    flashlightButton.setImageResource(R.drawable.ic_highlight_off);
                } else { // turn on flash

                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(params);
                    camera.startPreview(); // turns on flash
                    flashlightButton.setImageResource(R.drawable.ic_highlight);
                }

            } catch (Exception e) {
            }
        }
    }

    public void startFeCalibration() {

        // Calibration waits for real frames, so it needs a live connection. Without a service it
        // returns silently; with a service that is not connected, a toast explains why.
        if (bleService == null) {
            return;
        }

        if (bleService.getConnectionState() != BluetoothLeService.STATE_CONNECTED) {
            Toast.makeText(getActivity(), getString(R.string.alert_calibration_connect_to_device), Toast.LENGTH_SHORT).show();
            return;
        }

        // Dialog do zatwierdzenia
        MessageDialog2 dialog = new MessageDialog2(new DialogListener2() {
            @Override
            public void onPositive() {

                // Step 1 is Fe. From now on handleFrame routes frames to runCalibration, which
                // first switches the probe to mode 1.
                calibrating = true;
                calibrationStep = 1; // Fe

                // lastReading and stableCount are shared with the reference procedure, so every
                // start resets them.
                lastReading = 0;
                stableCount = 0;

                progressDialog.setMessage(getString(R.string.calibration_in_progress));
                progressDialog.show();

                // Arms a single 5-second deadline for the Fe step; runCalibration must reach ten
                // stable readings before it fires.
                calibrationTimeout();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onAltButton() {

            }

            @Override
            public void onItemSelected(int selectedItem) {

            }
        }, getString(R.string.calibration_step_1), getString(R.string.alert_calibration), getString(R.string.cancel), getString(R.string.calibrate));

        dialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    public void startAlCalibration() {

        // Cancels the Fe step's deadline and sets step -1, so handleFrame skips runCalibration
        // while this dialog waits. calibrating stays true, so frames are not displayed in the
        // meantime either.
        timeoutHandler.removeCallbacksAndMessages(null);
        calibrationStep = -1;

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        MessageDialog2 dialog = new MessageDialog2(new DialogListener2() {
            @Override
            public void onPositive() {

                calibrating = true;
                // Step 2 is Al. runCalibration first switches the probe to mode 2 and sets
                // alOffset after ten stable readings.
                calibrationStep = 2; // Al

                lastReading = 0;
                stableCount = 0;

                progressDialog.setMessage(getString(R.string.calibration_in_progress));
                progressDialog.show();

                calibrationTimeout();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onAltButton() {

            }

            @Override
            public void onItemSelected(int selectedItem) {

            }
        }, getString(R.string.calibration_step_2), getString(R.string.alert_calibration2), null, getString(R.string.calibrate));

        dialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    private void calibrationSuccess() {

        // Cancels the Al deadline. Setting firstReading lets single mode show and record again
        // after calibration.
        timeoutHandler.removeCallbacksAndMessages(null);

        calibrating = false;
        firstReading = true;

        // Save into preferences
        saveCalibration();

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Toast.makeText(getContext(), getString(R.string.calibration_success), Toast.LENGTH_SHORT).show();
    }

    private void saveCalibration() {

        // Offsets are stored in the Settings2 preference file under keys ending in
        // currentFrame.rawValue, the same id that handleFrame passes to loadCalibration, so each
        // rawValue keeps its own pair. commit writes synchronously.
        SharedPreferences.Editor editor = getContext().getSharedPreferences(Settings2.class.getName(), Context.MODE_PRIVATE).edit();

        // Save values in preferences
        editor.putLong("calibratedFrequencyDifferenceFe" + currentFrame.rawValue, feOffset);
        editor.putLong("calibratedFrequencyDifferenceAl" + currentFrame.rawValue, alOffset);
        editor.commit();
    }

    private void loadCalibration(long sensorId) {

        SharedPreferences pref = getContext().getSharedPreferences(Settings2.class.getName(), Context.MODE_PRIVATE);

        // A rawValue that was never calibrated reads 0 for both offsets, which leaves its readings
        // unchanged.
        feOffset = pref.getLong("calibratedFrequencyDifferenceFe" + sensorId, 0);
        alOffset = pref.getLong("calibratedFrequencyDifferenceAl" + sensorId, 0);
    }

    private void calibrationTimeout() {

        // Fires 5 s after a step is confirmed unless timeoutHandler is cleared first. It abandons
        // the whole calibration; a feOffset already computed stays in memory but is not saved.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                calibrating = false;
                calibrationStep = -1;

                lastReading = 0;
                stableCount = 0;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                MessageDialog2 dialog = new MessageDialog2(null, getString(R.string.alert_calibration_error), null, "OK");
                dialog.show(getActivity().getFragmentManager(), "Dialog");
            }
        }, 5000);
    }

    public void startReference() {

        // Unlike startFeCalibration, a missing service also gets the toast.
        if (bleService == null || bleService.getConnectionState() != BluetoothLeService.STATE_CONNECTED) {
            Toast.makeText(getActivity(), getString(R.string.alert_reference_connect_to_device), Toast.LENGTH_SHORT).show();
            return;
        }

        // Dialog do zatwierdzenia
        MessageDialog2 dialog = new MessageDialog2(new DialogListener2() {
            @Override
            public void onPositive() {

                // While measuringReference is set, handleFrame passes each frame to runReference
                // instead of displaying it.
                measuringReference = true;
                lastReading = 0;
                stableCount = 0;

                progressDialog.setMessage(getString(R.string.reference_in_progress));
                progressDialog.show();

                referenceTimeout();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onAltButton() {

            }

            @Override
            public void onItemSelected(int selectedItem) {

            }
        }, getString(settings.measurementPlace == 0 ? R.string.alert_reference1 : R.string.alert_reference2), getString(R.string.cancel), getString(R.string.set));

        dialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    private void stopReference() {

        // Clearing timeoutHandler cancels the pending referenceTimeout; runReference has already
        // set referenceValue.
        measuringReference = false;
        timeoutHandler.removeCallbacksAndMessages(null);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void referenceTimeout() {

        // On timeout, referenceValue keeps its previous value (100 unless set before), and
        // classifyValue goes on using it.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                measuringReference = false;
                lastReading = 0;
                stableCount = 0;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                MessageDialog2 dialog = new MessageDialog2(null, getString(R.string.alert_reference_error), null, "OK");
                dialog.show(getActivity().getFragmentManager(), "Dialog");
            }
        }, 5000);
    }

    private void clearData() {

        DialogListener2 listener = new DialogListener2() {
            @Override
            public void onPositive() {

                // Only the on-screen values and the in-memory lists are reset; measurements
                // already written to the database remain.
                typeView.setText("");
                valueView.setText("-");
                lastValueView.setText("-");
                minValueView.setText("-");
                maxValueView.setText("-");
                avgValueView.setText("-");
                countView.setText("-");

                interpretationView.setText("");

                // Emptying measurements restarts the min, max, average and count that
                // recordMeasurement computes.
                recentValues.clear();
                measurements.clear();

                // Stable value
                lastValue = 0;
                stableSince = 0;
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onAltButton() {
            }

            @Override
            public void onItemSelected(int selectedItem) {
            }
        };

        MessageDialog2 dialog = new MessageDialog2(listener, getString(R.string.alert_clear_data), getString(R.string.no), getString(R.string.yes));

        dialog.show(getActivity().getFragmentManager(), "DialogClear");
    }

    public void showMessage(int message) {

        // Errors while showing the dialog, for example when getActivity() returns null, are
        // swallowed and the message is dropped.
        try {
            MessageDialog2 dialog = new MessageDialog2(null, getString(message), null, getString(R.string.ok));
            dialog.show(getActivity().getFragmentManager(), "MessageDialog");
        } catch (Exception e) {
        }
    }

    private void showSearchTimeoutDialog(int message) {

        try {
            MessageDialog2 dialog = new MessageDialog2(new DialogListener2() {
                @Override
                public void onPositive() {

                    // Confirming restarts the search; cancelling leaves the not-found state shown.
                    setSearching(true);
                }

                @Override
                public void onNegative() {

                }

                @Override
                public void onAltButton() {

                }

                @Override
                public void onItemSelected(int selectedItem) {

                }
            }, getString(message), getString(R.string.cancel), getString(R.string.search));

            dialog.show(getActivity().getFragmentManager(), "MessageDialog");
        } catch (Exception e) {
        }
    }

    private void showStoreDialog() {

        try {
            MessageDialog2 dialog = new MessageDialog2(new DialogListener2() {
                @Override
                public void onPositive() {

                    AppUtils.openUrl(getActivity(), "market://details?id=" + getActivity().getPackageName());
                }

                @Override
                public void onNegative() {

                }

                @Override
                public void onAltButton() {

                }

                @Override
                public void onItemSelected(int selectedItem) {

                }
            }, getString(R.string.alert_no_characteristics), getString(R.string.cancel), getString(R.string.go_to_store));

            dialog.show(getActivity().getFragmentManager(), "MessageDialog");
        } catch (Exception e) {
        }
    }

    public void checkPermissionAndSearch() {

        // Ask for location permission if missing
        if (!AppUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {

            // If running API 23 or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only requests the permission here; this call starts no search. Below API 23
                // without the permission, nothing happens at all.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, Config.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            }
        } else {

            // If location is turned on
            if (isLocationEnabled()) {
                // With permission and location enabled, scanning starts immediately; otherwise
                // only a message is shown.
                setSearching(true);
            } else {

                showMessage(R.string.alert_location_is_off);
            }
        }
    }

    private boolean isLocationEnabled() {
        // Below API 23 location counts as enabled, so only newer versions check the setting.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppUtils.isLocationEnabled(getActivity());
    }

    /**
     * Does nothing once getActivity() is null. The view update is posted to the UI thread because scan
     * callbacks call this too.
     */
    private void setConnectionState(final int message, boolean blink) {

        if (getActivity() == null) return;

        if (listener != null)
            listener.showSubtitle(getString(message));

        // The blink flag is kept in a field that the posted runnable reads when it runs, so the
        // last call before it runs decides whether the icon pulses.
        statusAnimating = blink;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                connectionStateView.setText(message);

                if (statusAnimating) {
                    statusImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_pulse));
                } else {
                    statusImage.clearAnimation();
                }
            }
        });
    }

    private void setDemoMode(boolean state){

        if (state) {

            // Basic mode
            settings.saplMode = Config.GENERAL_INTERPRETATION;
            // Basic mode forces general interpretation and place 0 and saves them, overwriting the
            // stored SAPL and place choices.
            settings.measurementPlace = 0;
            settings.save(getActivity());

            newReportButton.setVisibility(View.GONE);

            demoText.setText(R.string.basic_mode);
            demoText.setVisibility(View.VISIBLE);

        } else {

            demoText.setText(R.string.demo_mode);
            // Turning the mode off only hides the label; the report button hidden above is not
            // shown again here.
            demoText.setVisibility(View.GONE);
        }
    }

    private void loadCharacteristics(long sensorId) {

        AssetManager assetManager = getResources().getAssets();

        InputStream inputStream = null;

        // Characteristic files are looked up by the id passed in. A missing file falls back to the
        // sn-0 file, and outside demo mode the store dialog is shown as well.
        String fileName = "characteristics/characteristic_sn-" + sensorId + ".dat";
        try {
            inputStream = assetManager.open(fileName);
        } catch (Exception e) {

            // Load dummy characteristic
            try {

                // Dummy characteristics
                fileName = "characteristics/characteristic_sn-0.dat";
                inputStream = assetManager.open("characteristics/characteristic_sn-0.dat");

                if (!MainActivity.demoMode) {
                    showStoreDialog();
                }
            } catch (IOException e1) {
            }
        }

        String output = null;
        try {
            // If both opens failed, inputStream is null, the exception is swallowed and output
            // stays null. The tables then stay null, and the next frame tries loading again.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            output = new String(buffer);
        } catch (Exception e) {
        }

        AppLogger.write(fileName + " file loaded");

        // Decrypt
        if (output != null) {

            try {
                AesCipher aes = new AesCipher();
                // The text before the first ':' is passed as the key and the text after it as the
                // ciphertext, together with a string resource. If decryption throws, output keeps
                // the raw text and parsing continues on it.
                String key = output.split(":")[0];
                output = aes.decrypt(output.split(":")[1], getString(R.string.guarana), key);
            } catch (Exception e) {
            }

            // Decode loaded characteristic
            String[] lines = output.split("\n");

            // Each line after the header becomes one row of both tables, so n lines give n-1 rows.
            alTable = new float[lines.length - 1][4];
            feTable = new float[lines.length - 1][4];

            // First line (frequencies and calibration index)
            String[] frequencies = lines[0].split(",");

            // Read frequencies
            feThreshold = Long.parseLong(frequencies[0]);
            alThreshold = Long.parseLong(frequencies[1]);

            // Read basic mode
            if (frequencies.length > 2) {
                // A third header field equal to 1 turns basic mode on; any other value, or no
                // field, turns it off.
                roundToTen = (Long.parseLong(frequencies[2]) == 1);
            } else {
                roundToTen = false;
            }

            settings = Settings2.load(getContext());

            // Read calibration index
            if (frequencies.length > 3) {

                // A fourth field sets the static calibrationIndex; without it, the previous value
                // (initially -1) stays. Both branches call setDemoMode the same way.
                calibrationIndex = Integer.parseInt(frequencies[3]);

                setDemoMode(roundToTen);
            }else{
                setDemoMode(roundToTen);
            }

            // The basic flag and calibrationIndex (saved as lang) go into settings, so
            // refreshSettings can restore basic mode from them on reload.
            settings.basic = roundToTen;
            settings.lang = calibrationIndex;
            settings.save(getActivity());

            // Basic mode
            listener.onDemoChanged(roundToTen);

            // Each row holds the previous line's point in columns 0 and 1 and this line's point in
            // columns 2 and 3, forming one segment between neighbouring points. For the line
            // "120,15000,120,9000", both tables get 120 in column 2; Fe gets 15000 and Al gets
            // 9000 in column 3.
            for (int i = 0; i < lines.length - 1; i++) {

                int index = i + 1;

                String[] characteristics = lines[index].split(",");

                // Row 0 has only its reading set, with zeros before it. Once lookupValue's bounds
                // checks pass, row 0 yields -1 for any non-negative reading, and the search moves
                // on to row 1.
                if (i == 0) {
                    feTable[i][0] = 0;
                    feTable[i][1] = 0;
                    feTable[i][2] = 0;
                    feTable[i][3] = Float.parseFloat(characteristics[1]);
                    alTable[i][0] = 0;
                    alTable[i][1] = 0;
                    alTable[i][2] = 0;
                    alTable[i][3] = Float.parseFloat(characteristics[3]);
                } else {
                    // Segments chain: this row starts where the previous one ended, so the
                    // segments cover the table without gaps.
                    feTable[i][0] = feTable[i - 1][2];
                    feTable[i][1] = feTable[i - 1][3];
                    feTable[i][2] = Float.parseFloat(characteristics[0]);
                    feTable[i][3] = Float.parseFloat(characteristics[1]);
                    alTable[i][0] = alTable[i - 1][2];
                    alTable[i][1] = alTable[i - 1][3];
                    alTable[i][2] = Float.parseFloat(characteristics[2]);
                    alTable[i][3] = Float.parseFloat(characteristics[3]);
                }
            }
        }
    }

    /**
     * Solves the segment's straight line for the output at a given reading. The result counts only
     * when the reading lies inside the segment, with the lower bound included; -1 means outside.
     */
    private float interpolateValue(float[] line, long input, int type) {

        // Slope and intercept of reading against output. Example: {0,1000,50,1500} gives slope = 10
        // and intercept = 1000, so reading 1250 gives 25.
        double slope = (line[3] - line[1]) / (line[2] - line[0]);
        double intercept = (line[1] - (line[0] * slope));
        double output = (input - intercept) / slope;

        // Negative outputs are clamped to 0, which lookupValue treats like a miss and moves on to
        // the next row.
        if (output < 0) {
            output = 0;
        }

        // Fe readings rise along the table and Al readings fall, so the bounds swap for type 1.
        // For example, the Al segment {120,9500,200,9000} accepts 9000 up to but not including
        // 9500.
        if (type == 0) {
            if (input >= line[1] && input < line[3]) {
                return (float) output;
            }
        } else {
            if (input >= line[3] && input < line[1]) {
                return (float) output;
            }
        }

        return -1;
    }

    /**
     * Walks the table from row lineNo and returns the first positive interpolated value. It
     * returns 0 below the first reading, and -1 beyond the last reading or for type -1.
     */
    private float lookupValue(int type, long input, long feOffset, long alOffset, float feTable[][], float alTable[][], int lineNo) {

        // Invalid measurement type
        if (type == -1) {
            return -1;
        }

        // The offset is applied once here, before the table checks. The recursion passes the
        // adjusted reading with zero offsets so it is not added again.
        long inputCal = (type == 0) ? input + feOffset : input + alOffset;

        // Check first and last line of table
        if (type == 0) {
            // Fe example: with 15000 as row 0's reading and 21000 as the last, a reading of 14000
            // gives 0 and 22000 gives -1.
            if (inputCal < feTable[0][3]) {
                return 0;
            }
            if (inputCal > feTable[feTable.length - 1][3]) {
                return -1;
            }
        } else {

            // Frequency for Al is inversed
            if (inputCal > alTable[0][3]) {
                // For Al, the first row holds the highest reading, so anything above it gives 0
                // and anything below the last row gives -1.
                return 0;
            }
            if (inputCal < alTable[alTable.length - 1][3]) {
                return -1;
            }
        }

        float[][] table = (type == 0) ? feTable : alTable;

        // Running off the end without a positive segment yields 0. One case is a reading equal to
        // the last row's reading, which the half-open range excludes.
        if (lineNo >= table.length) {
            return 0;
        }

        float v = interpolateValue(table[lineNo], inputCal, type);
        if (v > 0) {
            return v;
        } else if (lineNo < table.length) {
            return lookupValue(type, inputCal, 0, 0, feTable, alTable, lineNo + 1);
        }
        return 0;
    }

    /**
     * The first frame of each step only switches the probe to that step's mode; stability counting
     * starts with the frames after it.
     */
    private void runCalibration(long input) {

        if (calibrationStep == 1 && deviceMode != 1) {
            setDeviceMode(1);
        } else if (calibrationStep == 2 && deviceMode != 2) {
            setDeviceMode(2);
        } else {

            // A reading within 9 of the previous one extends the run, and anything else restarts
            // it. Because the first comparison is against lastReading 0, at least eleven frames
            // are needed after the switch.
            if (Math.abs(lastReading - input) < 10) {
                stableCount++;
            } else {
                stableCount = 0;
            }

            lastReading = input;

            // The test is for exactly ten, so it triggers once per step. startAlCalibration pauses
            // counting, and calibrationSuccess ends calibrating.
            if (stableCount == 10) {

                if (calibrationStep == 1) {
                    // feTable[5][1] is the reading copied from row 4, the fifth data line of the
                    // file. The offset moves the stable live reading onto it: 12000 - 11950 = 50,
                    // which lookupValue then adds to every Fe reading.
                    feOffset = (long) (feTable[5][1] - input);
                    AppLogger.write("Calibration Fe = " + feOffset);
                    startAlCalibration();
                } else {
                    // Same rule as for Fe, applied to alTable's fifth data line. Calibration ends
                    // once this offset is set.
                    alOffset = (long) (alTable[5][1] - input);
                    AppLogger.write("Calibration Al = " + alOffset);
                    calibrationSuccess();
                }
            }
        }
    }

    private void runReference(int type, long input, long feOffset, long alOffset) {

        // Stability is judged on the offset-adjusted reading, the same figure lookupValue will
        // use.
        long frequency = (type == 0) ? input + feOffset : input + alOffset;

        if (Math.abs(lastReading - frequency) < 10) {
            stableCount++;
        } else {
            stableCount = 0;
        }

        lastReading = frequency;

        // After ten stable frames, the raw reading and offsets go through lookupValue. The result,
        // which may be 0 or -1 outside the table, becomes referenceValue.
        if (stableCount == 10) {

            // Referenced point
            referenceValue = lookupValue(type, input, feOffset, alOffset, feTable, alTable, 0);

            stopReference();
        }
    }



    // Returns the measurement type, or -1 while the device range is being switched
    private int classifyFrame(FrameDecoder.Reading frame) {

        // Unit 0x01 compares sensorId with feThreshold using >, other units compare it with
        // alThreshold using >=. Above the threshold is Al (type 1, probe mode 2); otherwise Fe
        // (type 0, mode 1).
        int type = -1;

        if (frame.unit == 0x01) {

            if (frame.sensorId > feThreshold) {
                type = 1;
                // When the probe is in another mode, a switch command is sent and this frame is
                // discarded as -1. While deviceMode is 3, as it is after discovery, every frame
                // returns -1 and triggers a switch.
                if (deviceMode != 2) {
                    setDeviceMode(2);
                    type = -1;
                }
            } else {
                type = 0;
                if (deviceMode != 1) {
                    setDeviceMode(1);
                    type = -1;
                }
            }
        } else {

            if (frame.sensorId >= alThreshold) {
                type = 1;
                if (deviceMode != 2) {
                    setDeviceMode(2);
                    type = -1;
                }
            } else {
                type = 0;
                if (deviceMode != 1) {
                    setDeviceMode(1);
                    type = -1;
                }
            }
        }

        return type;
    }

    /**
     * Maps a value to a band from 0 to 5, or -1 when interpretation is disabled or the mode is
     * unknown. General mode uses fixed bands: 120 is band 1 outside and band 2 inside.
     */
    private int classifyValue(float value) {
        if (settings.saplMode == Config.GENERAL_INTERPRETATION) {

            if (settings.measurementPlace == 0) {
                // Outside
                if (value < 70) { // No coating
                    return 0;
                } else if (value <= 150) {
                    return 1;
                } else if (value <= 300) {
                    return 2;
                } else if (value <= 500) {
                    return 3;
                } else if (value <= 700) {
                    return 4;
                } else {
                    return 5;
                }
            } else {
                // Inside
                if (value < 50) { // No coating
                    return 0;
                } else if (value <= 90) {
                    return 1;
                } else if (value <= 150) {
                    return 2;
                } else if (value <= 200) {
                    return 3;
                } else if (value <= 700) {
                    return 4;
                } else {
                    return 5;
                }
            }
        } else if (settings.saplMode == Config.ACCURATE_INTERPRETATION) {

            // Accurate bands follow referenceValue and are the same for both places. With the
            // default of 100: below 80 is band 0, up to 110 is 1, up to 180 is 2, up to 290 is 3,
            // up to 700 is 4, and above that is 5.
            if (settings.measurementPlace == 0) {
                // Outside
                if (value < referenceValue * 0.8) { // No coating
                    return 0;
                } else if (value <= referenceValue * 1.1f) {
                    return 1;
                } else if (value <= referenceValue + 80) {
                    return 2;
                } else if (value <= referenceValue + 190) {
                    return 3;
                } else if (value <= referenceValue + 600) {
                    return 4;
                } else {
                    return 5;
                }
            } else {
                // Inside
                if (value < 0.8 * referenceValue) { // No coating
                    return 0;
                } else if (value <= referenceValue * 1.1f) {
                    return 1;
                } else if (value <= referenceValue + 80) {
                    return 2;
                } else if (value <= referenceValue + 190) {
                    return 3;
                } else if (value <= referenceValue + 600) {
                    return 4;
                } else {
                    return 5;
                }
            }
        } else {
            return -1;
        }
    }

    // Handle frame
    private void handleFrame(FrameDecoder.Reading frame) {

        // A null frame, such as currentFrame before any data has arrived, is ignored.
        if (frame == null) {
            return;
        }

        // Tables load on the first frame, keyed by its rawValue. feTable is never reset
        // afterwards, so later frames with another rawValue keep the tables loaded first.
        if(feTable == null) {

            // Load characteristics
            loadCharacteristics(frame.rawValue);

            // Load calibration data
            loadCalibration(frame.rawValue);

            // One specific rawValue also triggers a service alert, shown only when the tables are
            // first loaded.
            if(frame.rawValue == 152){
                MessageDialog2 dialog = new MessageDialog2(null, getString(R.string.alert_service), null, "OK");
                dialog.show(getActivity().getFragmentManager(), "Dialog");
            }
        }

        // Classification runs before the mode branches, so a frame can trigger a mode switch even
        // during calibration or reference measurement.
        int type = classifyFrame(frame);

        // Battery
        if ((System.currentTimeMillis() - lastBatteryUpdate) > 30000) {

            // Poziom baterii
            batteryImage.setImageResource(getResources().getIdentifier(String.format(Locale.getDefault(), "ic_battery_%d_24dp", frame.level), "drawable", getContext().getPackageName()));
            batteryView.setText(String.format(Locale.getDefault(), "%d%%", frame.percent));

            // Stamping the time limits battery refreshes to one per 30 s; connectDevice zeroes the
            // stamp, so the first frame of each connection refreshes at once.
            lastBatteryUpdate = System.currentTimeMillis();
        }

        // Sensor's raw reading
        long frequency = frame.sensorId;

        // Calibration mode
        if (calibrating) {

            // Step -1 marks the pause between the Fe and Al steps, during which frames are
            // dropped.
            if (calibrationStep != -1)
                runCalibration(frequency);

        } else if (measuringReference) {

            // The raw reading and the offsets are passed along, so runReference applies the
            // offsets itself.
            runReference(type, frequency, feOffset, alOffset);

        } else {

            // Decode the value;
            float value = lookupValue(type, frequency, feOffset, alOffset, feTable, alTable, 0);

            // Defaults to the first interpretation colour. It is replaced only when a band is
            // known, and the chosen colour also goes out with the broadcast.
            int color = getResources().getColor(R.color.interpretation_color1);

            // A -1 comes from an out-of-range reading or a frame discarded by classifyFrame. The
            // display is cleared, and firstReading re-arms single mode.
            if (value == -1) {

                firstReading = true;

                typeView.setText("");
                valueView.setText("-");
                interpretationView.setText("");
                valueColorImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            } else {

                // In single mode, only readings up to the first recording are shown. Later frames
                // return here until a -1 clears the display.
                if (!firstReading && settings.measurementMode == 1) {
                    return;
                }

                if (roundToTen) {
                    // Rounds to the nearest ten: 347 gives 34.7, which rounds to 35, shown as 350;
                    // 344 becomes 340.
                    value = Math.round((value) / 10) * 10;
                }

                AppLogger.write("Freq = " + frequency + "Hz value = " + value + "\u03bcm");

                // Material type
                if (type == 0) {
                    typeView.setText(R.string.measurement_type_fe);
                } else {
                    typeView.setText(R.string.measurement_type_al);
                }

                // Tolerance for a stable reading grows with the value
                int range = 5;
                // Tolerance example: at 450, a change below 10 keeps the run going; at 1200, a
                // change below 20 does.
                if (value > 1500) {
                    range = 30;
                } else if (value > 1000) {
                    range = 20;
                } else if (value > 400) {
                    range = 10;
                }

                // Sprawdza czy odpowiedź jest stabilna
                if (Math.abs(lastValue - value) < range) {

                    // A run of values within tolerance grows recentValues. A jump clears it and
                    // restarts stableSince, which the single-mode trigger below measures from.
                    recentValues.add((int) value);

                } else {

                    recentValues.clear();
                    stableSince = System.currentTimeMillis();
                }

                // Stored as an int, so the next comparison uses the truncated value.
                lastValue = (int) value;

                int interpretation = classifyValue(value);

                // Measurement currently stable
                boolean shouldRecord = (firstReading && settings.measurementMode == 1 && value > 0 && recentValues.size() > 0 && (System.currentTimeMillis() - stableSince) > 500);

                // The single-mode trigger needs a positive value, at least one value in the
                // current steady run, and more than 500 ms since the last jump. A frame.unit above
                // 2 records any positive value in either mode, and it is the only automatic
                // recording in auto mode.
                boolean touchingMaterial = (value > 0 && frame.unit > 2);

                // Save the measurement
                if (shouldRecord || touchingMaterial) {

                    // recordMeasurement clears firstReading, so in single mode the display holds
                    // this value from the next frame on.
                    recordMeasurement(value, interpretation, type);
                }

                String formatted;
                String units;

                // Unit 0 shows whole micrometres. Any other unit converts through
                // AppUtils.mmToInches and shows two decimals.
                if (settings.measurementUnit == 0) {
                    formatted = String.format("%d", (int) value);
                    units = "\u03bcm";
                } else {
                    formatted = String.format("%.2f", AppUtils.mmToInches(value));
                    units = "mils";
                }

                SpannableString span = new SpannableString(formatted + units);
                // The unit suffix is drawn at half size.
                span.setSpan(new RelativeSizeSpan(0.5f), (span.length() - units.length()), span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Show value
                valueView.setText(span);

                // Interpretation
                if (settings.saplMode != Config.DISABLED_INTERPRETATION && interpretation != -1) {
                    // Bands 0 to 5 index interpretationTexts and color_interpretations directly,
                    // so both arrays need six entries.
                    interpretationView.setText(interpretationTexts[interpretation]);
                } else {
                    interpretationView.setText("");
                }

                if (interpretation != -1) {
                    color = getResources().getIntArray(R.array.color_interpretations)[interpretation];
                    valueColorImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }

                // Measurement broadcast
                Intent intent = new Intent("measurement");
                // Receivers of the local "measurement" action get the formatted value with its
                // unit and the display colour.
                intent.putExtra("value", formatted + units);
                intent.putExtra("color", color);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }
    }

    private void recordMeasurement(float value, int interpretation, int type) {

        // Clearing firstReading stops further automatic single-mode recording until a -1 reading
        // or a successful calibration sets it again.
        firstReading = false;

        // Band 0 also starts a 1-second vibration; the branch for bands below 2 then issues its
        // own 200 ms vibrate call.
        if (interpretation == 0 && vibrator != null) {
            vibrator.vibrate(1000);
        }

        // Bands below 2 (including -1 when interpretation is off) play sound1 with 200 ms of
        // vibration, bands 2 and 3 play sound2 with 500 ms, and bands 4 and 5 play sound3 with 2
        // s.
        if (interpretation < 2) {

            AppUtils.playSound(getContext(), R.raw.sound1);
            // Alert (low coating)
            if (vibrator != null) {
                vibrator.vibrate(200);
            }

        } else if (interpretation < 4) {

            AppUtils.playSound(getContext(), R.raw.sound2);
            if (vibrator != null) {
                vibrator.vibrate(500);
            }

        } else {

            AppUtils.playSound(getContext(), R.raw.sound3);

            if (vibrator != null) {
                vibrator.vibrate(2000);
            }
        }

        // Add value to measurements list
        int v = (int) value;
        // The value is truncated to an int for the session list, the statistics and the database
        // row.
        measurements.add(v);

        // Create measurement
        Measurement2 m = new Measurement2();
        // timestamp is epoch milliseconds; date is the same instant formatted as yyyy-MM-dd
        // HH:mm:ss.
        m.timestamp = System.currentTimeMillis();
        m.date = timestampFormat.format(m.timestamp);
        m.materialType = type;
        // Only type 0 is named Fe; any other type is stored as Al.
        m.typeName = (type == 0) ? "Fe" : "Al";
        m.value = v;
        m.valueInterpretation = interpretation;

        // Current report in progress
        if (MainActivity.currentReport != null) {
            m.reportId = MainActivity.currentReport.id;
        } else {
            m.reportId = 1; // W przypdku braku raportow, domyslnie zapis do tymczasowego
        }

        // Save current measurement to database
        DatabaseHelper db = new DatabaseHelper(getContext());
        // A new DatabaseHelper is opened and closed for every saved value.
        db.saveMeasurement(m);
        db.close();

        // Ustawia statystyki pomiarów

        // min
        int min = Integer.MAX_VALUE;
        // Statistics are recomputed over the whole session list each time. The list was just
        // appended to, so its size is at least 1 and the average never divides by zero.
        for (int c = 0; c < measurements.size(); c++) {

            int measured = measurements.get(c);
            if (measured < min) {
                min = measured;
            }
        }

        // max
        int max = Integer.MIN_VALUE + 1;
        for (int c = 0; c < measurements.size(); c++) {

            int measured = measurements.get(c);
            if (measured > max) {
                max = measured;
            }
        }

        // average
        int avg = 0;
        for (int c = 0; c < measurements.size(); c++) {

            avg += measurements.get(c);
        }
        // Integer division truncates: 120 and 135 give 255 / 2 = 127.
        avg /= measurements.size();

        // Unit 0 shows whole micrometres; other units show mils with two decimals via
        // AppUtils.mmToInches.
        if (settings.measurementUnit == 0) {

            lastValueView.setText(String.format(Locale.getDefault(), "%d\u03bcm", v));
            minValueView.setText(String.format(Locale.getDefault(), "%d\u03bcm", min));
            maxValueView.setText(String.format(Locale.getDefault(), "%d\u03bcm", max));
            avgValueView.setText(String.format(Locale.getDefault(), "%d\u03bcm", avg));

        } else {

            lastValueView.setText(String.format(Locale.getDefault(), "%.2fmils", AppUtils.mmToInches(v)));
            minValueView.setText(String.format(Locale.getDefault(), "%.2fmils", AppUtils.mmToInches(min)));
            maxValueView.setText(String.format(Locale.getDefault(), "%.2fmils", AppUtils.mmToInches(max)));
            avgValueView.setText(String.format(Locale.getDefault(), "%.2fmils", AppUtils.mmToInches(avg)));
        }
        countView.setText(String.format(Locale.getDefault(), "%d", measurements.size()));

        // After a recording, the stability run starts over from this moment.
        recentValues.clear();
        stableSince = System.currentTimeMillis();
    }

    private void sendCommand() {

        if (commandCharacteristic != null) {
            // The command is "!" followed by the mode digit and CRLF, for example "!2\r\n" for
            // mode 2. Nothing is sent until onServicesDiscovered has found the command
            // characteristic.
            commandCharacteristic.setValue("!" + deviceMode + "\r\n");
            bleService.writeCharacteristic(commandCharacteristic);
        }
    }

    private void setDeviceMode(int mode) {
        // deviceMode changes even when no command can be sent, so classifyFrame treats the mode as
        // switched either way.
        deviceMode = mode;
        sendCommand();
    }

    private void onServicesDiscovered(List<BluetoothGattService> serviceList) {

        if (serviceList != null) {

            for (BluetoothGattService gattService : serviceList) {

                // Only the service with this fixed UUID is searched. Its characteristics are
                // matched against GattUuids.writeUuid for commands and GattUuids.dataUuid for
                // notifications.
                if (gattService.getUuid().toString().compareTo("6e400001-b5a3-f393-e0a9-e50e24dcca9e") == 0) {

                    List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();

                    // Command characteristic for device's mode
                    for (BluetoothGattCharacteristic characteristic : characteristics) {

                        if (characteristic.getUuid().toString().compareTo(GattUuids.writeUuid) == 0) {
                            commandCharacteristic = characteristic;
                            // Discovery resets the probe to mode 3, so the first classified frame
                            // after each connection triggers a switch to mode 1 or 2.
                            setDeviceMode(3);
                        }
                    }

                    // Data readout characteristic
                    for (BluetoothGattCharacteristic characteristic : characteristics) {

                        if (characteristic.getUuid().toString().compareTo(GattUuids.dataUuid) == 0) {

                            bleService.setCharacteristicNotification(characteristic, true);
                        }
                    }
                }
            }
        }
    }

    private static IntentFilter buildGattIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        // dataReceiver compares against these same four strings, so the two places must stay
        // identical.
        intentFilter.addAction("pl.smartptg.ACTION_GATT_CONNECTED");
        intentFilter.addAction("pl.smartptg.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("pl.smartptg.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("pl.smartptg.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    // Register receiver to handle bluetooth adapter state
    private boolean stateReceiverRegistered = false;

    public void registerAdapterReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(adapterStateReceiver, filter);
        // The flag turns unregisterAdapterReceiver into a no-op when nothing is registered and
        // prevents a second unregister.
        stateReceiverRegistered = true;
    }

    public void unregisterAdapterReceiver() {

        if (stateReceiverRegistered) {
            stateReceiverRegistered = false;
            getActivity().unregisterReceiver(adapterStateReceiver);
        }
    }

    // Receiver to handle bluetooth state change
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:

                        // If Bluetooth is switched off, it is switched straight back on, and the
                        // STATE_ON branch below restarts the search.
                        AppUtils.setBluetoothEnabled(getContext(), true);

                        Log.e("BT", "BluetoothAdapter.STATE_OFF");
                    break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e("BT", "BluetoothAdapter.STATE_TURNING_OFF");
                        break;

                    case BluetoothAdapter.STATE_ON:
                        setSearching(true);

                        Log.e("BT", "BluetoothAdapter.STATE_ON");
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e("BT", "BluetoothAdapter.STATE_TURNING_ON");
                        break;
                }
            }
        }
    };

    /**
     * Ignored while starting in demo mode, without location permission or when no activity of the
     * app is started (startedCount is 0). Stopping still works in demo mode.
     */
    public void setSearching(boolean state) {

        // Demo, no permission or no started activity
        if ((MainActivity.demoMode && state)
                || (getActivity() != null && !AppUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION))
                || MainActivity.startedCount == 0) {
            return;
        }

        // Already connected
        if (bleService != null && bleService.getConnectionState() == BluetoothLeService.STATE_CONNECTED) {
            // With a live connection the call does nothing, whether it was asked to start or to
            // stop.
            return;

            // Start searching
        } else if (bluetoothAdapter != null) {

            // A disabled adapter is only switched on here; the search itself starts from
            // adapterStateReceiver's STATE_ON branch.
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            } else {

                // Both starting and stopping clear timeoutHandler, cancelling any pending scan,
                // connect, calibration, reference or demo task.
                timeoutHandler.removeCallbacksAndMessages(null);

                if (state) {

                    // connectStartTime and scanStartTime feed the elapsed-time log lines in
                    // dataReceiver and onDeviceFound.
                    connectStartTime = System.currentTimeMillis();

                    setConnectionState(R.string.searching, true);

                    AppLogger.write("Searching device");

                    // Start scan
                    scanStartTime = System.currentTimeMillis();

                    // Start scanning for device
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
                    } else {
                        bluetoothAdapter.startLeScan(leScanCallback);
                    }

                    // Timeout for scanning
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Runs once Config.BLE_SEARCHING_TIMEOUT has passed without a match,
                            // since a match calls setSearching(false), which clears this task. The
                            // scan stops, and the dialog lets the user search again.
                            setSearching(false);

                            AppLogger.write("Device not founded");
                            setConnectionState(R.string.device_not_found, false);

                            showSearchTimeoutDialog(R.string.alert_ble_searching_timeout);
                        }
                    }, Config.BLE_SEARCHING_TIMEOUT);

                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    } else {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }
            }
        }
    }

    // LE scan callback for API below 23
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Results are dropped once the fragment has no activity; otherwise onDeviceFound runs
            // on the UI thread.
            if (getActivity() != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDeviceFound(device);
                    }
                });
            }
        }
    };

    private void onDeviceFound(BluetoothDevice device) {

        Log.e(MeasurementFragment.class.getName(), device.getAddress() + " " + device.getName());

        // Log how long it took to find an "BELVAFEN" device
        if (device.getName() != null) {

            if (device.getName().contains("BELVAFEN")) {

                float d = (System.currentTimeMillis() - scanStartTime) / 1000.0f;
                AppLogger.write("Device founded after " + d + "ms");
            }
        }

        // Only a service in STATE_DISCONNECTED accepts a new device; results arriving in any other
        // state are ignored.
        if (bleService != null && bleService.getConnectionState() == BluetoothLeService.STATE_DISCONNECTED) {

            if (device.getName() != null) {

                // The name must contain one of two fixed fragments, and when a default device is
                // stored, the address must equal it. With no default device, the first matching
                // device wins.
                if ((device.getName().contains("BELVAFEN") || device.getName().contains("SmartPTG"))
                        && (!settings.hasDefaultDevice() || TextUtils.equals(settings.defaultDevice, device.getAddress()))) {

                    // Stop scannning
                    setSearching(false);

                    // Connect
                    connectDevice(device);
                }
            }
        }
    }

    private void connectDevice(BluetoothDevice device) {

        // setSearching(false) also clears timeoutHandler, so the scan timeout cannot fire during
        // the connect attempt.
        setSearching(false);

        // Zeroing the stamp forces a battery refresh on the first frame of the new connection.
        lastBatteryUpdate = 0;

        // Connect to device
        setConnectionState(R.string.connecting, true);

        // Connect to address
        bleService.connect(device.getAddress());

        // Disconnect if not connected
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // If no GATT_CONNECTED broadcast has cleared timeoutHandler within 20 s, the
                // attempt is dropped and scanning restarts.
                bleService.disconnect();
                setSearching(true);
            }
        }, 20000);
    }

    // Demo mode
    public void startDemo() {

        // Scanning is stopped first, and any clearing of timeoutHandler done there happens before
        // the simulated tasks are posted.
        demoText.setVisibility(View.VISIBLE);

        // Stop any scanning
        setSearching(false);

        // Start simulating connection
        simulateConnection();
    }

    /**
     * Replays the connection sequence on timeoutHandler: searching at 1 s, connected with sound at
     * 2 s, and the first simulated frame at 2.5 s. Anything that clears timeoutHandler, such as
     * setSearching, stops both the sequence and the frame loop.
     */
    private void simulateConnection() {

        // Simulate connection
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                setConnectionState(R.string.searching, true);
            }
        }, 1000);

        // Simulate connection
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                AppUtils.playSound(getContext(), R.raw.titan);
                setConnectionState(R.string.connected, false);
            }
        }, 2000);

        // Simulate received frames
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                simulateFrame();
            }
        }, 2500);
    }

    private void simulateFrame() {

        // Simulate reading with random intervals
        final Random rand = new Random();
        // Frames follow each other after 1000 to 1999 ms, and each run schedules the next, so the
        // loop continues until timeoutHandler is cleared.
        final int time = rand.nextInt(1000) + 1000;

        Log.e("Time", " " + time);

        // Simulate connection
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The demo loads the tables for id 1 on its first frame; loadCharacteristics falls
                // back to the sn-0 file if no file for 1 exists.
                if (feTable == null) {

                    // Load characteristics
                    loadCharacteristics(1);

                    // Load calibration data
                    loadCalibration(1);
                }

                currentFrame = new FrameDecoder.Reading();

                currentFrame.value = 2.4f;
                currentFrame.rawValue = 9999;
                currentFrame.level = 5;
                currentFrame.percent = 80;

                // 40 of 50 draws (80 %) produce an Fe frame with unit 1 and a reading up to 1399
                // above the first Fe reading. The rest are Al frames with unit 2 and a reading up
                // to 1399 below the first Al reading.
                if(rand.nextInt(50) < 40) {

                    currentFrame.unit = 1;

                    // Random value
                    currentFrame.sensorId = (long)(feTable[0][3]) + rand.nextInt(1400);

                }else{

                    currentFrame.unit = 2;

                    // Random value
                    currentFrame.sensorId = (long)(alTable[0][3]) - rand.nextInt(1400);
                }

                // Demo frames take the same handleFrame path as real ones. With unit 1 or 2 they
                // never meet the unit-above-2 recording condition.
                handleFrame(currentFrame);

                // Trigger next
                simulateFrame();
            }
        }, time);
    }
}
