// Stand-in for the MIDI file library (com.leff.midi): a track of timed events.
package com.leff.midi;

import com.leff.midi.event.MidiEvent;

import java.util.ArrayList;

/**
 * Events in tick order; events on the same tick stay in the order they were inserted.
 */
public class MidiTrack {
    private final ArrayList<MidiEvent> mEvents = new ArrayList<>();

    public ArrayList<MidiEvent> getEvents() {
        return mEvents;
    }

    public void insertEvent(MidiEvent event) {
        int i = mEvents.size();
        while (i > 0 && mEvents.get(i - 1).getTick() > event.getTick())
            i--;
        mEvents.add(i, event);
    }
}
