/*
 * Callbacks from the MIDI engine when a direction connects or disconnects.
 */
package com.jalnovio.musicpa.sound;

public interface MidiEngineStatusListener {
    void onMidiInputConnected();
    void onMidiOutputConnected();
    void onMidiDisconnected();
}
