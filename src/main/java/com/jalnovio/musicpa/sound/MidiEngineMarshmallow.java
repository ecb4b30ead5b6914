/*
 * Connects the app to Android MIDI devices through MidiManager and sends outgoing channel messages
 * to them. findUsbMidiDevices opens each device reported at the time, except the app's own virtual
 * one. It then registers a callback that opens devices added later and closes removed ones.
 * Outgoing bytes go to each opened device input port and to the running MusicPAMidiDeviceService,
 * while each opened device output port feeds one shared MusicPAMidiReceiver. Device opens complete
 * later on a main-looper handler, and close() unregisters the callback, closes all ports and
 * devices, and allows a new search.
 */
package com.jalnovio.musicpa.sound;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(23)
class MidiEngineMarshmallow implements IMidiEngine{
    private MusicPAMidiReceiver mReceiver;
    private Activity mContext;
    private MidiEngineStatusListener mStatusListener;
    private Handler mHandler;
    /**
     * Keyed by device. The value is the device's input port, which this app writes into, so it
     * counts as an output. openPort and closeOutputPort keep its keys in step with
     * mOutputMidiDevices.
     */
    protected HashMap<MidiDeviceInfo, MidiInputPort> mOutputDevices = new HashMap<>();
    /**
     * Device output ports that this app reads from, each connected to mReceiver.
     */
    protected HashMap<MidiDeviceInfo, MidiOutputPort> mInputDevices = new HashMap<>();
    /**
     * Reset by close(), so a later findUsbMidiDevices scans again and registers a fresh callback.
     */
    private boolean mDevicesSearched = false;
    /**
     * Each opened MidiDevice is kept so closing a port can also close its device. A device opened
     * in both directions is opened twice and has an entry in each map.
     */
    private HashMap<MidiDeviceInfo, MidiDevice> mOutputMidiDevices = new HashMap<>();
    private HashMap<MidiDeviceInfo, MidiDevice> mInputMidiDevices = new HashMap<>();
    private MidiManager.DeviceCallback mDeviceCallback;

    public MidiEngineMarshmallow(Activity context) {
        super();
        mContext = context;
        // Device-open results and add/remove callbacks are delivered on this handler, so they run
        // on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        // One receiver is shared by every input device, so bytes from several devices go through
        // the same parser state.
        mReceiver = new MusicPAMidiReceiver(context);
    }

    public void setMidiInputListener(MidiInputListener listener) {
        mReceiver.setInputListener(listener);

    }

    public void setStatusListener(MidiEngineStatusListener listener) {
        mStatusListener = listener;
    }

    /**
     * The callback is unregistered first, so no device is reopened while ports are being closed.
     * Each closed port fires one onMidiDisconnected.
     */
    public void close(){
        if (mDeviceCallback != null) {
            MidiManager midiManager = (MidiManager) mContext.getSystemService(Context.MIDI_SERVICE);
            midiManager.unregisterDeviceCallback(mDeviceCallback);
            mDeviceCallback = null;
        }
        mDevicesSearched = false;
        // The keys are copied because closeOutputPort removes entries, and removing them while
        // iterating the live key set would throw ConcurrentModificationException.
        ArrayList<MidiDeviceInfo> outputInfos = new ArrayList<>(mOutputDevices.keySet());
        for (MidiDeviceInfo info : outputInfos ) {
            closeOutputPort(info);
        }
        ArrayList<MidiDeviceInfo> inputInfos = new ArrayList<>(mInputDevices.keySet());
        for (MidiDeviceInfo info : inputInfos ) {
            closeInputPort(info);
        }
    }

