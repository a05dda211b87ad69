/*
 * Callbacks from the device list dialog: a chosen device, cancellation, or a scan request.
 */
package pl.belvafen.smartptg.c;

import pl.belvafen.smartptg.models.PairedDevice;

public interface DeviceSelectionListener {
    void onDeviceSelected(PairedDevice device);

    void onCancelled();

    void onScanRequested();
}
