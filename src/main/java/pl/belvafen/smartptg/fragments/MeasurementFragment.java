/*
 * Finds a Bluetooth LE probe, connects to it, turns the frequencies it reports into thickness
 * values, and shows, rates and stores them. The two broadcast receivers and timeouts posted on
 * handler drive scanning, connecting and reconnecting. Frames arrive as ACTION_DATA_AVAILABLE
 * broadcasts and go to displayData. displayData sends each frame to calibration, to
 * reference-point capture, or to the normal path of getMaterialType, calculate, getInterpretation
 * and saveValue. The frequency-to-thickness tables and the calibration offsets load on the first
 * frame for that device serial, and all of these paths share them as fields. Many steps call
 * handler.removeCallbacksAndMessages(null), so any of them can cancel every delayed task on
 * handler; the auto-disconnect timer lives on its own handler.
 */
package pl.belvafen.smartptg.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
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
import pl.belvafen.smartptg.ble.GattAttributes;
import pl.belvafen.smartptg.dialogs.ChoiceDialog;
import pl.belvafen.smartptg.dialogs.DialogListener;
import pl.belvafen.smartptg.dialogs.InputDialog;
import pl.belvafen.smartptg.dialogs.MessageDialog;
import pl.belvafen.smartptg.model.DataDBHelper;
import pl.belvafen.smartptg.model.Measurement;
import pl.belvafen.smartptg.model.Settings;
import pl.belvafen.smartptg.util.AesCipher;
import pl.belvafen.smartptg.util.AppUtils;

/**
 * A new instance has no service or adapter until setBLEService is called, and its host activity
 * must implement ConnectionCallback.
 */
public class MeasurementFragment extends Fragment {

    /**
     * Holds the last frame received or made by the demo; it is static, so it outlives the view.
     * saveCalibration and the SN text read the serial from it, and showSAPLDialog renders it
     * again.
     */
    public static FrameDecoder.Reading bleFrame;

    private TextView textViewValue, textViewInterpretation, textViewMode,textViewType;
    private TextView textViewLastMeasurement, textViewMinMeasurement, textViewMaxMeasurement, textViewAvgMeasurement, textViewCountMeasurement;
    private TextView textViewBattery;
    private ImageView imageViewStatus, imageViewBattery, imageViewValueColor;
    private String[] interpretations;
    /**
     * searching mirrors the flag of the last updateConnectionState call and decides the status
     * animation; isBasicMode comes from the optional third header value of the table and only adds
     * " - Basic" to the type label.
     */
    private boolean searching, isBasicMode = false;
    /**
     * handler carries the scan, connect, calibration and reference timeouts and the demo steps,
     * and many places clear it wholesale; handlerDisconect holds only the 3 s auto-disconnect, so
     * those clears never cancel that timer.
     */
    private Handler handler = new Handler(),handlerDisconect = new Handler();
    private ProgressDialog progressDialog;

    /**
     * Holds every value saved in this session and feeds min, max, average and count on screen.
     */
    private ArrayList<Integer> measurements = new ArrayList<>();
    /**
     * Collects consecutive readings that stayed within the stability interval of the one before;
     * any jump or save empties it.
     */
    private ArrayList<Integer> lastMeasurements = new ArrayList<>();

    private BluetoothLeService bluetoothLeService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristicWrite;
    private BluetoothAdapter bluetoothAdapter;
    private ScanCallback scanCallback;

    /**
     * Previous reading as an int, used as the base of the stability check in displayData;
     * clearMeasurements resets it to 0.
     */
    private int lastMeasurement = 0;
    /**
     * Time the current stable run began or the last save happened; auto-save waits until more than
     * 500 ms have passed since then.
     */
    private long lastTimestampMeasurement = 0;

    private long startConnectionTime;
    private long startSearchingTimestamp;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    //calibration
    private boolean calibration = false;
    /**
     * 1 and 2 pick the material step that calibrate works on; -1 means no step is active, and
     * displayData then drops frames.
     */
    private int calibrationStep = 1;
    /**
     * prevFrequency and frequencyCount are shared by calibration and reference capture; each start
     * resets both, so a stale run cannot finish a new one early.
     */
    private long prevFrequency;
    private int frequencyCount;
    /**
     * Offsets added to the raw frequency before the table lookup, one per material; they are
     * loaded and saved per device serial and are 0 when nothing is stored.
     */
    private long calibratedFrequencyDifferenceFe = 0, calibratedFrequencyDifferenceAl = 0;

    //settings reference point
    private boolean referencePoint;
    /**
     * Thickness that the accurate interpretation limits scale from; manual input or setReference
     * replaces it, and it is 100 until then.
     */
    private float referencePointValue = 100;


    /**
     * Segment tables with rows [x0, f0, x1, f1], built by loadRanges; null until the first frame
     * loads them, and not reloaded while set.
     */
    private float[][] rangesFe, rangesAl;
    /**
     * Read from the table header; getMaterialType compares the frame frequency with one of them to
     * choose Fe or Al.
     */
    private long idleFrequencyFe, idleFrequencyAl;

    /**
     * Reread by loadSettings; the dialogs change it and save it before reloading.
     */
    private Settings settings;
    private Vibrator vibrator;

    /**
     * Host activity, cast in onAttach and dropped in onDetach; every use checks it for null first.
     */
    public ConnectionCallback callback;
    private boolean isSmartwatch = false;

    private static boolean torchOn = false;
    private Camera camera;

