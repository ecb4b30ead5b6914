// Stand-in for the nettoyeur USB/Bluetooth MIDI library (com.noisepages.nettoyeur), which no registry serves: only what the app calls.
package com.noisepages.nettoyeur.usb.midi;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.noisepages.nettoyeur.midi.MidiReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbBroadcastHandler;

import java.util.Collections;
import java.util.List;

/**
 * A USB MIDI device with its interfaces, inputs and outputs. The stand-in drives no USB
 * hardware, so it finds no device.
 */
public abstract class UsbMidiDevice {
    /** A MIDI interface of the device. */
    public interface UsbMidiInterface {
        List<UsbMidiInput> getInputs();
        List<UsbMidiOutput> getOutputs();
    }

    /** A MIDI input; once started it passes incoming messages to its receiver. */
    public interface UsbMidiInput {
        void setReceiver(MidiReceiver receiver);
        void start() throws DeviceNotConnectedException, InterfaceNotAvailableException;
    }

    /** A MIDI output; its receiver sends the messages to the device. */
    public interface UsbMidiOutput {
        MidiReceiver getMidiOut() throws DeviceNotConnectedException, InterfaceNotAvailableException;
    }

    public static List<UsbMidiDevice> getMidiDevices(Context context) {
        return Collections.emptyList();
    }

    /** With no device found there is no USB event to pass on, so nothing is installed. */
    public static void installBroadcastHandler(Context context, UsbBroadcastHandler handler) {
    }

    public static void uninstallBroadcastHandler(Context context) {
    }

    public abstract String getCurrentDeviceInfo();

    public abstract List<UsbMidiInterface> getInterfaces();

    public abstract boolean isConnected();

    public abstract void requestPermission(Context context);

    public abstract boolean matches(UsbDevice device);

    public abstract void open(Context context) throws ConnectionFailedException;

    public abstract void close();
}
