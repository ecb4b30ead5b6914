// Stand-in for the nettoyeur USB/Bluetooth MIDI library (com.noisepages.nettoyeur), which no registry serves: only what the app calls.
package com.noisepages.nettoyeur.usb.util;

import android.app.DialogFragment;

import java.util.List;

/**
 * A dialog for choosing one of the given USB devices.
 */
public abstract class UsbDeviceSelector<T> extends DialogFragment {
    private List<T> mDevices;

    protected void init(List<T> devices) {
        mDevices = devices;
    }

    protected abstract void onDeviceSelected(T device);

    protected abstract void onNoSelection();
}
