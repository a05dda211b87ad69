/*
 * Lets the user pick a PairedDevice from a list shown as "name (address)", with a progress bar, a
 * Cancel button and an optional Scan button. onCreateDialog inflates the layout and keeps the
 * progress bar and list view. setDevices, showProgress and hideProgress rely on those views, so
 * they only work after the dialog has been created. Picking a row reports the device and dismisses
 * the dialog. Scan shows progress and asks the listener for a scan, and the caller is then
 * expected to call setDevices and hideProgress.
 */
package pl.belvafen.smartptg.c;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.models.PairedDevice;

public class DeviceListDialog extends DialogFragment {

    private DeviceSelectionListener listener;
    private ArrayList<PairedDevice> devices;
    private String title;
    private boolean showScanButton, dismissable;
    private ProgressBar progressBar;
    private ListView deviceList;

    public DeviceListDialog() {
    }

    /**
     * A null list becomes empty, so onCreateDialog can always size its array from it.
     */
    @SuppressLint("ValidFragment")
    public DeviceListDialog(String title, ArrayList<PairedDevice> devices, boolean showScanButton, DeviceSelectionListener listener, boolean dismissable) {
        this.title = title;
        this.devices = devices;
        this.dismissable = dismissable;
        if (this.devices == null) {
            this.devices = new ArrayList<>();
        }
        this.showScanButton = showScanButton;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Labels are built in list order, so a row position indexes both the labels and devices.
        final String[] deviceStrings = new String[devices.size()];
        int n = 0;
        for (PairedDevice device : devices) {
            deviceStrings[n++] = device.name + " (" + device.address + ")";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View innerView = View.inflate(getActivity(), R.layout.dialog_fragment_devices, null);
        builder.setView(innerView);

        builder.setTitle(title)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onCancelled();
                    }
                });
        if (showScanButton) {
            // No click handler is set here; onStart replaces it so that pressing Scan keeps the
            // dialog open.
            builder.setPositiveButton(getString(R.string.scan), null);
        }

        progressBar = innerView.findViewById(R.id.progressBarDevices);
        deviceList = innerView.findViewById(R.id.listViewDevices);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_device, deviceStrings);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
                PairedDevice device = devices.get(position);
                if (listener != null)
                    listener.onDeviceSelected(device);
                dismiss();
            }
        });

        // Progress is visible from the start, before any scan result arrives.
        showProgress();
        return builder.create();
    }

    /**
     * Covers Back and outside taps; the Cancel button reports onCancelled through its own handler
     * instead.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // The button only exists once the dialog is shown, which is why this wiring happens in
            // onStart rather than in the builder.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgress();
                    if (listener != null) {
                        listener.onScanRequested();
                    }
                }
            });
        }
    }

    /**
     * Ignored while the fragment is detached. Otherwise it swaps the stored list and the adapter
     * together, so row clicks map to the new list. The list must not be null, and progress stays
     * as it was.
     */
    public void setDevices(ArrayList<PairedDevice> devices) {
        if (getActivity() != null) {
            this.devices = devices;
            final String[] deviceStrings = new String[devices.size()];
            int n = 0;
            for (PairedDevice device : devices) {
                deviceStrings[n++] = device.name + " (" + device.address + ")";
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_device, deviceStrings);
            deviceList.setAdapter(adapter);
        }
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }
}