    /**
     * Disconnects 3 s after being scheduled. A connect and every data frame schedule it again, so
     * the link lasts only while frames keep coming; the disconnect broadcast that follows restarts
     * the scan.
     */
    private void scheduleAutoDisconnect() {

        handlerDisconect.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bluetoothLeService != null)
                    bluetoothLeService.disconnect();
            }
        }, 3000);

    }

    /**
     * Handles the four actions from makeGattUpdateIntentFilter; registered in onCreateView and
     * unregistered in onDestroyView.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

                if(callback != null){
                    // The address comes from the static field of BluetoothLeService, not from the
                    // intent.
                    callback.onDeviceConnected(BluetoothLeService.deviceAddress);
                }

                AppUtils.playSound(getContext(), R.raw.titan);

                updateConnectionState(R.string.connected, false);
                // Clears the 20 s connect timeout from connectToDevice and any search timeout, so
                // neither tears down the new connection.
                handler.removeCallbacksAndMessages(null);

                scheduleAutoDisconnect();


            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

                bluetoothLeService.disconnect();
                AppUtils.playSound(getContext(), R.raw.titan);
                updateConnectionState(R.string.disconnected, false);
                // Restarting the scan lets checkDevice reconnect the next time a matching device
                // is seen.
                scanLeDevice(true);


            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                // Looks for the write and notify characteristics among the discovered services.
                displayGattServices(bluetoothLeService.getSupportedServices());

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                // Clearing on every frame cancels pending tasks, but not the 5 s calibration and
                // reference error callbacks while those run.
                if (!calibration && !referencePoint)
                    handler.removeCallbacksAndMessages(null);

              // Each frame pushes the auto-disconnect back by another 3 s.
              handlerDisconect.removeCallbacksAndMessages(null);
              scheduleAutoDisconnect();


                // Any exception from reading the extra or from displayData is swallowed, so one
                // bad frame leaves the receiver working and the next one is handled normally.
                try {
                    bleFrame = intent.getParcelableExtra("frame");

                    displayData(bleFrame);

                } catch (Exception ex) {
                }


            }

        }
    };

    /**
     * True until saveValue runs, and set back to true only when a reading maps to -1, so auto mode
     * saves at most once per contact.
     */
    private boolean idle = true;
    /**
     * Time of the last battery refresh; 0 forces a refresh on the next frame, which
     * connectToDevice relies on.
     */
    private long timestampBattery = 0;

    /**
     * Last mode value passed to writeMode; it stays 3 until frames ask for 1 or 2.
     */
    private int deviceMode = 3;

    /**
     * Guards unregisterBluetoothReciver, so a second call does nothing.
     */
    private boolean isBTReciverRegister = false;
    private final BroadcastReceiver bluetoothRevicer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When Bluetooth goes off, AppUtils turns it straight back on. The STATE_ON that
            // follows restarts the scan, which scanLeDevice could not start while the adapter was
            // off.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:

                        AppUtils.setBluetoothEnabled(getContext(), true);

                        Log.e("BT", "BluetoothAdapter.STATE_OFF");

                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e("BT", "BluetoothAdapter.STATE_TURNING_OFF");
                        break;

                    case BluetoothAdapter.STATE_ON:

                        scanLeDevice(true);
                        Log.e("BT", "BluetoothAdapter.STATE_ON");


                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:

                        Log.e("BT", "BluetoothAdapter.STATE_TURNING_ON");
                        break;

                }
            }
        }
    };


    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

            // Hands each scan result to checkDevice on the UI thread; once the fragment is
            // detached the results are dropped.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkDevice(device);
                    }
                });
            }

        }
    };


    /**
     * The four action strings must stay equal to the ones compared in gattUpdateReceiver, or the
     * matching branch never runs.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }


    public MeasurementFragment() {

    }

    public static MeasurementFragment newInstance() {
        return new MeasurementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // On a smartwatch, loadSettings forces single measurement mode, the value text grows, and
        // saveValue skips storage and statistics.
        isSmartwatch = AppUtils.isSmartwatch(getContext());

        View view = inflater.inflate(R.layout.fragment_measurement, container, false);

        ImageButton imageButtonCalibration = view.findViewById(R.id.imageButtonCalibration);
        imageButtonCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalibration();
            }
        });

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        interpretations = getResources().getStringArray(R.array.interpretations);

        //progress
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);

        //TextView
        textViewMode = view.findViewById(R.id.textViewMode);
        textViewType = view.findViewById(R.id.textViewType);

        textViewValue = view.findViewById(R.id.textViewValue);
        if(AppUtils.isSmartwatch(getContext())){
            textViewValue.setTextSize(48);
        }
        textViewInterpretation = view.findViewById(R.id.textViewInterpretation);

        textViewLastMeasurement = view.findViewById(R.id.textViewLastMeasurement);
        textViewMinMeasurement = view.findViewById(R.id.textViewMinMeasurement);
        textViewMaxMeasurement = view.findViewById(R.id.textViewMaxMeasurement);
        textViewAvgMeasurement = view.findViewById(R.id.textViewAvgMeasurement);
        textViewCountMeasurement = view.findViewById(R.id.textViewCountMeasurement);
        textViewBattery = view.findViewById(R.id.textViewBattery);

        imageViewStatus = view.findViewById(R.id.imageViewStatus);
        imageViewBattery = view.findViewById(R.id.imageViewBattery);
        imageViewValueColor = view.findViewById(R.id.imageViewValueColor);
        imageViewValueColor.setAdjustViewBounds(true);
        // Starts the swatch at the first interpretation color, the same color shown when there is
        // no reading.
        imageViewValueColor.setColorFilter(getResources().getColor(R.color.interpretation_color1), android.graphics.PorterDuff.Mode.MULTIPLY);


        //bluetooth
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            scanCallback = new ScanCallback() {

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    checkDevice(result.getDevice());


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

        // Bluetooth is enabled and both receivers are registered before checkPermissions may start
        // a scan, so the adapter state and GATT broadcasts that follow are received.
        AppUtils.setBluetoothEnabled(getContext(), true);
        registerBluetoothReciver();
        getActivity().registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());

        // Settings must be loaded before any frame reaches displayData, which reads saplMode,
        // measurementMode and measurementUnit.
        loadSettings();

        checkPermissions();


        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(camera != null){
            camera.release();
            camera = null;
        }

        // Clears pending timeouts and demo steps, so none of them touches views after the views
        // are gone.
        handler.removeCallbacksAndMessages(null);
        handlerDisconect.removeCallbacksAndMessages(null);

        unregisterBluetoothReciver();
        getActivity().unregisterReceiver(gattUpdateReceiver);

        // Disconnects and closes the service link and drops both references; setBLEService must
        // run again before scanLeDevice can do anything.
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnect();
            bluetoothLeService.close();
            bluetoothLeService = null;
        }

        bluetoothAdapter = null;


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement ConnectionCallback.
        callback = (ConnectionCallback) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads settings each time the fragment is shown again, so changes made while it was
        // hidden reach the mode text and the interpretation.
        if (!hidden) {
            loadSettings();

        }
    }

    /**
     * Scanning cannot start before this call, because scanLeDevice returns while bluetoothAdapter
     * is null; passing null clears the service but keeps the old adapter.
     */
    public void setBLEService(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
        if (bluetoothLeService != null) {

            bluetoothAdapter = bluetoothLeService.adapter;
            scanLeDevice(true);
        }
    }

    public void connect() {
        scanLeDevice(true);
    }

    /**
     * Also clears every pending timeout on handler, so no earlier search or connect timeout fires
     * after this.
     */
    public void disconnect() {

        if (bluetoothLeService != null) {

            bluetoothLeService.disconnect();
        }


        scanLeDevice(false);
        handler.removeCallbacksAndMessages(null);
    }


    private void loadSettings() {
        // Settings are reread from storage each time, so changes from the dialogs take effect only
        // once saved and reloaded here.
        settings = Settings.load(getContext());
        //Load measurement mode

        int mode = settings.measurementMode;
        if (isSmartwatch)
            settings.measurementMode = 1;

        MainActivity activity = (MainActivity) getActivity();


        String title = "";
        // A saplMode that matches no case leaves the title empty.
        switch (settings.saplMode) {
            case Config.GENERAL_INTERPRETATION:
                title = getString(R.string.settings_saple_mode1);
                break;

            case Config.ACCURATE_INTERPRETATION:
                title = getString(R.string.settings_saple_mode2);
                break;

            case Config.DISABLED_INTERPRETATION:
                title = getString(R.string.settings_saple_mode3);
                break;

        }

        textViewMode.setText(getString(R.string.sapl) + ": " + title.toLowerCase() + "\n"+
                 getString(R.string.settings_measurement_place) + ": " + (settings.measurementPlace == 0 ? getString(R.string.settings_measurement_place_outside) : getString(R.string.settings_measurement_place_inside2)).toLowerCase() + "\n"+
                getString(R.string.settings_measurement_type) + ": " + (mode == 0 ? getString(R.string.settings_measurement_type_auto).toLowerCase() : getString(R.string.settings_measurement_type_single).toLowerCase()));

    }

    /**
     * Choosing a mode saves it and renders the last frame again with the new limits. Unless the
     * third option was picked, it then asks for the place, and in accurate mode the place dialog
     * asks for a reference point.
     */
    private void showSAPLDialog() {
        ChoiceDialog dialog = new ChoiceDialog(new DialogListener() {
            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onSelectedItem(int position) {
                settings.saplMode = position;
                settings.save(getActivity());
                loadSettings();
                displayData(bleFrame);
                if (position != 2) {
                    showPlaceDoialog();
                }
            }
        }, getString(R.string.settings_sapl), "OK", new String[]{getString(R.string.settings_saple_mode1), getString(R.string.settings_saple_mode2), getString(R.string.settings_saple_mode3)});

        dialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    /**
     * Position 0 or 1 is stored as measurementMode; displayData auto-saves stable readings only
     * when it is 1.
     */
    private void showModeDialog() {


        ChoiceDialog dialog = new ChoiceDialog(new DialogListener() {
            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onSelectedItem(int position) {
                settings.measurementMode = position;
                settings.save(getActivity());
                loadSettings();
            }
        }, getString(R.string.settings_measurement_type), "OK", new String[]{getString(R.string.settings_measurement_type_auto), getString(R.string.settings_measurement_type_single)});

        dialog.show(getActivity().getFragmentManager(), "Dialog");

    }

    /**
     * After the place is stored, accurate mode goes on to choose how the reference point is set.
     */
    public void showPlaceDoialog() {
        ChoiceDialog dialog = new ChoiceDialog(new DialogListener() {
            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onSelectedItem(int position) {
                settings.measurementPlace = position;
                settings.save(getActivity());
                loadSettings();

                if (settings.saplMode == Config.ACCURATE_INTERPRETATION) {
                    showPointCalibrationDialog();
                }

            }
        }, getString(R.string.settings_measurement_place), "OK", new String[]{getString(R.string.settings_measurement_place_outside), getString(R.string.settings_measurement_place_inside)});

        dialog.show(getActivity().getFragmentManager(), "Dialog");



    }

    /**
     * Option 0 lets the user type the reference thickness; option 1 measures it from the probe
     * through startSettingsReferencePoint.
     */
    private void showPointCalibrationDialog() {
        ChoiceDialog dialog = new ChoiceDialog(new DialogListener() {
            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onSelectedItem(int position) {
                if (position == 0) {
                    showInputReferencePoint();
                } else {
                    startSettingsReferencePoint();
                }
            }
        }, getString(R.string.set_references_point), "OK", new String[]{getString(R.string.manual_references_point), getString(R.string.automatycznie_references_point)});

        dialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    /**
     * The typed value replaces referencePointValue for this session; this method does not write it
     * to Settings.
     */
    private void showInputReferencePoint() {
        InputDialog inputDialog = new InputDialog(new InputDialog.InputDialogListener() {
            @Override
            public void onInputDialogSet(float value) {
                referencePointValue = value;
            }
        }, getString(R.string.insert_reference_point), getString(R.string.cancel), "OK");

        inputDialog.show(getActivity().getFragmentManager(), "Dialog");
    }


    /**
     * Uses the last frame and the stored offsets and records the value only when it is positive,
     * so 0 and -1 are never stored. If getMaterialType has to send a mode change, it returns -1
     * and nothing is saved.
     */
    private void saveMeasurement() {
        if (bleFrame != null) {
            int materialType = getMaterialType(bleFrame);
            float value = calculate(materialType, bleFrame.sensorId, calibratedFrequencyDifferenceFe, calibratedFrequencyDifferenceAl, rangesFe, rangesAl, 0);
            if (value > 0) {
                int interpretation = getInterpretation(value);
                saveValue(value, interpretation, materialType);
            }
        }
    }

    //CALIBRATION
    public void startCalibration() {

        // Calibration needs a live connection because calibrate works on incoming frames.
        if (bluetoothLeService != null && bluetoothLeService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            MessageDialog messageDialog = new MessageDialog(new DialogListener() {
                @Override
                public void onPositiveClick() {
                    // Step 1 measures Fe. While calibration is true the data receiver stops
                    // clearing handler, so the 5 s error timer stays armed until calibrate
                    // finishes the step.
                    calibration = true;
                    calibrationStep = 1;
                    prevFrequency = 0;
                    frequencyCount = 0;

                    progressDialog.setMessage(getString(R.string.calibration_in_progress));
                    progressDialog.show();
                    showCalibrationError();
                }

                @Override
                public void onNegativeClick() {

                }

                @Override
                public void onNeutralClick() {

                }

                @Override
                public void onSelectedItem(int position) {

                }
            }, getString(R.string.calibration_step_1), getString(R.string.alert_calibration), getString(R.string.cancel), getString(R.string.calibrate));
            messageDialog.show(getActivity().getFragmentManager(), "Dialog");


        } else {
            Toast.makeText(getActivity(), getString(R.string.alert_calibration_connect_to_device), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Clearing handler cancels the step 1 error timer, and step -1 makes displayData drop frames
     * while the step 2 dialog is open; that dialog offers only the calibrate button.
     */
    public void startCalibrationStep2() {
        handler.removeCallbacksAndMessages(null);
        calibrationStep = -1;
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        MessageDialog messageDialog = new MessageDialog(new DialogListener() {
            @Override
            public void onPositiveClick() {
                calibration = true;
                calibrationStep = 2;
                prevFrequency = 0;
                frequencyCount = 0;
                progressDialog.setMessage(getString(R.string.calibration_in_progress));
                progressDialog.show();
                showCalibrationError();

            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onSelectedItem(int position) {

            }
        }, getString(R.string.calibration_step_2), getString(R.string.alert_calibration2), null, getString(R.string.calibrate));
        messageDialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    /**
     * Cancels the step 2 error timer, then stores both offsets under the current serial.
     */
    private void stopCalibration() {
        handler.removeCallbacksAndMessages(null);
        calibration = false;
        saveCalibration();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast.makeText(getContext(), getString(R.string.calibration_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Each key adds the serial from bleFrame.rawValue, the same key loadCalibration builds, so
     * serial 1234 uses "calibratedFrequencyDifferenceFe1234"; commit writes synchronously.
     */
    private void saveCalibration() {
        SharedPreferences prefs = getContext().getSharedPreferences(Settings.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("calibratedFrequencyDifferenceFe" + bleFrame.rawValue, calibratedFrequencyDifferenceFe);
        editor.putLong("calibratedFrequencyDifferenceAl" + bleFrame.rawValue, calibratedFrequencyDifferenceAl);
        editor.commit();
    }

    /**
     * Missing keys give 0, which means no offset for a device that was never calibrated.
     */
    private void loadCalibration(long serialNumber) {
        SharedPreferences prefs = getContext().getSharedPreferences(Settings.class.getName(), Context.MODE_PRIVATE);
        calibratedFrequencyDifferenceFe = prefs.getLong("calibratedFrequencyDifferenceFe" + serialNumber, 0);
        calibratedFrequencyDifferenceAl = prefs.getLong("calibratedFrequencyDifferenceAl" + serialNumber, 0);
    }

    private void showCalibrationError() {
        // If the step is not done within 5 s, resets the calibration state and shows an error.
        // Success cancels it through startCalibrationStep2 or stopCalibration.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                calibration = false;
                calibrationStep = -1;
                prevFrequency = 0;
                frequencyCount = 0;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                MessageDialog messageDialog = new MessageDialog(null, getString(R.string.alert_calibration_error), null, "OK");
                messageDialog.show(getActivity().getFragmentManager(), "Dialog");
            }
        }, 5000);
    }

    //REFERENCE POINT
    public void startSettingsReferencePoint() {
        // Also needs a connection; the prompt text depends on measurementPlace.
        if (bluetoothLeService != null && bluetoothLeService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            MessageDialog messageDialog = new MessageDialog(new DialogListener() {
                @Override
                public void onPositiveClick() {
                    // From here setReference runs on each frame until ten steady readings arrive
                    // or the 5 s error timer fires.
                    referencePoint = true;
                    prevFrequency = 0;
                    frequencyCount = 0;
                    progressDialog.setMessage(getString(R.string.reference_in_progress));
                    progressDialog.show();
                    showReferenceError();
                }

                @Override
                public void onNegativeClick() {

                }

                @Override
                public void onNeutralClick() {

                }

                @Override
                public void onSelectedItem(int position) {

                }
            }, getString(settings.measurementPlace == 0 ? R.string.alert_reference1 : R.string.alert_reference2), getString(R.string.cancel), getString(R.string.set));
            messageDialog.show(getActivity().getFragmentManager(), "Dialog");
        } else {
            Toast.makeText(getActivity(), getString(R.string.alert_reference_connect_to_device), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Cancels the reference error timer and closes the progress dialog; no message is shown on
     * success.
     */
    private void stopSettingsReferencePoint() {
        referencePoint = false;
        handler.removeCallbacksAndMessages(null);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showReferenceError() {
        // Same timeout as for calibration; it survives only because the data receiver leaves
        // handler alone while referencePoint is true.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                referencePoint = false;
                prevFrequency = 0;
                frequencyCount = 0;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                MessageDialog messageDialog = new MessageDialog(null, getString(R.string.alert_reference_error), null, "OK");
                messageDialog.show(getActivity().getFragmentManager(), "Dialog");
            }
        }, 5000);
    }


    /**
     * Resets only the session statistics and the screen; measurements already written to the
     * database stay.
     */
    private void clearMeasurements() {


        MessageDialog messageDialog = new MessageDialog(new DialogListener() {
            @Override
            public void onPositiveClick() {
                textViewType.setText("");
                textViewValue.setText("-");
                textViewLastMeasurement.setText("-");
                textViewMinMeasurement.setText("-");
                textViewMaxMeasurement.setText("-");
                textViewAvgMeasurement.setText("-");
                textViewCountMeasurement.setText("-");
                textViewInterpretation.setText("");
                lastMeasurements.clear();
                measurements.clear();
                lastMeasurement = 0;
                lastTimestampMeasurement = 0;
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onSelectedItem(int position) {

            }
        }, getString(R.string.alert_clear_data), getString(R.string.no), getString(R.string.yes));
        messageDialog.show(getActivity().getFragmentManager(), "DialogClear");
    }


    public void showDialogMessage(@StringRes int resource) {

        // Exceptions are swallowed, so a call while detached, where getString or getActivity
        // fails, shows nothing instead of crashing.
        try {
            MessageDialog messageDialog = new MessageDialog(null, getString(resource), null, getString(R.string.ok));
            messageDialog.show(getActivity().getFragmentManager(), "MessageDialog");
        } catch (Exception e) {

        }
    }

    private void showNoDeviceDialogMessage(@StringRes int resource) {

        try {
            MessageDialog messageDialog = new MessageDialog(new DialogListener() {
                @Override
                public void onPositiveClick() {
                    // The search button restarts scanning; cancel leaves the status at device not
                    // found.
                    scanLeDevice(true);
                }

                @Override
                public void onNegativeClick() {

                }

                @Override
                public void onNeutralClick() {

                }

                @Override
                public void onSelectedItem(int position) {

                }
            }, getString(resource), getString(R.string.cancel), getString(R.string.search));
            messageDialog.show(getActivity().getFragmentManager(), "MessageDialog");
        } catch (Exception e) {

        }
    }

    //BLUETOOTH
    public void checkPermissions() {
        // Without coarse location permission on API 23 and up, it asks for the permission and
        // starts no scan here; with permission, the scan starts only when location is on.
        if (!AppUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, Config.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            }
        } else {
            if (checkLocationIsOn()) {
                scanLeDevice(true);
            } else {
                showDialogMessage(R.string.alert_location_is_off);
            }
        }
    }

    private boolean checkLocationIsOn() {
        // Below API 23, the location state is not checked.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        return AppUtils.isLocationEnabled(getActivity());
    }

    private void updateConnectionState(final @StringRes int resourceId, boolean searching) {

        // Returns when detached, because getString and runOnUiThread need the activity.
        if(getActivity() == null)
            return;

        if (callback != null) {
            callback.onConnectionStatusChanged(getString(resourceId));
        }

        // The flag is kept in a field that the posted runnable reads, so with two calls back to
        // back the later flag decides the animation for both.
        this.searching = searching;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewInterpretation.setText(resourceId);
                if (MeasurementFragment.this.searching) {

                    imageViewStatus.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_pulse));

                } else {

                    imageViewStatus.clearAnimation();

                }

            }
        });
    }

    /**
     * Each device serial has its own table asset, and serial 0 is the fallback file. The file text
     * is "iv:ciphertext" and is decrypted with AesCipher; if decryption throws, the raw text is
     * parsed as it is. If no asset can be read, the ranges stay null and the next frame tries
     * again.
     */
    private void loadRanges(long serialNumber) {

        AssetManager am = getResources().getAssets();
        InputStream inputStream = null;
        String data = null;

        // Serial 1234 opens "characteristics/characteristic_sn-1234.dat".
        String file = "characteristics/characteristic_sn-" + serialNumber + ".dat";

        try {
            inputStream = am.open(file);

        } catch (Exception e) {
            try {
                file = "characteristics/characteristic_sn-" + 0 + ".dat";
                inputStream = am.open(file);
            } catch (IOException ex) {


            }


        }

        try {
            // available() sets the buffer size, and the whole asset is read in one call.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            data = new String(buffer);

        } catch (Exception ex) {
        }

        if (data != null) {

            try {
                AesCipher _crypt = new AesCipher();

                // The text before the first ":" is the IV and the part after it the cipher text.
                String iv = data.split(":")[0];

                data = _crypt.decrypt(data.split(":")[1], getString(R.string.guarana), iv);
            } catch (Exception ex) {

            }


            int[] sizeAl = new int[2];
            int[] sizeFe = new int[2];
            // Row 0 is the header and each later row one segment, so a header plus 8 rows gives 8
            // segments per material; split drops trailing empty strings, so a final newline adds
            // no row.
            String[] rows = data.split("\n");
            sizeFe[0] = rows.length - 1;
            sizeFe[1] = 4;
            rangesFe = new float[sizeFe[0]][sizeFe[1]];

            sizeAl[0] = rows.length - 1;
            sizeAl[1] = 4;
            rangesAl = new float[sizeAl[0]][sizeAl[1]];

            //idle frequencies and basic mode flag
            String[] param = rows[0].split(",");

            // The header is "idleFe,idleAl", with an optional third value that marks basic mode
            // when it is 1.
            idleFrequencyFe = Long.parseLong(param[0]);
            idleFrequencyAl = Long.parseLong(param[1]);

            if (param.length > 2) {
                isBasicMode = Long.parseLong(param[2]) == 1;
            }

            // Data rows are "xFe,fFe,xAl,fAl". The first one sets only the frequencies, and each
            // later segment starts at the end point of the row before. With rows "0,1000,0,5000"
            // and "50,1200,50,4800", rangesFe[1] is [0, 1000, 50, 1200] and rangesAl[1] is [0,
            // 5000, 50, 4800].
            for (int i = 0; i < rows.length - 1; i++) {
                String[] columns = rows[i + 1].split(",");

                if (i == 0) {

                    rangesFe[i][0] = 0;
                    rangesFe[i][1] = 0;
                    rangesFe[i][2] = 0;
                    rangesFe[i][3] = Float.parseFloat(columns[1]);

                    rangesAl[i][0] = 0;
                    rangesAl[i][1] = 0;
                    rangesAl[i][2] = 0;
                    rangesAl[i][3] = Float.parseFloat(columns[3]);

                } else {
                    rangesFe[i][0] = rangesFe[i - 1][2];
                    rangesFe[i][1] = rangesFe[i - 1][3];
                    rangesFe[i][2] = Float.parseFloat(columns[0]);
                    rangesFe[i][3] = Float.parseFloat(columns[1]);

                    rangesAl[i][0] = rangesAl[i - 1][2];
                    rangesAl[i][1] = rangesAl[i - 1][3];
                    rangesAl[i][2] = Float.parseFloat(columns[2]);
                    rangesAl[i][3] = Float.parseFloat(columns[3]);
                }

            }

        }
    }

    /**
     * Turns a frequency back into a thickness on one table segment. The segment is [x0, f0, x1,
     * f1], and the line through (x0, f0) and (x1, f1) is inverted. For example, [0, 1000, 50,
     * 1200] gives slope = 4 and intercept = 1000, so 1100 maps to 25. The result counts only if
     * the frequency lies inside the segment; otherwise -1 is returned.
     */
    private float calculateRange(float range[], final long frequency, int materialType) {

        double slope = (range[3] - range[1]) / (range[2] - range[0]);
        double intercept = range[1] - (range[0] * slope);
        double thickness = (frequency - intercept) / slope;


        // After the clamp a match can return 0, which calculate treats as no match and moves on.
        if (thickness < 0)
            thickness = 0;


        // Fe tables rise in frequency with thickness and Al tables fall, so the bounds swap. The
        // lower bound is inclusive and the upper exclusive, so a frequency on a shared end point
        // belongs to the later segment.
        if (materialType == Measurement.MATERIAL_FE) {

            if (frequency >= range[1] && frequency < range[3]) {
                return (float) thickness;
            }

        } else {

            if (frequency >= range[3] && frequency < range[1]) {
                return (float) thickness;
            }

        }


        return -1;
    }

    /**
     * Returns -1 when the material is -1 or the frequency lies past the end of the table. Returns
     * 0 below the start of the table or when no segment gives a positive value, and the thickness
     * otherwise. Offsets are added once here; the recursive call passes 0 because
     * frequencyWithCalibration already includes them.
     */
    private float calculate(int materialType, final long frequency, final long calibrationValueFe, final long calibrationValueAl, float[][] rangesFe, float[][] rangesAl, int i) {

        if (materialType == -1) {
            return -1;
        }

        //calibration
        long frequencyWithCalibration;

        // The calibration offset is added to the raw frequency before the table checks. For
        // example, a stored offset of +20 turns 1480 into 1500.
        if (materialType == Measurement.MATERIAL_FE) {
            frequencyWithCalibration = frequency + calibrationValueFe;
        } else {
            frequencyWithCalibration = frequency + calibrationValueAl;
        }

        // Fe: below the first f1 gives 0 and above the last gives -1, so with f1 values from 1000
        // to 2400, 950 gives 0 and 2500 gives -1. Al mirrors this with falling frequencies.
        if (materialType == Measurement.MATERIAL_FE) {

            if (frequencyWithCalibration < rangesFe[0][3]) {
                return 0;
            } else if (frequencyWithCalibration > rangesFe[rangesFe.length - 1][3]) {
                return -1;
            }

        } else {
            if (frequencyWithCalibration > rangesAl[0][3]) {
                return 0;
            } else if (frequencyWithCalibration < rangesAl[rangesAl.length - 1][3]) {
                return -1;
            }

        }

        float value = -1;
        float ranges[][] = materialType == Measurement.MATERIAL_FE ? rangesFe : rangesAl;

        // Past the last segment the result is 0.
        if (i >= ranges.length) {
            return 0;
        }

        // Tries segments from row i upward, and the first positive result wins. With rows
        // [0,0,0,1000] and [0,1000,50,1200], frequency 1100 gets -1 from row 0 and 25 from row 1.
        value = calculateRange(ranges[i], frequencyWithCalibration, materialType);
        if (value > 0) {
            return value;
        } else if (i < ranges.length)
            return calculate(materialType, frequencyWithCalibration, 0, 0, rangesFe, rangesAl, i + 1);


        return 0;
    }


    /**
     * Runs only while calibrating. First it makes sure the device is in the mode for the step, 1
     * for Fe or 2 for Al, and does not count the frame that causes the switch. Then it waits for
     * steady readings: each frame within 10 of the previous one adds one, and a bigger jump resets
     * to 0. Since prevFrequency starts at 0, the first frame normally resets, so about eleven
     * steady frames finish a step.
     */
    private void calibrate(long frequency) {


        if (calibrationStep == 1 && deviceMode != 1) {

            setDeviceMode(1);

        } else     if (calibrationStep == 2 && deviceMode != 2) {

            setDeviceMode(2);

        } else    {

            if (Math.abs(prevFrequency - frequency) < 10) {
                frequencyCount++;
            } else {
                frequencyCount = 0;
            }
            prevFrequency = frequency;

            if (frequencyCount == 10) {
                if (calibrationStep == 1) {


                    // The offset is the table value at rangesFe[5][1], which equals the end
                    // frequency of row 4, minus the steady reading. A table value of 2000 and a
                    // reading of 2035 give -35, which calculate then adds to every Fe frequency.
                    float value = rangesFe[5][1];
                    calibratedFrequencyDifferenceFe = (long) (value - frequency);
                    startCalibrationStep2();

                } else {

                    float value = rangesAl[5][1];
                    // Same rule for Al, using rangesAl[5][1]; finishing step 2 ends calibration
                    // and saves both offsets.
                    calibratedFrequencyDifferenceAl = (long) (value - frequency);

                    stopCalibration();
                }
            }

        }

        return;
    }

    /**
     * Uses the same settling rule as calibrate, applied to the corrected frequency. When it
     * completes, calculate gets the raw frequency and the offsets, which it adds itself, and its
     * result becomes referencePointValue. A frequency outside the table gives 0 or -1 there.
     */
    private void setReference(int materialType, long frequency, final long calibrationValueFe, final long calibrationValueAl) {
        //calibration
        long frequencyWithCalibration;

        if (materialType == Measurement.MATERIAL_FE) {
            frequencyWithCalibration = frequency + calibrationValueFe;
        } else {
            frequencyWithCalibration = frequency + calibrationValueAl;
        }

        if (Math.abs(prevFrequency - frequencyWithCalibration) < 10) {
            frequencyCount++;
        } else {
            frequencyCount = 0;
        }
        prevFrequency = frequencyWithCalibration;

        if (frequencyCount == 10) {
            referencePointValue = calculate(materialType, frequency, calibrationValueFe, calibrationValueAl, rangesFe, rangesAl, 0);
            stopSettingsReferencePoint();
        }
    }

    /**
     * With unit 1, a frequency above idleFrequencyFe means Al and any other means Fe. With other
     * units, a frequency below idleFrequencyAl means Fe and any other means Al. If the device is
     * not in the matching mode, 1 for Fe or 2 for Al, it sends that mode and returns -1, so the
     * frame shows no value. For example, unit 1 with a frequency above idleFrequencyFe and
     * deviceMode 1 writes mode 2 and returns -1.
     */
    private int getMaterialType(FrameDecoder.Reading bleFrame) {
        int materialType = Measurement.MATERIAL_FE;

        if (bleFrame.unit == 1) {

            if (bleFrame.sensorId > idleFrequencyFe) {
                materialType = Measurement.MATERIAL_AL;

                if (deviceMode != 2) {
                    setDeviceMode(2);
                    return -1;
                }

            } else {
                materialType = Measurement.MATERIAL_FE;

                if (deviceMode != 1) {
                    setDeviceMode(1);
                    return -1;
                }

            }

        } else {

            if (bleFrame.sensorId < idleFrequencyAl) {
                materialType = Measurement.MATERIAL_FE;
                if (deviceMode != 1) {
                    setDeviceMode(1);
                    return -1;
                }

            } else {
                materialType = Measurement.MATERIAL_AL;
                if (deviceMode != 2) {
                    setDeviceMode(2);
                    return -1;
                }

            }

        }

        return materialType;
    }

    //VALUES
    private int getInterpretation(float value) {

        // Returns an index from 0 to 5 into interpretations and color_interpretations, or -1 when
        // interpretation is disabled.
        int interpretation = -1;

        if (settings.saplMode == Config.GENERAL_INTERPRETATION) {
            //Normal meas
            if (settings.measurementPlace == 0) {


                // Outside, general mode: 60 gives 0, 120 gives 1, 700 gives 4 and 701 gives 5.
                if (value < 70) {
                    interpretation = 0;

                } else if (value <= 150) {
                    interpretation = 1;
                } else if (value <= 300) {
                    interpretation = 2;
                } else if (value <= 500) {
                    interpretation = 3;
                } else if (value <= 700) {
                    interpretation = 4;
                } else {
                    interpretation = 5;
                }

            } else {


                // Inside uses tighter limits: 60 gives 1 and 180 gives 3.
                if (value < 50) {

                    interpretation = 0;

                } else if (value <= 90) {

                    interpretation = 1;

                } else if (value <= 150) {

                    interpretation = 2;

                } else if (value <= 200) {

                    interpretation = 3;

                } else if (value <= 700) {

                    interpretation = 4;

                } else {

                    interpretation = 5;

                }


            }

        } else if (settings.saplMode == Config.ACCURATE_INTERPRETATION) {
            //Manual meas
            if (settings.measurementPlace == 0) {

                // Scales from referencePointValue; with 100, values below 80 give 0, up to 110
                // give 1, up to 180 give 2, up to 290 give 3, up to 700 give 4, and above that 5.
                // Both places use the same limits.
                if (value < 0.8 * referencePointValue) {
                    interpretation = 0;
                } else if (value <= 1.1f * referencePointValue) {
                    interpretation = 1;
                } else if (value <= referencePointValue + 80) {
                    interpretation = 2;
                } else if (value <= referencePointValue + 190) {
                    interpretation = 3;
                } else if (value <= referencePointValue + 600) {
                    interpretation = 4;
                } else {
                    interpretation = 5;
                }

            } else {

                if (value < 0.8 * referencePointValue) {
                    interpretation = 0;
                } else if (value <= 1.1f * referencePointValue) {
                    interpretation = 1;
                } else if (value <= referencePointValue + 80) {
                    interpretation = 2;
                } else if (value <= referencePointValue + 190) {
                    interpretation = 3;
                } else if (value <= referencePointValue + 600) {
                    interpretation = 4;
                } else {
                    interpretation = 5;
                }


            }

        }

        return interpretation;
    }

    /**
     * Runs for each received frame, for demo frames and after a SAPL change. Tables and offsets
     * load on the first frame, keyed by rawValue, and getMaterialType runs before the branch on
     * the mode.
     */
    private void displayData(FrameDecoder.Reading bleFrame) {


        if (bleFrame != null) {

            if (rangesFe == null) {
                loadRanges(bleFrame.rawValue);
                loadCalibration(bleFrame.rawValue);
            }

            int materialType = getMaterialType(bleFrame);

            //Battery
            if (System.currentTimeMillis() - timestampBattery > 30000) {
                // Refreshes at most every 30 s, and the drawable name comes from level, so level 3
                // uses "ic_battery_3_24dp".
                imageViewBattery.setImageResource(getResources().getIdentifier(String.format(Locale.getDefault(), "ic_battery_%d_24dp", bleFrame.level), "drawable", getContext().getPackageName()));
                textViewBattery.setText(String.format(Locale.getDefault(), "%d%%", bleFrame.percent));
                timestampBattery = System.currentTimeMillis();
            }

            // The sensorId field of the frame is used as the frequency everywhere below.
            long frequency = bleFrame.sensorId;

            if (calibration) {

                // Between calibration steps, frames are ignored.
                if (calibrationStep == -1) {
                    return;
                } else {

                    calibrate(frequency);
                }
            } else if (referencePoint) {

                setReference(materialType, frequency, calibratedFrequencyDifferenceFe, calibratedFrequencyDifferenceAl);

            } else {

                float value = calculate(materialType, frequency, calibratedFrequencyDifferenceFe, calibratedFrequencyDifferenceAl, rangesFe, rangesAl, 0);

                int color = getResources().getColor(R.color.interpretation_color1);

                //No data
                if (value == -1) {

                    // A -1 reading, from a pending mode switch or a frequency past the table, sets
                    // idle and so arms auto-save again.
                    idle = true;
                    textViewType.setText("");
                    textViewValue.setText("-");
                    textViewInterpretation.setText("");
                    imageViewValueColor.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);

                } else {

                    //TYPE
                    if (materialType == Measurement.MATERIAL_FE) {
                        textViewType.setText(getString(R.string.measurement_type_fe) + (isBasicMode ? " - Basic" : ""));
                    } else {
                        textViewType.setText(getString(R.string.measurement_type_al) + (isBasicMode ? " - Basic" : ""));
                    }


                    // Stability window: a value of 450 uses 10, so after 445 it joins
                    // lastMeasurements, while 460 clears the run and restarts its timer.
                    int interval = 5;

                    if (value > 1500) {
                        interval = 30;
                    } else if (value > 1000) {
                        interval = 20;
                    } else if (value > 400) {
                        interval = 10;
                    }

                    if (Math.abs(lastMeasurement - value) < interval) {
                        lastMeasurements.add((int) value);
                    } else {
                        lastMeasurements.clear();
                        lastTimestampMeasurement = System.currentTimeMillis();
                    }

                    lastMeasurement = (int) value;

                    int interpretation = getInterpretation(value);

                    // Auto-save needs all of these: idle, mode 1, a positive value, at least one
                    // steady repeat, and more than 500 ms since the run began.
                    boolean auto = idle && settings.measurementMode == 1 && value > 0 && lastMeasurements.size() > 0 && System.currentTimeMillis() - lastTimestampMeasurement > 500;

                    // With unit above 2, every positive reading is saved, whatever the mode.
                    boolean touchingMaterial = value > 0 && bleFrame.unit > 2;

                    if (auto || touchingMaterial) {
                        saveValue(value, interpretation, materialType);
                    }

                    String unitName = "μm";
                    // measurementUnit 0 shows whole μm; any other value shows AppUtils.mmToInches
                    // with two decimals as mils. The unit suffix is drawn at half size.
                    String strValue = settings.measurementUnit == 0 ? String.format("%d", (int) value) : String.format("%.2f", AppUtils.mmToInches(value));
                    if (settings.measurementUnit != 0) {
                        unitName = "mils";
                    }

                    SpannableString ss = new SpannableString(strValue + unitName);
                    ss.setSpan(new RelativeSizeSpan(0.5f), ss.length() - unitName.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textViewValue.setText(ss);

                    // With interpretation disabled or -1, only the serial is shown.
                    if(settings.saplMode == Config.DISABLED_INTERPRETATION || interpretation == -1) {
                        textViewInterpretation.setText( "\nSN: "+MeasurementFragment.bleFrame.rawValue);
                    }else
                        textViewInterpretation.setText(interpretations[interpretation]+"\nSN: "+MeasurementFragment.bleFrame.rawValue);


                    if (interpretation != -1) {
                        imageViewValueColor.setColorFilter(getResources().getIntArray(R.array.color_interpretations)[interpretation], android.graphics.PorterDuff.Mode.MULTIPLY);
                    }


                }


            }


        }
    }

    /**
     * Plays feedback first. Index 0 adds a 1 s vibration before the branch below, and -1 also
     * takes the first branch. On a smartwatch, only the feedback runs.
     */
    private void saveValue(float value, int interpretation, int materialType) {
        idle = false;
        if (interpretation == 0 && vibrator != null) {
            vibrator.vibrate(1000);
        }

        if (interpretation < 2) {
            AppUtils.playSound(getContext(), R.raw.sound1);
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

        if (!isSmartwatch) {
            int mesInt = (int) value;
            measurements.add(mesInt);

            //Save to DB

            Measurement measurement = new Measurement();
            measurement.timestamp = System.currentTimeMillis();
            measurement.date = dateFormat.format(measurement.timestamp);
            measurement.materialType = materialType;
            measurement.materialTypeName = materialType == Measurement.MATERIAL_FE ? "Fe" : "Al";
            measurement.value = mesInt;
            measurement.valueInterpretation = interpretation;

            DataDBHelper dataDBHelper = new DataDBHelper(getContext());
            dataDBHelper.addMeasurement(measurement);
            dataDBHelper.close();

            // For [100, 150, 171] this gives min 100, max 171 and avg 421 / 3 = 140 by integer
            // division. The list holds at least the value just added, so the division always has a
            // nonzero count.
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < measurements.size(); i++) {
                int v = measurements.get(i);
                if (v < min) {
                    min = v;
                }
            }

            int max = -Integer.MAX_VALUE;
            for (int i = 0; i < measurements.size(); i++) {
                int v = measurements.get(i);
                if (v > max) {
                    max = v;
                }
            }

            int avg = 0;
            for (int i = 0; i < measurements.size(); i++) {
                int v = measurements.get(i);
                avg += v;
            }
            avg = avg / measurements.size();

            if (settings.measurementUnit == 0) {

                textViewLastMeasurement.setText(String.format(Locale.getDefault(), "%dμm", mesInt));
                textViewMinMeasurement.setText(String.format(Locale.getDefault(), "%dμm", min));
                textViewMaxMeasurement.setText(String.format(Locale.getDefault(), "%dμm", max));
                textViewAvgMeasurement.setText(String.format(Locale.getDefault(), "%dμm", avg));

            } else {

                textViewLastMeasurement.setText(String.format(Locale.getDefault(), "%.2fmils", AppUtils.mmToInches(mesInt)));
                textViewMinMeasurement.setText(String.format(Locale.getDefault(), "%.2fmils", AppUtils.mmToInches(min)));
                textViewMaxMeasurement.setText(String.format(Locale.getDefault(), "%.2fmils", AppUtils.mmToInches(max)));
                textViewAvgMeasurement.setText(String.format(Locale.getDefault(), "%.2fmils", AppUtils.mmToInches(avg)));

            }

            textViewCountMeasurement.setText(String.format(Locale.getDefault(), "%d", measurements.size()));


            // A save ends the steady run, so the next auto-save needs a new one.
            lastMeasurements.clear();
            lastTimestampMeasurement = System.currentTimeMillis();
        }
    }

    /**
     * Sends "!" + mode + CRLF, so mode 2 is "!2\r\n"; before the write characteristic is found,
     * only the field changes.
     */
    private void writeMode() {
        if (bluetoothGattCharacteristicWrite != null) {
            bluetoothGattCharacteristicWrite.setValue("!" + deviceMode + "\r\n");
            bluetoothLeService.writeCharacteristic(bluetoothGattCharacteristicWrite);
        }
    }

    private void setDeviceMode(int mode) {
        deviceMode = mode;
        writeMode();

    }

    /**
     * Searches only the service with the literal UUID. A first pass stores the write
     * characteristic and sends mode 3, and a second pass turns on notifications for the data
     * characteristic, so mode writes caused by the first frames have a target.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {

        if (gattServices == null) return;

        for (BluetoothGattService gattService : gattServices) {

            if (gattService.getUuid().toString().compareTo("6e400001-b5a3-f393-e0a9-e50e24dcca9e") == 0) {

                String uuid;

                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    uuid = gattCharacteristic.getUuid().toString();

                    if (uuid.compareTo(GattAttributes.BELVAFEN_DATA_WRITE) == 0) {
                        bluetoothGattCharacteristicWrite = gattCharacteristic;

                        setDeviceMode(3);
                    }

                }

                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    uuid = gattCharacteristic.getUuid().toString();
                    if (uuid.compareTo(GattAttributes.BELVAFEN_DATA) == 0) {

                        bluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                    }

                }

            }
        }
    }


    /**
     * Paired with unregisterBluetoothReciver in onDestroyView; the flag records the registration.
     */
    public void registerBluetoothReciver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(bluetoothRevicer, filter);
        isBTReciverRegister = true;
    }

    public void unregisterBluetoothReciver() {
        if (isBTReciverRegister) {
            isBTReciverRegister = false;
            getActivity().unregisterReceiver(bluetoothRevicer);
        }


    }

    /**
     * Does nothing without location permission, with MainActivity.startedCount at 0, while
     * already connected or without an adapter.
     */
    public void scanLeDevice(final boolean enable) {

        if (getActivity() != null && !AppUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return;
        }

        if(MainActivity.startedCount == 0){
            return;
        }

        if(bluetoothLeService != null && bluetoothLeService.getConnectionState() == BluetoothProfile.STATE_CONNECTED  ){
            return;
        }

        if (bluetoothAdapter == null) {
            return;
        }


        // When the adapter is off it is only switched on; the scan starts later from the STATE_ON
        // branch of bluetoothRevicer.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();

        } else {

            // Cancels every pending task on handler, including timeouts from an earlier search or
            // connect, so a caller that wants its own timeout must post it after this call, as
            // connectToDevice does.
            handler.removeCallbacksAndMessages(null);

            if (enable) {

                startConnectionTime = System.currentTimeMillis();

                updateConnectionState(R.string.searching, true);

                startSearchingTimestamp = System.currentTimeMillis();


                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
                } else {
                    bluetoothAdapter.startLeScan(mLeScanCallback);
                }


                // If nothing connects within Config.BLE_SEARCHING_TIMEOUT, the scan stops and the
                // user is offered a new search; ACTION_GATT_CONNECTED and connectToDevice cancel
                // this by clearing handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(false);
                        updateConnectionState(R.string.device_not_found, false);

                        showNoDeviceDialogMessage(R.string.alert_ble_searching_timeout);

                    }
                }, Config.BLE_SEARCHING_TIMEOUT);

            } else {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                } else {

                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                }

            }

        }
    }

    /**
     * Connects only while the service is disconnected, and only to devices named "BELVAFEN" or
     * "SmartPTG".
     */
    private void checkDevice(BluetoothDevice device) {
        // Logs every device seen, named or not.
        Log.e(MeasurementFragment.class.getName(), device.getAddress() + " " + device.getName());

        if (device.getName() != null && device.getName().compareTo("BELVAFEN") == 0) {
        }


        if (bluetoothLeService != null && bluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {

            //If BELVAFEN device

            if (device.getName() != null && ((device.getName().compareTo("BELVAFEN") == 0) || (device.getName().compareTo("SmartPTG") == 0))) {

                scanLeDevice(false);
                connectToDevice(device);

            }


        }


    }


    /**
     * Stops scanning first, because that clears handler, and only then posts the 20 s timeout that
     * disconnects and searches again; ACTION_GATT_CONNECTED cancels it. The battery timestamp
     * reset makes the first frame refresh the battery view.
     */
    private void connectToDevice(BluetoothDevice device) {

        scanLeDevice(false);
        timestampBattery = 0;
        updateConnectionState(R.string.connecting, true);
        bluetoothLeService.connect(device.getAddress());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothLeService.disconnect();
                scanLeDevice(true);
            }
        }, 1000 * 20);


    }


