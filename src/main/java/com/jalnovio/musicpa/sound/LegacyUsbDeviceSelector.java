package com.jalnovio.musicpa.sound;

import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;
import com.noisepages.nettoyeur.usb.util.UsbDeviceSelector;

import java.util.List;

/**
 * A modal dialog that enables the user to select a USB MIDI device.
 * <p>
 * The result is passed to the {@link SelectedInterface} given in init.
 */
public class LegacyUsbDeviceSelector extends UsbDeviceSelector<UsbMidiDevice> {
    private SelectedInterface mDelegate;
    public LegacyUsbDeviceSelector()
    {
        super();
    }

    /**
     * Call before showing the dialog so it has the device list and a delegate; with a null
     * delegate both selection callbacks do nothing.
     */
    public void init(List<UsbMidiDevice> deviceInfos, SelectedInterface delegate)
    {
        super.init(deviceInfos);
        mDelegate = delegate;
    }

    @Override
    protected void onDeviceSelected(UsbMidiDevice deviceInfo) {
        if (mDelegate != null)
        {
            mDelegate.onDeviceSelected(deviceInfo);
        }
    }

    @Override
    protected void onNoSelection() {
        if (mDelegate != null)
        {
            mDelegate.onNoSelection();
        }
    }

    public interface SelectedInterface {
        void onDeviceSelected(UsbMidiDevice midiDevice);
        void onNoSelection();
    }


}
