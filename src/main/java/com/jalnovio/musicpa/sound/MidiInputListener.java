/*
 * Receives parsed note events, which MusicPAMidiReceiver posts on the main thread.
 */
package com.jalnovio.musicpa.sound;

public interface  MidiInputListener {
    public void onKeyUp(int channel, int note, int velocity, long timestamp);
    public void onKeyDown(int channel, int note, int velocity, long timestamp);
}
