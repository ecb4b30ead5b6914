// Stand-in for the nettoyeur USB/Bluetooth MIDI library (com.noisepages.nettoyeur), which no registry serves: only what the app calls.
package com.noisepages.nettoyeur.usb.util;

import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;

/**
 * Looks up the names of USB devices, then calls onLookupComplete.
 */
public abstract class AsyncDeviceInfoLookup {
    protected abstract void onLookupComplete();

    /** The stand-in's devices need no lookup, so it completes at once on the caller's thread. */
    public void execute(UsbMidiDevice... devices) {
        onLookupComplete();
    }
}
