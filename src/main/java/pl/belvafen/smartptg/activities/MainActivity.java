/*
 * Runs the app's single main screen: it picks the theme, sets up the toolbar and navigation
 * drawer, shows a connection overlay, binds the Bluetooth LE service and swaps one set of reusable
 * fragments into the content area. Navigation items and back presses route through switchFragment,
 * which shows or adds the target and hides every other visible fragment. The options-menu item
 * fields are created in onCreateOptionsMenu and then toggled per page, by restricted mode and by
 * the calibration setting. MeasurementFragment reports connection and demo changes back through
 * the MeasurementListener callbacks. Lifecycle methods start and stop scanning, open and release
 * the camera, and schedule finishing after the app leaves the foreground.
 */
package pl.belvafen.smartptg.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import pl.belvafen.smartptg.AnalyticsTrackers;
import pl.belvafen.smartptg.Config;
import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.SmartPTGApplication;
import pl.belvafen.smartptg.ble.BluetoothLeService;
import pl.belvafen.smartptg.c.DialogListener2;
import pl.belvafen.smartptg.c.MessageDialog2;
import pl.belvafen.smartptg.fragments2.CarTypesFragment;
import pl.belvafen.smartptg.fragments2.ExtrasFragment;
import pl.belvafen.smartptg.fragments2.HelperFragment;
import pl.belvafen.smartptg.fragments2.HistoryFragment;
import pl.belvafen.smartptg.fragments2.MeasurementFragment;
import pl.belvafen.smartptg.fragments2.SettingsFragment;
import pl.belvafen.smartptg.models.Report;
import pl.belvafen.smartptg.models.Settings2;
import pl.belvafen.smartptg.util.AppLogger;
import pl.belvafen.smartptg.util.AppUtils;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, MeasurementFragment.MeasurementListener {

    /**
     * Static, so every instance and other classes see the same value.
     */
    public static Report currentReport;

    /**
     * Static flag: set by the overlay's demo button, cleared by showStatus when a device connects,
     * and checked before opening the extras page.
     */
    public static boolean demoMode = false;

    /**
     * Static flag set through onDemoChanged; it hides the calibration, report and print options
     * and two drawer items.
     */
    public static boolean restrictedMode = false;

    private View demoView;

    private TextView connectionStateText;

    private ImageView statusImage;

    /**
     * Parent of the overlay, captured once in onCreate so the overlay can be added back after
     * hideDemoOverlay removes it.
     */
    private ViewGroup contentParent;

    private Toolbar toolbar;

    private NavigationView navigationView;

    private DrawerLayout drawerLayout;

    /**
     * The menu item fields stay null until onCreateOptionsMenu runs, so code that reaches them
     * before then must either check for null or run inside a try.
     */
    private MenuItem historyMenuItem;

    private MenuItem reportMenuItem;

    private MenuItem printMenuItem;

    private MenuItem referencePointMenuItem;

    private MenuItem calibrationMenuItem;

    /**
     * Each fragment is created once and reused; switchFragment compares these exact instances by
     * identity to decide what to show and what to hide.
     */
    private MeasurementFragment measureFragment = MeasurementFragment.newInstance();

    private HistoryFragment historyFragment = HistoryFragment.newInstance();

    private CarTypesFragment pointsFragment = CarTypesFragment.newInstance();

    private HelperFragment shoppingFragment = HelperFragment.newInstance();

    private SettingsFragment settingsFragment = SettingsFragment.newInstance();

    private ExtrasFragment extrasFragment = ExtrasFragment.newInstance();

    /**
     * Carries the delayed finish posted in onStop; onStart clears it.
     */
    private Handler handler = new Handler();

    /**
     * Hands the service to the measurement fragment only if it already reports a connection when
     * binding completes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Init
            BluetoothLeService leService = ((BluetoothLeService.LocalBinder) service).getService();
            if (leService.isConnected()) {
                measureFragment.setBleService(leService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (measureFragment != null) {
            }
        }
    };

    //
    // Activity events
    //

    /**
     * onCreate()
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Get settings
        Settings2 settings = Settings2.load(this);

        // Set theme
        if (settings.nightMode) {
            // The theme has to be set before super.onCreate and setContentView, otherwise the
            // layout is inflated with the default theme.
            setTheme(R.style.AppThemeDark_NoActionBar);
        } else {
            setTheme(R.style.AppTheme_NoActionBar);
        }

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);

        // Handle the Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Handle the Navigation view
        navigationView = findViewById(R.id.nav_view);
        navigationView.setBackgroundColor(this.getResources().getColor(R.color.colorPrimaryDark));
        navigationView.setItemBackgroundResource(R.drawable.menu_selector);
        final ColorStateList csl = this.getResources().getColorStateList(R.color.nav_state_colors);
        navigationView.setItemIconTintList(csl);
        navigationView.setItemTextColor(csl);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_measure);

        // Overlay shown until a device is connected or demo mode is started
        demoView = findViewById(R.id.viewDemo);
        // Read before hideDemoOverlay can detach the view, because once it is removed getParent
        // would return null.
        contentParent = (ViewGroup) demoView.getParent();

        // Show overlay if no default device is configured
        if (settings.hasDefaultDevice()) {
            // When a default device is already saved, the overlay is faded out right away and the
            // drawer unlocked; otherwise the drawer stays locked closed behind the overlay.
            this.hideDemoOverlay();
        } else {
            this.showDemoOverlay();
        }

        if (settings.nightMode) {
            demoView.setBackgroundColor(Color.BLACK);
        } else {
            demoView.setBackgroundColor(Color.WHITE);
        }

        // Connection status
        connectionStateText = demoView.findViewById(R.id.textViewConnectionState);
        statusImage = demoView.findViewById(R.id.imageViewStatus);

        // Start pulse animation
        statusImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_pulse));

        // "Where to buy" button
        (demoView.findViewById(R.id.buttonBuy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(MainActivity.this, "http://vendor.example/#gdzie-kupic");
            }
        });

        // "Demo" button
        (demoView.findViewById(R.id.buttonDemo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enable demo mode
                demoMode = true;

                // Open Google Analytics tracker
                Tracker mTracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);
                mTracker.setScreenName("Tryb DEMO");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                // Write to log
                AppLogger.write("DEMO mode");

                // Hide overlay
                hideDemoOverlay();

                // Start demo mode
                measureFragment.startDemo();
            }
        });

        // Connect to Bluetooth Service
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running, and onDestroy unbinds it.
        this.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Load initial fragment
        this.switchFragment(measureFragment, false, R.string.measure);

        // Request permission in Android 6.0+
        if (!AppUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 is the value onRequestPermissionsResult checks for.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        // Open new log file (this sets the log folder), then delete old logs
        AppLogger.open(MainActivity.this);
        AppLogger.deleteOldLogs(3);

        // Check if BLE supported
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // With a null listener, the dialog only shows the message and an OK button that
            // triggers no callback.
            MessageDialog2 newDialog = new MessageDialog2(null, getString(R.string.information), getString(R.string.ble_not_supported), null, getString(R.string.ok));
            newDialog.show(getFragmentManager(), "Dialog");
        }

        // Register for language change notification
        LocalBroadcastManager.getInstance(this).registerReceiver(localeReceiver, new IntentFilter("changeLocale"));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Searching is turned on for request code 1 whatever the grant results say.
        if (requestCode == 1) {
            measureFragment.setSearching(true);
        }
    }

    /**
     * onResume()
     */

    @Override
    protected void onResume() {
        super.onResume();

        // App integrity check
        if (!SmartPTGApplication.hasValidSignature(this)) {
            // Resuming stops with an exception when either check fails, so the screen cannot be
            // used.
            throw new RuntimeException("Signature incorrect " + this.getPackageName());
        }

        if (!SmartPTGApplication.isAppPackage(this)) {
            throw new RuntimeException("Package name incorrect " + this.getPackageName());
        }

        // Any exception from opening the camera, or from the reference point item being null
        // before the menu exists, is swallowed so that resume goes on.
        try {
            // Try to open the camera
            measureFragment.openCamera();
            if (measureFragment.isVisible()) {
                referencePointMenuItem.setVisible(true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * onPause()
     */

    @Override
    protected void onPause() {
        super.onPause();

        // Release camera
        measureFragment.releaseCamera();
    }

    /**
     * onStart()
     */

    @Override
    protected void onStart() {
        // super.onStart increments startedCount; clearing the handler then cancels any finish
        // queued by an earlier onStop, so coming back within the delay keeps this activity.
        super.onStart();

        // clear handler
        handler.removeCallbacksAndMessages(null);

        // Start looking for PTG
        measureFragment.startScanning();
    }

    /**
     * onStop()
     */

    @Override
    protected void onStop() {
        // super.onStop has already decremented startedCount, so zero here means no activity of the
        // app is started at all.
        super.onStop();

        // Finish when no activity of the app has been started again within the delay
        if (startedCount == 0) {
            // Finishes the activity after 90000 ms (90 s) in the background unless onStart removes
            // this callback first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.finish();
                }
            }, 90000);
        }
    }

    /**
     * onDestroy()
     */

    @Override
    protected void onDestroy() {
        // Teardown runs in this order: stop the locale receiver, stop scanning, unbind the
        // service, optionally turn Bluetooth off, then close the log.
        super.onDestroy();

        // unregister for language change notification
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localeReceiver);

        // Stop PTG scanner
        measureFragment.stopScanning();

        // Disconnect Bluetooth Service
        this.unbindService(serviceConnection);

        // Turn off Bluetooth
        if (Settings2.load(this).autoBluetoothOff) {
            // Bluetooth is switched off only when the autoBluetoothOff setting is on.
            AppUtils.setBluetoothEnabled(MainActivity.this, false);
        }

        // Close log file
        AppLogger.close();
    }

    /**
     * onBackPressed()
     */

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back press priority: an open drawer is closed first, any other page returns to the
        // measure page, and only on the measure page does the default back action run.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (!measureFragment.isVisible()) {
            navigationView.setCheckedItem(R.id.nav_measure);
            switchFragment(measureFragment, true, R.string.measure);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * onCreateOptionsMenu()
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Set visibility of "History" and "Export CSV" menu
        historyMenuItem = menu.getItem(0);
        // Items are picked by position, so indices 0 to 4 must follow the order of the items in
        // the main menu resource.
        historyMenuItem.setVisible(false);
        reportMenuItem = menu.getItem(1);
        reportMenuItem.setVisible(false);
        printMenuItem = menu.getItem(2);
        printMenuItem.setVisible(false);

        // Calibration menu
        calibrationMenuItem = menu.getItem(3);

        // Reference point
        referencePointMenuItem = menu.getItem(4);

        // Set visibility
        this.setCalibrationVisible(Settings2.load(this).saplMode == Config.ACCURATE_INTERPRETATION);

        return true;
    }

    /**
     * onOptionsItemSelected()
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The clear action applies to whichever of the history and shopping pages is currently
            // visible; on other pages it does nothing.
            case R.id.menu_clear:
                // Show Delete Dialog
                if (historyFragment.isVisible()) {
                    historyFragment.showDeleteDialog();
                }

                // Shopping helper
                if (shoppingFragment.isVisible()) {
                    shoppingFragment.showClearDialog();
                }
                break;
            case R.id.menu_report:
                // Export to CSV
                if (historyFragment.isVisible()) {
                    historyFragment.exportCsv();
                }
                break;
            case R.id.menu_print:
                // Print report
                if (historyFragment.isVisible()) {
                    historyFragment.connectPrinter();
                }
                break;
            case R.id.menu_calibration:
                // Enable calibration
                measureFragment.startFeCalibration();
                break;
            case R.id.menu_reference_point:
                // Enable reference point
                measureFragment.showPlaceDialog();
                break;
            // Returning true consumes the toolbar's home press here, while every other case falls
            // through to the superclass.
            case android.R.id.home:
                return true;
            default:
                break;
        }
        // Reached after the break cases, so the superclass also sees these items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * onNavigationItemSelected()
     *
     * @param item MenuItem
     * @return boolean
     */

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle Navigation View item clicks here.
        int id = item.getItemId();

        // Options available for different pages
        historyMenuItem.setVisible(false);
        // All five options are hidden first, and then each page turns on only the ones it uses.
        reportMenuItem.setVisible(false);
        printMenuItem.setVisible(false);
        calibrationMenuItem.setVisible(false);
        referencePointMenuItem.setVisible(false);

        if (id == R.id.nav_measure) {
            // measure screen
            if (!restrictedMode) {
                // Calibration is offered only outside restricted mode, whatever the calibration
                // setting says.
                calibrationMenuItem.setVisible(true);
            }
            referencePointMenuItem.setVisible(true);
            this.switchFragment(measureFragment, true, R.string.measure);
        } else if (id == R.id.nav_history) {
            // history
            historyMenuItem.setVisible(true);
            if (!restrictedMode) {
                // Report and print are offered with history only when not restricted; the first
                // item is shown either way.
                reportMenuItem.setVisible(true);
                printMenuItem.setVisible(true);
            }
            this.switchFragment(historyFragment, true, R.string.measure_history);
        } else if (id == R.id.nav_points) {
            // points
            this.switchFragment(pointsFragment, true, R.string.points);
        } else if (id == R.id.nav_shopping) {
            // shopping helper
            historyMenuItem.setVisible(true);
            this.switchFragment(shoppingFragment, true, R.string.shoping_helper);
        } else if (id == R.id.nav_settings) {
            // settings
            this.switchFragment(settingsFragment, true, R.string.settings);
        } else if (id == R.id.nav_extras) {
            // extras
            if (demoMode) {
                // In demo mode the extras page is refused: a toast is shown, the measure page is
                // loaded instead, and the method returns early without closing the drawer.
                Toast.makeText(MainActivity.this, getString(R.string.in_full_version), Toast.LENGTH_SHORT).show();
                this.switchFragment(measureFragment, true, R.string.measure);
                // False tells the navigation view not to mark extras as the selected item.
                return false;
            } else {
                this.switchFragment(extrasFragment, true, R.string.extras);
            }
        } else if (id == R.id.nav_about_app) {
            // About
            final Intent intent = new Intent(this, AboutAppActivity.class);
            // The about, help and contact entries open other screens and do not change the
            // fragment or the title.
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
        } else if (id == R.id.nav_help) {
            // Help
            final Intent intent = new Intent(this, HelpActivity.class);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
        } else if (id == R.id.nav_contact) {
            // Send contact e-mail
            sendContactEmail();
        }

        // Close drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Every path that reaches this point returns true, so the chosen item is shown as
        // selected.
        drawer.closeDrawer(Gravity.START);

        return true;
    }

    /**
     * setCalibrationVisible()
     *
     * @param visible boolean
     */

    public void setCalibrationVisible(boolean visible) {
        // Guards calls made before onCreateOptionsMenu has created the item.
        if (calibrationMenuItem != null) {
            calibrationMenuItem.setVisible(visible);
        }
    }

    /**
     * sendContactEmail()
     */

    private void sendContactEmail() {
        // Prepare intent
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "kontakt@vendor.example", null));

        // Set subject
        intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.email_subject));

        // Show application chooser
        this.startActivity(Intent.createChooser(intent, getString(R.string.send_email_by)));
    }

    /**
     * switchFragment()
     */

    private void switchFragment(Fragment targetFragment, boolean animate, int title) {
        // Save settings
        if (settingsFragment.isVisible()) {
            // Settings are saved whenever the settings page is visible at the moment of any
            // switch, so edits are kept when the user leaves it.
            settingsFragment.saveSettings();
        }

        // Reference point button
        if (targetFragment == measureFragment && referencePointMenuItem != null) {
            // Only the reference point item is checked for null, so the three history-related
            // items are expected to exist together with it.
            referencePointMenuItem.setVisible(true);
            historyMenuItem.setVisible(false);
            reportMenuItem.setVisible(false);
            printMenuItem.setVisible(false);
        }

        // An IllegalStateException, such as from committing after the state has been saved, is
        // caught, and the switch is then skipped without notice.
        try {
            // Set the title in Analytics
            Tracker mTracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);
            mTracker.setScreenName(this.getString(title));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // Set title on toolbar // Disabled on watches
            if (!this.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                // On watches the toolbar title stays unchanged; only the analytics screen name
                // gets the new title.
                toolbar.setTitle(title);
            }

            // Show necessary fragment and hide others
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // Animation
            if (animate) {
                // Only the navigation switches animate; the first load in onCreate passes false.
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
            }

            // Fragments
            if (targetFragment.isAdded()) {
                // Show fragment that's already in FragmentManager
                ft.show(targetFragment);
            } else {
                // Otherwise add fragment to FragmentManager
                ft.add(R.id.content, targetFragment, targetFragment.getClass().getName());
            }

            // Hide other fragments
            List<Fragment> fragments = fragmentManager.getFragments();
            // Example: going from history to measure shows measure, which is already added, finds
            // history visible and hides it, all in a single commit.
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    // The target itself is skipped, so showing a page that is already visible
                    // leaves it visible.
                    if (fragment != null && (targetFragment != fragment) && fragment.isVisible()) {
                        ft.hide(fragment);
                    }
                }
            }

            // Commit changes
            ft.commit();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * showStatus()
     *
     * @param deviceName String
     */

    @Override
    public void showStatus(final String deviceName) {
        // Called when a device connects; any exception is ignored so that a failure cannot stop
        // the overlay handling.
        try {
            // Settings
            final Settings2 settings = Settings2.load(this);

            // Ask if connected device is default PTG
            if (!settings.hasDefaultDevice() && settings.ask) {
                // Create dialog
                MessageDialog2 messageDialog = new MessageDialog2(new DialogListener2() {

                    @Override
                    public void onPositive() {
                        // Set new default device
                        settings.defaultDevice = deviceName;
                        // The captured settings object is changed and saved, so later loads see
                        // this device as the default and skip the prompt.
                        settings.save(MainActivity.this.getApplicationContext());
                    }

                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onAltButton() {
                        // Do not ask again
                        settings.ask = false;
                        // Clearing ask stops the prompt for future connections while still leaving
                        // no default device.
                        settings.save(MainActivity.this.getApplicationContext());
                    }

                    @Override
                    public void onItemSelected(int position) {

                    }

                }, getString(R.string.information), getString(R.string.dialog_save_as_default), getString(R.string.no), getString(R.string.yes), getString(R.string.dont_ask_again));

                // Show message
                messageDialog.show(this.getFragmentManager(), "MessageDialog");
            }

            // A real connection ends demo mode and removes the overlay whether or not the dialog
            // was shown.
            demoMode = false;

            // Hide overlay
            this.hideDemoOverlay();
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public void showSubtitle(String subtitle) {
        // The subtitle text appears on the overlay, so it is visible only while the overlay is
        // attached.
        connectionStateText.setText(subtitle);
    }

    @Override
    public void onDemoChanged(boolean restricted) {
        // Every demo change from the measurement fragment goes straight to restricted mode.
        this.setRestrictedMode(restricted);
    }

    private void setRestrictedMode(boolean enabled) {
        // The static flag is set before the menu is touched, so the navigation and menu code can
        // read it even if the update below fails.
        restrictedMode = enabled;

        try {
            if (enabled) {
                // Drawer items at positions 2 and 3 are hidden by index, so their order in the
                // drawer menu resource matters.
                navigationView.getMenu().getItem(2).setVisible(false);
                navigationView.getMenu().getItem(3).setVisible(false);
            } else {
                navigationView.getMenu().getItem(2).setVisible(true);
                navigationView.getMenu().getItem(3).setVisible(true);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Show demo overlay
     */

    private void showDemoOverlay() {
        // Disable drawer menu
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Update UI
        demoView.setVisibility(View.VISIBLE);
        // Opacity is reset to full because hideDemoOverlay leaves it at 0 after fading out.
        demoView.setAlpha(1f);

        // ViewGroup
        if (demoView.getParent() == null) {
            // Re-attaches the overlay only if an earlier hide removed it, which avoids adding a
            // view that already has a parent.
            contentParent.addView(demoView);
        }
    }

    /**
     * Hide demo overlay
     */

    private void hideDemoOverlay() {
        // Enable drawer menu
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // An overlay that is already hidden or removed is left alone, so calling this twice starts
        // no second fade.
        if (demoView.getVisibility() == View.VISIBLE) {
            // Hide overlay
            ObjectAnimator anim = ObjectAnimator.ofFloat(demoView, "alpha", demoView.getAlpha(), 0f);
            // Fades from the current alpha down to 0; the view is detached only when the listener
            // below fires.
            anim.start();
            anim.addListener(new Animator.AnimatorListener() {
                // Cancel and end both set GONE and remove the view, so an interrupted fade still
                // leaves no overlay attached.
                public void onAnimationEnd(Animator animation) {
                    demoView.setVisibility(View.GONE);
                    if (contentParent != null) {
                        contentParent.removeView(demoView);
                    }
                }

                public void onAnimationCancel(Animator animation) {
                    demoView.setVisibility(View.GONE);
                    if (contentParent != null) {
                        contentParent.removeView(demoView);
                    }
                }

                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationStart(Animator animation) {
                }
            });
        }
    }

    // Receives language change broadcast
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the menu
            navigationView.getMenu().clear();
            // Re-inflating rebuilds the drawer with strings in the new language but resets item
            // visibility, so restricted mode is applied again afterwards.
            navigationView.inflateMenu(R.menu.activity_main_drawer);

            // Restricted mode
            setRestrictedMode(restrictedMode);
        }
    };

}
