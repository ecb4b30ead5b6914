/*
 * Implements the MIDI engine on the USB and Bluetooth MIDI library classes. Construction builds a
 * receiver that forwards incoming notes to the input listener on the constructing thread, and
 * installs a USB broadcast handler. findUsbMidiDevices picks a device, asking the user when
 * several are attached, and requests permission. The permission grant triggers
 * connectToMidiDevice, which opens the device and chooses an input and an output, either directly
 * or through dialogs. Notes and program changes go to the USB output and, when connected, to the
 * Bluetooth device; close removes the handler and releases the device.
 */
package com.jalnovio.musicpa.sound;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.widget.Toast;

import com.noisepages.nettoyeur.bluetooth.BluetoothSppConnection;
import com.noisepages.nettoyeur.bluetooth.BluetoothSppObserver;
import com.noisepages.nettoyeur.bluetooth.midi.BluetoothMidiDevice;
import com.noisepages.nettoyeur.midi.MidiReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbBroadcastHandler;
import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;
import com.noisepages.nettoyeur.usb.util.AsyncDeviceInfoLookup;

import java.util.List;

public class MidiEngineLegacy implements IMidiEngine {
    /**
     * The chosen USB device; null until one is picked, and reset to null on connection failure,
     * permission denial, detach or close.
     */
    private UsbMidiDevice midiDevice;
    /**
     * Outgoing port, set directly when the device has one interface with one output, otherwise
     * through the output dialog; hasMidiOut reports whether it is non-null.
     */
    private MidiReceiver midiOut;
    private BluetoothMidiDevice btMidiDevice = null;
    /**
     * Attached to the chosen USB input port; its note callbacks post to a Handler, so listeners
     * run on the thread that constructed the engine.
     */
    private MidiReceiver receiver;
    private BluetoothSppObserver mBTObserver;

    private MidiInputListener mMidiListener;
    private MidiEngineStatusListener mMidiStatusListener;
    Activity mContext;
    /**
     * Set once an input port has started. hasMidiIn also needs midiDevice to be non-null, so after
     * a detach it reports false even though this flag is not cleared.
     */
    private boolean mHasMidiIn = false;
    /**
     * Set when permission is denied for the chosen device and never cleared in this class. From
     * then on findUsbMidiDevices does nothing and getStatus reports only the refusal.
     */
    private boolean mUserRefused = false;

