// Stand-in for the nettoyeur USB/Bluetooth MIDI library (com.noisepages.nettoyeur), which no registry serves: only what the app calls.
package com.noisepages.nettoyeur.bluetooth.midi;

import com.noisepages.nettoyeur.bluetooth.BluetoothSppConnection;
import com.noisepages.nettoyeur.midi.MidiReceiver;

/**
 * A MIDI device over Bluetooth. The stand-in connects none.
 */
public interface BluetoothMidiDevice {
    BluetoothSppConnection.State getConnectionState();
    MidiReceiver getMidiOut();
}
