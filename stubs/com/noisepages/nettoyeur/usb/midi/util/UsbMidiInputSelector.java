// Stand-in for the nettoyeur USB/Bluetooth MIDI library (com.noisepages.nettoyeur), which no registry serves: only what the app calls.
package com.noisepages.nettoyeur.usb.midi.util;

import android.app.DialogFragment;

import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;

/**
 * A dialog for choosing one of the MIDI inputs of a USB device.
 */
public abstract class UsbMidiInputSelector extends DialogFragment {
    protected UsbMidiDevice device;

    protected abstract void onInputSelected(UsbMidiDevice.UsbMidiInput input, UsbMidiDevice device, int iface, int index);

    protected abstract void onNoSelection(UsbMidiDevice device);
}