    /**
     * Must run on a thread with a Looper, because the no-argument Handler below binds to it; the
     * USB broadcast handler installed here is removed by close.
     */
    public MidiEngineLegacy(Activity context)
    {
        mContext = context;

        mBTObserver = new BluetoothSppObserver() {
            @Override
            public void onConnectionFailed() {

            }
            @Override
            public void onConnectionLost() {

            }

            @Override
            public void onDeviceConnected(BluetoothDevice device) {

            }
        };

        // Install the handler for handling midi data
        Handler handler = new Handler();
        receiver = new MidiReceiver() {
            @Override
            public void onNoteOn(int chan, int key, int velocity) {
                // The time is taken as the message arrives, before posting, so listener timestamps
                // leave out any queueing delay on the handler's thread.
                long timestamp = System.currentTimeMillis();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Detect the velocity; a note on with zero velocity is a key release
                        if (velocity > 0)
                        {
                            if (mMidiListener != null)
                            {
                                mMidiListener.onKeyDown(chan, key, velocity, timestamp);
                            }
                        } else if (mMidiListener != null)
                        {
                            // A zero-velocity note on is passed on as a release with velocity 0,
                            // e.g. key 60 at velocity 0 becomes onKeyUp(chan, 60, 0, time).
                            mMidiListener.onKeyUp(chan, key, 0, timestamp);
                        }
                    }
                });
            }

            @Override
            public void onNoteOff(int chan, int key, int velocity) {
                long timestamp = System.currentTimeMillis();
                handler.post(new Runnable() {
                    public void run() {

                        if (mMidiListener != null)
                        {
                            mMidiListener.onKeyUp(chan, key, velocity, timestamp);
                        }
                    }
                });
            }
            // Aftertouch, control change, pitch bend, poly aftertouch, program change and raw
            // bytes from the device are dropped.
            @Override
            public void onAftertouch(int chan, int value) {

            }
            @Override
            public void onControlChange(int chan, int controller, int value) {

            }
            @Override
            public void onPitchBend(int chan, int value) {

            }
            @Override
            public void onPolyAftertouch(int chan, int key, int velocity) {

            }
            @Override
            public void onProgramChange(int chan, int program) {

            }
            @Override
            public void onRawByte(byte b) {

            }
            @Override
            public boolean beginBlock() {
                return false;
            }
            @Override
            public void endBlock() {

            }
        };

        // Install hooks for supporting permissions to USB devices.
        setupPermissionHandler();
    }

    /**
     * Builds a multi-line report. After a permission refusal it holds only the refusal message.
     * Otherwise it gives the USB device info, per-interface port counts and connection state, then
     * the Bluetooth state.
     */
    @Override
    public String getStatus()
    {
        String str;
        if (mUserRefused)
        {
            str = "User refused permission";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("MidiDevice status\n");
            if ((midiDevice == null) && (btMidiDevice == null)) {
                sb.append("No MIDI device found\n");
            } else {
                if (midiDevice != null) {
                    sb.append(midiDevice.getCurrentDeviceInfo().toString() + "\n");
                    sb.append(midiDevice.getInterfaces().size() + " interfaces:\n");
                    // Each interface adds two lines, e.g. one interface with 1 input and 2 outputs
                    // adds "1 inputs" then "2 outputs".
                    for (int i = 0; i < midiDevice.getInterfaces().size(); i++) {
                        UsbMidiDevice.UsbMidiInterface mi = midiDevice.getInterfaces().get(i);
                        sb.append(mi.getInputs().size() + " inputs\n");
                        sb.append(mi.getOutputs().size() + " outputs\n");
                    }

                    sb.append("\n");
                    sb.append("Connection status:\n");
                    // Input reads as connected only after an input port started and the device is
                    // still held; output only while an output receiver is held.
                    sb.append("Input " + (hasMidiIn() ? " connected" : "disconnected") + "\n");
                    sb.append("Output " + (hasMidiOut() ? " connected" : "disconnected") + "\n");
                }
                if (btMidiDevice != null) {
                    if (btMidiDevice.getConnectionState() == BluetoothSppConnection.State.CONNECTED) {
                        sb.append("Bluetooth Connected");
                    } else if (btMidiDevice.getConnectionState() == BluetoothSppConnection.State.CONNECTING) {
                        sb.append("Bluetooth Connecting...");
                    } else {
                        sb.append("Bluetooth Disconnected");
                    }
                }
            }

            str = sb.toString();
        }
        return str;
    }


    /**
     * Does nothing after a permission refusal. If a device is already chosen, it only opens that
     * device when it is not connected. Otherwise it lists the attached USB MIDI devices, runs an
     * asynchronous info lookup, then takes the single device or asks the user to choose one, and
     * requests permission.
     */
    @Override
    public void findUsbMidiDevices()
    {
        if (!mUserRefused) {
            if (midiDevice != null) {
                // A chosen but unconnected device is opened straight away, with no new permission
                // request.
                if (!midiDevice.isConnected()) {
                    connectToMidiDevice();
                }
            } else {
                // get all the USB MIDI device that are currently connected.
                final List<UsbMidiDevice> devices = UsbMidiDevice.getMidiDevices(mContext);
                // The lookup is started with the same devices as an array, and onLookupComplete
                // then works on the captured list.
                new AsyncDeviceInfoLookup() {
                    @Override
                    protected void onLookupComplete() {
                        // With zero devices neither branch runs, so nothing happens and midiDevice
                        // stays null.
                        if (devices.size() > 1) {
                            LegacyUsbDeviceSelector deviceSelector = new LegacyUsbDeviceSelector();
                            deviceSelector.init(devices, new LegacyUsbDeviceSelector.SelectedInterface() {
                                @Override
                                public void onDeviceSelected(UsbMidiDevice midiDevice) {
                                    // The outer field is named explicitly because the callback
                                    // parameter shadows it.
                                    MidiEngineLegacy.this.midiDevice = midiDevice;
                                    MidiEngineLegacy.this.midiDevice.requestPermission(mContext);
                                    // connectToMidiDevice() will
                                    // happen automatically when we receive the
                                    // permission grant
                                }

                                // Dismissing the dialog leaves midiDevice null, so a later call
                                // lists the devices again.
                                @Override
                                public void onNoSelection() {

                                }
                            });
                            deviceSelector.show(mContext.getFragmentManager(), null);
                        } else if (devices.size() == 1) {
                            // Select from the list of connected devices and
                            // request permission
                            // connectToMidiDevice() will then happen
                            // automatically
                            // when we receive the permission grant
                            MidiEngineLegacy.this.midiDevice = devices.get(0);
                            MidiEngineLegacy.this.midiDevice.requestPermission(mContext);
                        }
                    }
                }.execute(devices.toArray(new UsbMidiDevice[devices.size()]));
            }
        }
    }

    /**
     * Events for devices other than the chosen one are ignored through matches. A grant connects;
     * a denial marks the refusal and drops the device; a detach closes the device and tells the
     * status listener.
     */
    public void setupPermissionHandler()
    {
        UsbMidiDevice.installBroadcastHandler(mContext, new UsbBroadcastHandler() {
            @Override
            public void onPermissionGranted(UsbDevice device) {
                if (midiDevice != null && midiDevice.matches(device)) {
                    connectToMidiDevice();
                }
            }

            @Override
            public void onPermissionDenied(UsbDevice device) {
                if (midiDevice != null && midiDevice.matches(device)) {
                    mUserRefused = true;
                    // The device info is read for the message before midiDevice is cleared on the
                    // line after, so this order matters.
                    Toast.makeText(mContext,
                            "Permission denied for device " + midiDevice.getCurrentDeviceInfo(),
                            Toast.LENGTH_SHORT).show();
                    midiDevice = null;
                }
            }

            @Override
            public void onDeviceDetached(UsbDevice device) {
                if (midiDevice != null && midiDevice.matches(device)) {
                    // The device is closed before its reference is dropped, and midiOut is cleared
                    // so sends stop reaching the detached port.
                    midiDevice.close();
                    midiDevice = null;
                    midiOut = null;
                    onMidiDisconnected();
                    Toast.makeText(mContext,
                            "MIDI device disconnected", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Needs a non-null midiDevice with permission granted. It opens the device, then takes a lone
     * output and a lone input on a single interface directly, and uses dialogs otherwise. Input
     * handling may then raise the output dialog when no output is open yet.
     */
    protected void connectToMidiDevice()
    {
        try {
            midiDevice.open(mContext);
        } catch (ConnectionFailedException e) {
            Toast.makeText(mContext, "USB connection failed", Toast.LENGTH_SHORT).show();
            // The device is forgotten on failure, so the next findUsbMidiDevices lists devices
            // again.
            midiDevice = null;
            return;
        }

        // Open the MIDI output port
        final LegacyUsbMidiOutputSelector outputSelector = new LegacyUsbMidiOutputSelector();
        // The output dialog is prepared up front so each input path below can raise it; its
        // callback stores the receiver and reports the output as connected.
        outputSelector.init(mContext, midiDevice, new LegacyUsbMidiOutputSelector.OutputSelectedProtocol() {
            @Override
            public void onOutputSelected(MidiReceiver output) {
                midiOut = output;
                onMidiConnected(true);
            }
        });
        // Only a single interface with a single output is taken automatically; any other layout
        // leaves output selection to the dialog raised once the input is handled below.
        if (midiDevice.getInterfaces().size() == 1 &&
                midiDevice.getInterfaces().get(0).getOutputs().size() == 1) {
            // if the device has just one MIDI output, use it
            try {
                // If getMidiOut throws, midiOut stays null, so the input step below may still
                // offer the output dialog.
                midiOut = midiDevice.getInterfaces().get(0).getOutputs().get(0).getMidiOut();
                onMidiConnected(true);
            } catch (DeviceNotConnectedException e) {
                Toast.makeText(mContext, "MIDI device has been disconnected", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (InterfaceNotAvailableException e) {
                Toast.makeText(mContext, "MIDI interface is unavailable", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        // Open the MIDI input port

        if (midiDevice.getInterfaces().size() == 1 &&
                midiDevice.getInterfaces().get(0).getInputs().size() == 1) {
            // if the device has just one MIDI input, use it
            midiDevice.getInterfaces().get(0).getInputs().get(0).setReceiver(receiver);
            try {
                // The receiver was attached just before start, so the first incoming notes already
                // reach the input listener through the handler.
                midiDevice.getInterfaces().get(0).getInputs().get(0).start();
                // Input connection is reported before mHasMidiIn is set, so a status listener that
                // queries hasMidiIn during this callback still sees false.
                onMidiConnected(false);
                mHasMidiIn = true;
                // Ask the output selector if no output is open yet
                if (midiOut == null) {
                    // Example: a device with one interface holding one input and two outputs gets
                    // its input started here and its output chosen by dialog.
                    outputSelector.show(mContext.getFragmentManager(), null);
                }
            } catch (DeviceNotConnectedException e) {
                Toast.makeText(mContext, "MIDI device has been disconnected", Toast.LENGTH_SHORT).show();
                mHasMidiIn = false;
            } catch (InterfaceNotAvailableException e) {
                Toast.makeText(mContext, "MIDI interface is unavailable", Toast.LENGTH_SHORT).show();
                mHasMidiIn = false;
            }
        } else {
            // Devices with several interfaces or inputs, or with no input, go through the input
            // dialog, and its callbacks decide whether to raise the output dialog.
            final LegacyUsbMidiInputSelector inputSelector = new LegacyUsbMidiInputSelector();
            inputSelector.init(mContext, midiDevice, new LegacyUsbMidiInputSelector.InputSelectedProtocol() {
                @Override
                public void onFailed() {
                    // failed to open the MIDI input port
                    mHasMidiIn = false;
                    if (midiOut == null) {
                        outputSelector.show(mContext.getFragmentManager(), null);
                    }
                }

                // The output dialog is raised here even if an output was already taken directly.
                @Override
                public void onNoSelection() {
                    // no selection. This is ok
                    // Ask the output selector
                    outputSelector.show(mContext.getFragmentManager(), null);
                }

                @Override
                public void onStarted() {
                    // successfully opened the MIDI input port
                    onMidiConnected(false);
                    // As in the direct path, the status listener is notified before the flag is
                    // set.
                    mHasMidiIn = true;
                    // Ask the output selector if no output is open yet
                    if (midiOut == null) {

                        outputSelector.show(mContext.getFragmentManager(), null);
                    }
                }
            },receiver);
            try {
                // show can throw IllegalStateException when the activity no longer allows fragment
                // transactions; the input then stays unselected and no output dialog follows from
                // here.
                inputSelector.show(mContext.getFragmentManager(), null);
            } catch (IllegalStateException e) {
                // ignore when the dialog cannot be shown
            }
        }
    }

    /**
     * Forwards to the status listener, if any: true reports an output connection, false an input
     * connection.
     */
    private void onMidiConnected(boolean isOutput)
    {
        if (mMidiStatusListener != null)
        {
            if (isOutput) {
                mMidiStatusListener.onMidiOutputConnected();
            } else {
                mMidiStatusListener.onMidiInputConnected();
            }
        }
    }

    private void onMidiDisconnected()
    {
        if (mMidiStatusListener != null)
        {
            mMidiStatusListener.onMidiDisconnected();
        }
    }

    @Override
    public void setMidiInputListener(MidiInputListener listener)
    {
        mMidiListener = listener;
    }

    @Override
    public void setStatusListener(MidiEngineStatusListener listener)
    {
        mMidiStatusListener = listener;
    }

    /**
     * Removes the broadcast handler installed by the constructor and releases any USB device. No
     * disconnect is reported to the status listener, and mHasMidiIn keeps its value.
     */
    @Override
    public void close()
    {
        UsbMidiDevice.uninstallBroadcastHandler(mContext);
        if (midiDevice != null) {
            midiDevice.close();
            midiDevice = null;
            midiOut = null;
        }
    }

    /**
     * The timestamp is unused; the message goes out at once to the USB output if open, and to the
     * Bluetooth output only when its state is CONNECTED. With neither, nothing is sent.
     */
    @Override
    public void sendNoteOn(int channel, int key, int velocity, long timestamp)
    {
        if (midiOut != null)
        {
            midiOut.onNoteOn(channel, key, velocity);
        }
        if (btMidiDevice != null && (btMidiDevice.getConnectionState() == BluetoothSppConnection.State.CONNECTED) && (btMidiDevice.getMidiOut() != null)) {
            btMidiDevice.getMidiOut().onNoteOn(channel, key, velocity);
        }
    }

    @Override
    public void sendNoteOff(int channel, int key, int velocity, long timestamp)
    {
        if (midiOut != null)
        {
            midiOut.onNoteOff(channel, key, velocity);
        }
        if (btMidiDevice != null && (btMidiDevice.getConnectionState() == BluetoothSppConnection.State.CONNECTED) && (btMidiDevice.getMidiOut() != null)) {
            btMidiDevice.getMidiOut().onNoteOff(channel, key, velocity);
        }
    }

    /**
     * Same routing as sendNoteOn: USB output when open, Bluetooth only when connected with an
     * output.
     */
    @Override
    public void sendProgramChange(int channel, int program, long timeInMillis)
    {
        if (midiOut != null)
        {
            midiOut.onProgramChange(channel, program);
        }
        if (btMidiDevice != null && (btMidiDevice.getConnectionState() == BluetoothSppConnection.State.CONNECTED) && (btMidiDevice.getMidiOut() != null)) {
            btMidiDevice.getMidiOut().onProgramChange(channel, program);
        }
    }

    /**
     * True as soon as a USB device is chosen, even before permission or connection; for Bluetooth
     * it needs an output receiver.
     */
    @Override
    public boolean hasMidiDevice()
    {
        return (midiDevice != null || (btMidiDevice != null && (btMidiDevice.getMidiOut() != null)));
    }

    @Override
    public boolean hasMidiOut()
    {
        return (midiOut != null);
    }
    @Override
    public boolean hasMidiIn()
    {
        return (midiDevice != null && mHasMidiIn);
    }
    @Override
    public boolean userDisabled()
    {
        return mUserRefused;
    }

}
