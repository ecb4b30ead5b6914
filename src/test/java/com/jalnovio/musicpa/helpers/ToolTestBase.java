package com.jalnovio.musicpa.helpers;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.jalnovio.musicpa.data.InstrumentKey;

import org.junit.Before;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts on Home and records the MIDI messages the app sends. The helpers, data and instruments
 * are instrumented so that their clock (touch times, long presses) follows idle(ms).
 */
@Config(instrumentedPackages = {
        "com.jalnovio.musicpa.helpers", "com.jalnovio.musicpa.data", "com.jalnovio.musicpa.instruments"})
public abstract class ToolTestBase extends AppTestBase {

    @Before
    public void spyOnMidi() {
        recordMidi();
    }

    /** Opens a tool from Home's buttons and waits until its sounds are loaded. */
    void open(int toolButton) {
        click(toolButton);
        waitFor(() -> !AssistantContent.getSound().isInitializing());
    }

    static List<Integer> notes(List<? extends InstrumentKey> keys) {
        List<Integer> notes = new ArrayList<>();
        for (InstrumentKey key : keys) notes.add(key.Note);
        return notes;
    }
}
