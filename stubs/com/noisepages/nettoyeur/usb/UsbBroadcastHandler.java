// Stand-in for the nettoyeur USB/Bluetooth MIDI library (com.noisepages.nettoyeur), which no registry serves: only what the app calls.
package com.noisepages.nettoyeur.usb;

import android.hardware.usb.UsbDevice;

/**
 * Told about USB permission results and detached devices.
 */
public interface UsbBroadcastHandler {
    void onPermissionGranted(UsbDevice device);
    void onPermissionDenied(UsbDevice device);
    void onDeviceDetached(UsbDevice device);
}
