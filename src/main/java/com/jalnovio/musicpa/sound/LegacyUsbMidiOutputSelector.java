/*
 * Wraps the library's USB MIDI output selection dialog; init supplies the context for toasts, the
 * device whose outputs are offered, and a callback. A chosen output's MidiReceiver is handed to
 * the callback. A disconnected device, an unavailable interface or no selection only shows a
 * toast, so the callback never hears of them.
 */
package com.jalnovio.musicpa.sound;

import android.content.Context;
import android.widget.Toast;

import com.noisepages.nettoyeur.midi.MidiReceiver;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;
import com.noisepages.nettoyeur.usb.midi.util.UsbMidiOutputSelector;

/**
 * Interface based version of the USB MIDI output selection dialog.
 */
public class LegacyUsbMidiOutputSelector extends UsbMidiOutputSelector {

    public interface OutputSelectedProtocol
    {
        void onOutputSelected(MidiReceiver output);
    }
    private Context mContext;
    private OutputSelectedProtocol protocol;
    public LegacyUsbMidiOutputSelector()
    {
        super();
    }

    public void init(Context context, UsbMidiDevice device, OutputSelectedProtocol protocol)
    {
        mContext = context;
        super.device = device;
        this.protocol = protocol;
    }

    @Override
    protected void onOutputSelected(UsbMidiDevice.UsbMidiOutput output, UsbMidiDevice device, int iface, int index) {
        Toast.makeText(mContext, "Output selection: Interface " + iface + ", Output " + index, Toast.LENGTH_SHORT).show();
        try
        {
            if (protocol != null)
            {
                // getMidiOut is evaluated before the callback runs, so if it throws, the callback
                // is skipped and only a toast appears.
                protocol.onOutputSelected(output.getMidiOut());
            }
        } catch (DeviceNotConnectedException e) {
            Toast.makeText(mContext, "MIDI device has been disconnected", Toast.LENGTH_SHORT).show();
        } catch (InterfaceNotAvailableException e) {
            Toast.makeText(mContext, "MIDI interface is unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNoSelection(UsbMidiDevice device) {
        // Unlike the input selector, no callback is invoked when nothing is chosen.
        Toast.makeText(mContext, "No output selected", Toast.LENGTH_SHORT).show();
    }
}
