// Stand-in for the nettoyeur USB/Bluetooth MIDI library (com.noisepages.nettoyeur), which no registry serves: only what the app calls.
package com.noisepages.nettoyeur.bluetooth;

/**
 * A Bluetooth serial connection; only its states are used.
 */
public class BluetoothSppConnection {
    public enum State {
        CONNECTING, CONNECTED
    }
}
