/*
 * Shows the app settings as radio groups and a checkbox and keeps them in a Settings2 object.
 * loadSettings reads the stored values and checks the matching radio buttons. saveSettings turns
 * the checked positions back into values and stores them. Both rely on a fixed offset between a
 * stored value and the position of its radio button inside each group. Settings are saved when the
 * page is hidden or when the night-mode restart action is used, and reloaded when the page is
 * shown. The default device buttons change and save preferences right away.
 */
package pl.belvafen.smartptg.fragments2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.ble.BluetoothLeService;
import pl.belvafen.smartptg.models.Settings2;
import pl.belvafen.smartptg.util.AppUtils;

public class SettingsFragment extends Fragment {

    private RadioGroup sapRadioGroup;
    private RadioGroup modeRadioGroup;
    private RadioGroup placeRadioGroup;
    private RadioGroup unitRadioGroup;
    private RadioGroup nightModeRadioGroup;
    private RadioGroup soundsRadioGroup;
    private CheckBox autoOffCheckBox;
    private Button addDefaultButton;
    private Button removeDefaultButton;
    private View rootView;
    /**
     * Used as the single working copy of the settings. loadSettings replaces it, and saveSettings
     * writes the radio state into it before saving.
     */
    private Settings2 preferences;

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        sapRadioGroup = rootView.findViewById(R.id.radioGroupSAPL);
        modeRadioGroup = rootView.findViewById(R.id.radioGroupMode);
        placeRadioGroup = rootView.findViewById(R.id.radioGroupPlace);
        unitRadioGroup = rootView.findViewById(R.id.radioGroupUnit);
        nightModeRadioGroup = rootView.findViewById(R.id.radioGroupNightMode);
        nightModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Child index 1 means night mode on, which matches loadSettings checking child 1
                // when nightMode is true.
                final boolean night = getCheckedIndex(group) == 1;
                // loadSettings assigns preferences before it checks any button, so the
                // programmatic check made while loading matches the stored value and shows no
                // snackbar. Only a change by the user differs and triggers it.
                if(night != preferences.nightMode) {
                    Snackbar snackbar = Snackbar.make(group, getString(R.string.alert_need_restart_app), Snackbar.LENGTH_LONG);
                    // The white background is applied only when switching to night mode.
                    if(night)
                        snackbar.getView().setBackgroundColor(Color.WHITE);

                    snackbar.setAction(getString(R.string.restart_app), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves first so the new night mode is stored, then finishes the
                            // activity and starts it again with its own intent.
                            saveSettings();
                            Intent intent = getActivity().getIntent();
                            getActivity().finish();
                            startActivity(intent);
                        }
                    });
                    snackbar.show();
                }
            }
        });
        soundsRadioGroup = rootView.findViewById(R.id.radioGroupSounds);
        autoOffCheckBox = rootView.findViewById(R.id.checkBoxBTAutoOff);

        removeDefaultButton = rootView.findViewById(R.id.buttonRemoveDefault);
        addDefaultButton = rootView.findViewById(R.id.buttonAddDefault);

        loadSettings();
        addDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A default device can only be set while BluetoothLeService.deviceAddress is
                // non-empty.
                if (TextUtils.isEmpty(BluetoothLeService.deviceAddress)) {
                    AppUtils.showSnackbar(getActivity(), rootView, R.string.connect_device);
                } else {
                    preferences.defaultDevice = BluetoothLeService.deviceAddress;
                    preferences.save(getContext());
                    addDefaultButton.setVisibility(View.GONE);
                    removeDefaultButton.setVisibility(View.VISIBLE);
                    AppUtils.showSnackbar(getActivity(), rootView, R.string.alert_default_added);
                }
            }
        });
        removeDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the default also resets lang to 0 and basic to false, and saves all
                // three changes at once.
                preferences.defaultDevice = "";
                preferences.lang = 0;
                preferences.basic = false;
                preferences.save(getContext());
                addDefaultButton.setVisibility(View.VISIBLE);
                removeDefaultButton.setVisibility(View.GONE);
                AppUtils.showSnackbar(getActivity(), rootView, R.string.alert_default_removed);
            }
        });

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

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Saves the current choices when the page is hidden and reloads them from storage when it
        // is shown again.
        if(hidden) {
            saveSettings();
        } else {
            loadSettings();
        }
    }

    /**
     * Returns the position of the checked button among the group's children, counting every child
     * view rather than only the radio buttons.
     */
    private int getCheckedIndex(RadioGroup radioGroup) {
        return radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
    }

    private void loadSettings() {
        // Each group's checked child is the stored value plus one. For example, measurementUnit 0
        // checks child 1, and saplMode 2 checks child 3. Boolean settings map true to child 1 and
        // false to child 2.
        preferences = Settings2.load(getContext());
        ((RadioButton)sapRadioGroup.getChildAt(preferences.saplMode + 1)).setChecked(true);
        ((RadioButton)placeRadioGroup.getChildAt(preferences.measurementPlace + 1)).setChecked(true);
        ((RadioButton)modeRadioGroup.getChildAt(preferences.measurementMode + 1)).setChecked(true);
        ((RadioButton)unitRadioGroup.getChildAt(preferences.measurementUnit + 1)).setChecked(true);
        ((RadioButton)nightModeRadioGroup.getChildAt(preferences.nightMode ? 1 : 2)).setChecked(true);
        ((RadioButton)soundsRadioGroup.getChildAt(preferences.soundsOn ? 1 : 2)).setChecked(true);
        autoOffCheckBox.setChecked(preferences.autoBluetoothOff);

        // Only one of the two default device buttons is visible at a time, depending on whether a
        // default device is stored.
        if (!preferences.hasDefaultDevice()) {
            addDefaultButton.setVisibility(View.VISIBLE);
            removeDefaultButton.setVisibility(View.GONE);
        } else {
            addDefaultButton.setVisibility(View.GONE);
            removeDefaultButton.setVisibility(View.VISIBLE);
        }

        // Restricted mode hides the place group and child 2 of the SAP group, which is the button
        // for saplMode 1.
        if(MainActivity.restrictedMode) {
            placeRadioGroup.setVisibility(View.GONE);
            sapRadioGroup.getChildAt(2).setVisibility(View.GONE);
        }
    }

    public void saveSettings() {
        // The reverse of the plus-one offset. For example, checked index 3 gives saplMode 2. Any
        // other index leaves saplMode as it was.
        switch(getCheckedIndex(sapRadioGroup)) {
            case 1:
                preferences.saplMode = 0;
                break;
            case 2:
                preferences.saplMode = 1;
                break;
            case 3:
                preferences.saplMode = 2;
                break;
        }

        // These values are stored as the checked index minus one, without a range check. For
        // example, a checked unit at index 2 stores measurementUnit 1.
        preferences.measurementPlace = getCheckedIndex(placeRadioGroup) - 1;
        preferences.measurementMode = getCheckedIndex(modeRadioGroup) - 1;
        preferences.measurementUnit = getCheckedIndex(unitRadioGroup) - 1;
        // Index 1 gives true and any other index gives false, matching how loadSettings places the
        // boolean settings.
        preferences.nightMode = getCheckedIndex(nightModeRadioGroup) - 1 == 0;
        preferences.soundsOn = getCheckedIndex(soundsRadioGroup) - 1 == 0;
        preferences.autoBluetoothOff = autoOffCheckBox.isChecked();
        preferences.save(getContext());
    }
}
