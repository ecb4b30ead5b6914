/*
 * Wraps the library's USB MIDI input selection dialog. A caller passes the device, a receiver for
 * incoming MIDI and a callback through init, and must do so before the dialog is shown. When the
 * user picks an input, the receiver is attached and the input is started. The result is reported
 * as started, failed or no selection, each with a short toast.
 */
package com.jalnovio.musicpa.sound;

import android.content.Context;
import android.widget.Toast;

import com.noisepages.nettoyeur.midi.MidiReceiver;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;
import com.noisepages.nettoyeur.usb.midi.util.UsbMidiInputSelector;

/**
 * Interface based version of the Input Selector
 */
public class LegacyUsbMidiInputSelector extends UsbMidiInputSelector {
    private Context mContext;
    private InputSelectedProtocol mProtocol;
    private MidiReceiver mReceiver;

    public interface InputSelectedProtocol
    {
        void onStarted();
        void onFailed();
        void onNoSelection();
    }
    // Constructor
    public LegacyUsbMidiInputSelector()
    {
        super();
    }

    public void init(Context context, UsbMidiDevice device, InputSelectedProtocol protocol, MidiReceiver receiver)
    {
        // The no-argument constructor sets no device, so it is assigned here on the field
        // inherited from the base selector.
        super.device = device;
        mContext = context;
        mProtocol = protocol;
        mReceiver = receiver;
    }

    @Override
    protected void onInputSelected(UsbMidiDevice.UsbMidiInput input, UsbMidiDevice device, int iface, int index) {
        Toast.makeText(mContext, "Input selection: Interface " + iface + ", Input " + index, Toast.LENGTH_SHORT).show();
        // The receiver is attached before start so that messages arriving once the input runs
        // already have a target.
        input.setReceiver(mReceiver);
        try {
            input.start();
            // onStarted runs only when start returned without throwing; both exception types below
            // map to onFailed.
            if (mProtocol != null)
            {
                mProtocol.onStarted();
            }
        } catch (DeviceNotConnectedException e) {
            Toast.makeText(mContext, "MIDI device has been disconnected", Toast.LENGTH_SHORT).show();
            if (mProtocol != null)
            {
                mProtocol.onFailed();
            }
        } catch (InterfaceNotAvailableException e) {
            Toast.makeText(mContext, "MIDI interface is unavailable", Toast.LENGTH_SHORT).show();
            if (mProtocol != null)
            {
                mProtocol.onFailed();
            }
        }
    }

    @Override
    protected void onNoSelection(UsbMidiDevice device) {
        Toast.makeText(mContext, "No input selected", Toast.LENGTH_SHORT).show();
        if (mProtocol != null)
        {
            mProtocol.onNoSelection();
        }
    }
}