// DEMO

    public void startDemo() {
        // Feeds made-up frames through displayData without a device. Any clear of handler ends it,
        // such as disconnect, a scan start or stop with the adapter on, or onDestroyView.
        scanLeDevice(false);
        setDemoStep1();
    }

    private void setDemoStep1() {
        // At 1 s it shows searching, at 2 s connected with the sound, and at 2.5 s the frame loop
        // begins.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateConnectionState(R.string.searching, true);
            }
        }, 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                AppUtils.playSound(getContext(), R.raw.titan);

                updateConnectionState(R.string.connected, false);

            }
        }, 2000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setDemoStep2();
            }
        }, 1500 + 1000);
    }

    private void setDemoStep2() {

        Random random = new Random();
        // The gap between demo frames is 1000 to 1999 ms.
        int time = random.nextInt(1000) + 1000;
        Log.e("Time", " " + time);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Uses the table for serial 1; loadRanges falls back to serial 0 when no file
                // exists for it.
                if (rangesFe == null) {
                    loadRanges(1);
                    loadCalibration(1);
                }

                bleFrame = new FrameDecoder.Reading();
                bleFrame.value = 2.4f;
                // The SN text shows 9999, and saveCalibration would key on it.
                bleFrame.rawValue = 9999;
                bleFrame.level = 5;
                bleFrame.percent = 80;


                // nextInt(50) < 40 makes four in five frames Fe, with unit 1 and a frequency 0 to
                // 1399 above the first Fe table frequency. The rest are Al, with unit 2 and a
                // frequency the same distance below the first Al one. A frame whose material
                // differs from deviceMode only switches the mode and shows "-".
                if (random.nextInt(50) < 40) {
                    bleFrame.unit = 1;
                    bleFrame.sensorId = (long) (rangesFe[0][3]) + random.nextInt(1400);
                } else {
                    bleFrame.unit = 2;
                    bleFrame.sensorId = (long) (rangesAl[0][3]) - random.nextInt(1400);
                }


                displayData(bleFrame);

                // Schedules itself again, so the loop runs until handler is cleared.
                setDemoStep2();


            }
        }, time);
    }


    /**
     * Implemented by the host activity; it gets the status text on each state change and the
     * address once a connection is made.
     */
    public interface ConnectionCallback {
        void onConnectionStatusChanged(final String status);
        void onDeviceConnected(String deviceAddress);
    }
}
