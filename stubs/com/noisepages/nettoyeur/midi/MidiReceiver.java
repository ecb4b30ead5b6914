// Stand-in for the nettoyeur USB/Bluetooth MIDI library (com.noisepages.nettoyeur), which no registry serves: only what the app calls.
package com.noisepages.nettoyeur.midi;

/**
 * Receives MIDI messages, one call per message.
 */
public interface MidiReceiver {
    void onNoteOff(int channel, int key, int velocity);
    void onNoteOn(int channel, int key, int velocity);
    void onPolyAftertouch(int channel, int key, int velocity);
    void onControlChange(int channel, int controller, int value);
    void onProgramChange(int channel, int program);
    void onAftertouch(int channel, int velocity);
    void onPitchBend(int channel, int value);
    void onRawByte(byte value);
    boolean beginBlock();
    void endBlock();
}
