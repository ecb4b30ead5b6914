/*
 * Runs the app's own virtual MIDI device as a MidiDeviceService. Bytes written to its input port
 * go to a MusicPAMidiReceiver whose listener only logs note events. sendMessage forwards bytes to
 * every receiver connected to the service's output ports, and MidiEngineMarshmallow uses this to
 * mirror its messages. The live instance is reached through a static field once onCreate has run,
 * and the receiver's start and stop follow whether input port 0 is open.
 */
package com.jalnovio.musicpa.sound;

import android.annotation.TargetApi;
import android.media.midi.MidiDeviceService;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiReceiver;
import android.util.Log;

import java.io.IOException;

@TargetApi(23)
public class MusicPAMidiDeviceService extends MidiDeviceService {
    /**
     * Set in onCreate, so Instance() is null until the service has been created.
     */
    private static MusicPAMidiDeviceService mInstance = null;
    private MusicPAMidiReceiver mReceiver;
    private boolean synthStarted = false;

    public static MusicPAMidiDeviceService Instance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mReceiver == null) {
            mReceiver = new MusicPAMidiReceiver(this.getApplicationContext());
        }
        mInstance = this;
        mReceiver.setInputListener(new MidiInputListener() {
            @Override
            public void onKeyUp(int channel, int note, int velocity, long timestamp) {
                Log.d("MusicPAMidiDeviceService", "Key Up " + channel + " " + note + " " + velocity);
            }

            @Override
            public void onKeyDown(int channel, int note, int velocity, long timestamp) {
                Log.d("MusicPAMidiDeviceService", "Key Down " + channel + " " + note + " " + velocity);
            }
        });
    }

    @Override
    public void onDestroy() {
        mReceiver.stop();
        super.onDestroy();
    }

    public void sendNoteOn(int channel, int note, int velocity) {
        byte[] buffer = new byte[3];
        // channel is added to the status without masking, so it must be 0 to 15. Example: channel
        // 2 gives 0x92.
        buffer[0] = (byte) (0x90 + channel);
        buffer[1] = (byte) note;
        buffer[2] = (byte) velocity;

        sendMessage(buffer, 0, 3);
    }

    public void sendNoteOff(int channel, int note, int velocity) {
        byte[] buffer = new byte[3];
        buffer[0] = (byte) (0x80 + channel);
        buffer[1] = (byte) note;
        buffer[2] = (byte) velocity;

        sendMessage(buffer, 0, 3);
    }

    public void sendProgramChange(int channel, int program) {
        byte[] buffer = new byte[2];
        buffer[0] = (byte) (0xC0 + channel);
        buffer[1] = (byte) program;

        sendMessage(buffer, 0, 2);
    }

    public void sendMessage(byte[] buffer, int offset, int count) {
        // Only receivers currently connected to this service's output ports get the bytes; with
        // none connected, the message goes nowhere.
        MidiReceiver[] receivers = getOutputPortReceivers();
        for (MidiReceiver receiver : receivers) {
            try {
                receiver.send(buffer, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public MidiReceiver[] onGetInputPortReceivers() {
        // Every byte sent into the service's input port is passed to this one receiver.
        return new MidiReceiver[] {mReceiver};
    }

    @Override
    public void onDeviceStatusChanged(MidiDeviceStatus status) {
        // The flag makes start and stop run only on a change, so repeated status updates in the
        // same state do nothing.
        if (status.isInputPortOpen(0) && !synthStarted) {
            mReceiver.start();
            synthStarted = true;
        } else if (!status.isInputPortOpen(0) && synthStarted) {
            mReceiver.stop();
            synthStarted = false;
        }
    }
}