    /**
     * A failed send on one port is logged, and the loop goes on to the remaining ports.
     */
    private void sendMessage(byte[] buffer, int offset, int numBytes, long timeStamp){
        // Send to the virtual MIDI device service
        if (MusicPAMidiDeviceService.Instance() != null) {
            MusicPAMidiDeviceService.Instance().sendMessage(buffer, offset, numBytes);
        }
        // Send to the connected MIDI devices
        for (MidiInputPort inputPort : mOutputDevices.values()) {
            if (inputPort != null) {
                try {
                    inputPort.send(buffer, offset, numBytes, timeStamp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * op gives the high nibble and the low four bits of channel give the low nibble. Example: op
     * 0x90, channel 3 and params 60, 100 give 0x93, 0x3C, 0x64, and channel 17 becomes 1. Each
     * param is cast to one byte.
     */
    private void sendMessage(long timeStamp, int op, int channel, int... params) {
        byte[] buffer = new byte[params.length + 1];
        buffer[0] = (byte) ((op) | (channel & 0x0f));

        for (int i = 0; i < params.length; i++){
            buffer[i+1] = (byte)(params[i]);
        }

        sendMessage(buffer, 0, buffer.length, timeStamp);
    }

    public void sendNoteOn(int channel, int note, int velocity, long timeStamp) {
        sendMessage(timeStamp, 0x90, channel, note, velocity);
    }

    public void sendNoteOff(int channel, int note, int velocity, long timeStamp) {
        sendMessage(timeStamp, 0x80, channel, note, velocity);
    }

    public void sendProgramChange(int channel, int program, long timeStamp) {
        // Program change has a single data byte, so the buffer is two bytes long.
        sendMessage(timeStamp, 0xC0, channel, program);
    }

    public boolean hasMidiDevice() {
        return hasMidiIn() || hasMidiOut();
    }

    public boolean hasMidiOut() {
        return mOutputDevices.size() > 0;
    }

    public boolean hasMidiIn() {
        return mInputDevices.size() > 0;
    }

    public boolean userDisabled() {
        return false;
    }

    public void findUsbMidiDevices(){
        // Runs once until close(); devices added later come through the callback registered here.
        // Ports are opened asynchronously, so both maps can still be empty right after this returns.
        if (!mDevicesSearched) {
            mDevicesSearched = true;
            MidiManager midiManager = (MidiManager) mContext.getSystemService(Context.MIDI_SERVICE);
            MidiDeviceInfo[] infos = midiManager.getDevices();
            for (MidiDeviceInfo info : infos) {
                openPort(info);
            }

            mDeviceCallback = new MidiManager.DeviceCallback() {
                @Override
                public void onDeviceAdded(MidiDeviceInfo info) {
                    openPort(info);
                }

                @Override
                public void onDeviceRemoved(MidiDeviceInfo info) {
                    // A removed device may have been opened in either direction or both, so both
                    // closes are tried; each does nothing for an unknown device.
                    closeOutputPort(info);
                    closeInputPort(info);
                }
            };
            midiManager.registerDeviceCallback(mDeviceCallback, mHandler);
        }
    }
    /**
     * Does nothing for an unknown device. Otherwise it closes the port and its device, removes the
     * entry and sends one onMidiDisconnected.
     */
    protected void closeOutputPort(MidiDeviceInfo info) {
        if (mOutputDevices.containsKey(info)) {
            closeQuietly(mOutputDevices.get(info));
            closeQuietly(mOutputMidiDevices.remove(info));
            mOutputDevices.remove(info);
            if (mStatusListener != null) {
                mStatusListener.onMidiDisconnected();
            }
        }
    }

    /**
     * Counterpart of closeOutputPort for the device output ports that feed mReceiver.
     */
    protected void closeInputPort(MidiDeviceInfo info) {
        if (mInputDevices.containsKey(info)) {
            closeQuietly(mInputDevices.get(info));
            closeQuietly(mInputMidiDevices.remove(info));
            mInputDevices.remove(info);
            if (mStatusListener != null) {
                mStatusListener.onMidiDisconnected();
            }
        }
    }

    /**
     * A null is skipped, so a missing device entry is harmless. An IOException is logged instead
     * of thrown, so the caller still removes the entry.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the device once per direction. Only port 0 is opened in each direction, so each map
     * holds at most one port per device, and a later callback for the same device replaces the
     * entry.
     */
    private void openPort(final MidiDeviceInfo info) {
        MidiManager midiManager = (MidiManager) mContext.getSystemService(Context.MIDI_SERVICE);
        String manufacturer = info.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
        String product = info.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
        // A device is skipped only when both manufacturer and product match; any other device is
        // logged and its ports are inspected.
        if (manufacturer != null && manufacturer.equals("JalnoVio"))
            if (product != null && product.equals("MusicPA")) {
                // Our own virtual device: its output mirrors ours, so it would echo our notes back.
                return;
            }
        Log.d("MidiEngineMarshmallow", manufacturer + "." + product);
        MidiDeviceInfo.PortInfo[] ports = info.getPorts();
        // These flags prevent a second openDevice in the same direction when a device lists
        // several ports of one type.
        boolean openedInputType = false;
        boolean openedOutputType = false;
        for (MidiDeviceInfo.PortInfo port : ports) {
            // A TYPE_INPUT port is one the app sends into, so it lands in mOutputDevices.
            if (!openedInputType && port.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                openedInputType = true;
                // openDevice answers asynchronously on mHandler. A null device means the open
                // failed, and nothing is stored.
                midiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
                    @Override
                    public void onDeviceOpened(MidiDevice device) {
                        if (device != null) {
                            MidiInputPort inputPort = device.openInputPort(0);
                            mOutputDevices.put(info, inputPort);
                            mOutputMidiDevices.put(info, device);
                            if (mStatusListener != null) {
                                mStatusListener.onMidiOutputConnected();
                            }
                        }
                    }
                }, mHandler);
            } else if (!openedOutputType && port.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                openedOutputType = true;
                midiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
                    @Override
                    public void onDeviceOpened(MidiDevice device) {
                        if (device != null) {
                            MidiOutputPort outputPort = device.openOutputPort(0);
                            mInputDevices.put(info, outputPort);
                            mInputMidiDevices.put(info, device);
                            // Connecting routes this device's incoming bytes into the shared
                            // receiver, which turns them into key events.
                            outputPort.connect(mReceiver);
                            if (mStatusListener != null) {
                                mStatusListener.onMidiInputConnected();
                            }
                        }
                    }
                }, mHandler);
            }
        }
    }

    @Override
    public String getStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("Midi Status (");
        sb.append("Android Marshmallow");
        sb.append("):\n");

        if (mInputDevices.size() > 0) {
            for (MidiDeviceInfo info : mInputDevices.keySet()) {
                sb.append("Input connected to ");
                // The manufacturer and its dot are printed only when present. The product is
                // appended as it is.
                if(info.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) != null)
                    sb.append(info.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) + ".");
                sb.append(info.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT) + "\n");
            }
        } else {
            sb.append("Input disconnected\n");
        }
        if (mOutputDevices.size() > 0) {
            for (MidiDeviceInfo info : mOutputDevices.keySet()) {
                sb.append("Output connected to ");
                if(info.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) != null)
                    sb.append(info.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) + ".");
                sb.append(info.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT) + "\n");
            }
        } else {
            sb.append("Output disconnected\n");
        }

        // The service line appears only while the static instance is set.
        if (MusicPAMidiDeviceService.Instance() != null) {
            sb.append("Virtual MIDI device service running\n");

        }

        return sb.toString();
    }

}
