/*
 * Contract for a MIDI connection: discovering devices and closing, querying state, listeners for
 * incoming keys and connection changes, and sending note on, note off and program change with a
 * time.
 */
package com.jalnovio.musicpa.sound;

public interface IMidiEngine {
    void close();

    boolean userDisabled();

    boolean hasMidiDevice();

    boolean hasMidiOut();

    boolean hasMidiIn();

    void setMidiInputListener(MidiInputListener listener);

    void setStatusListener(MidiEngineStatusListener statusListener);

    void findUsbMidiDevices();

    String getStatus();

    void sendNoteOn(int channel, int key, int velocity, long timeInMillis);

    void sendNoteOff(int channel, int key, int velocity, long timeInMillis);

    void sendProgramChange(int channel, int program, long timeInMillis);
}
