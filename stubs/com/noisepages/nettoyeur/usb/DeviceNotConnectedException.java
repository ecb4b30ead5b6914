// Stand-in for the nettoyeur USB/Bluetooth MIDI library (com.noisepages.nettoyeur), which no registry serves: only what the app calls.
package com.noisepages.nettoyeur.usb;

/**
 * The USB device is not connected.
 */
public class DeviceNotConnectedException extends Exception {
}
