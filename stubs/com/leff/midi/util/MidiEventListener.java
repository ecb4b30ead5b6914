// Stand-in for the MIDI file library (com.leff.midi): receives the events a MidiProcessor plays.
package com.leff.midi.util;

import com.leff.midi.event.MidiEvent;

public interface MidiEventListener {
    void onStart(boolean fromBeginning);

    /**
     * ms is the event's time from the start of the file.
     */
    void onEvent(MidiEvent event, long ms);

    /**
     * finished is true when the end of the file was reached, false when stopped.
     */
    void onStop(boolean finished);
}
