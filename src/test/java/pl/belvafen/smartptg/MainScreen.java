package pl.belvafen.smartptg;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.belvafen.smartptg.activities.BaseActivity;
import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.ble.BluetoothLeService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the app does, up to visible: behind the signature check of onResume. The BLE
 * feature and the permissions are granted and bindService is answered with the service's own binder.
 */
public final class MainScreen {

    public static BluetoothLeService service;

    private MainScreen() {
    }

    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // The app keeps these in static fields, which outlive one test
        MainActivity.demoMode = false;
        MainActivity.restrictedMode = false;
        MainActivity.currentReport = null;
        BaseActivity.startedCount = 0;
        BluetoothLeService.deviceAddress = "";

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
