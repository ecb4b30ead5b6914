// Stand-in for the nettoyeur USB/Bluetooth MIDI library (com.noisepages.nettoyeur), which no registry serves: only what the app calls.
package com.noisepages.nettoyeur.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Told about the state of a Bluetooth serial connection.
 */
public interface BluetoothSppObserver {
    void onDeviceConnected(BluetoothDevice device);
    void onConnectionFailed();
    void onConnectionLost();
}
