/*
 * Static helpers that convert MIDI timing units, pack and compare bytes, and turn MIDI events into
 * timed note spans for display. getNotesByChannel collects NoteOn, NoteOff and optionally Tempo
 * events sorted by tick. GetFallingNotes or GetFallingNotesInMs pairs those events into
 * TimedInstrumentKey spans sorted by start, Truncate shifts the spans so the first starts at zero,
 * and GetKeysSliceClamped cuts a time window out of them. Other helpers map program and channel
 * numbers to instrument categories and turn time signature events into tick sections. The only
 * shared state is two constants, and getTrackNames is the only method that needs an instance.
 */
package com.leff.midi.util;

import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.ChannelEvent;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.meta.InstrumentName;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.TimeSignature;
import com.leff.midi.event.meta.TrackName;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MidiUtil {
    /**
     * Indexed by a 0–15 nibble to give its uppercase hex digit for byteToHex.
     */
    private static final String HEX = "0123456789ABCDEF";

    // Returns the time in milliseconds that this many ticks represents
    public static long ticksToMs(long ticks, int mpqn, int resolution) {
        // The multiply runs first in long arithmetic and each division truncates, so 480 ticks at
        // mpqn 500000 and resolution 480 gives 500000*480/480/1000 = 500 ms.
        return mpqn * ticks / resolution / 1000;
    }
    /**
     * The bpm is first truncated to whole microseconds per quarter note, so the result can differ
     * slightly from an exact bpm calculation.
     */
    public static long ticksToMs(long ticks, float bpm, int resolution) {
        return ticksToMs(ticks, bpmToMpqn(bpm), resolution);
    }

    public static double msToTicks(long ms, long mpqn, int ppq) {
        // The result is fractional and is not rounded, so 500 ms at mpqn 500000 and ppq 480 gives
        // 500*1000.0*480/500000 = 480.0 ticks.
        return  ms * 1000.0 * ppq / mpqn;
    }

    public static double msToTicks(long ms, float bpm, int ppq) {
        // Goes through bpmToMpqn, so the same truncation of the tempo applies as in ticksToMs.
        return msToTicks(ms, bpmToMpqn(bpm), ppq);
    }

    // convert beats per minute to the number of microseconds per quarter note
    public static int bpmToMpqn(float bpm) {
        // The cast truncates, so 120 bpm gives 500000 and 7 bpm gives 8571428.
        return (int)(60000000.0f / bpm);
    }

    // convert microseconds per quarter note to beats per minute
    public static float mpqnToBpm(int mpqn) {
        // Inverse of bpmToMpqn in float, so 500000 gives 120.0.
        return 60000000.0f / mpqn;
    }

    // parse varying length, MSB-first bytes into an integer
    public static int bytesToInt(byte [] buff, int off, int len) {
        // Reads len bytes starting at off; for {0x01, 0x02} it gives (0x02 << 0) + (0x01 << 8) =
        // 258.
        int num = 0;
        int shift = 0;

        // start at the end and work back
        // assumes big-endian, most significant byte first
        for(int i = off + len - 1; i >= off; i--) {
            num += (buff[i] & 0xFF) << shift;
            shift += 8;
        }

        return num;
    }

    // convert the given integer into the given number of big-endian bytes
    public static byte[] intToBytes(int val, int byteCount) {
        // Produces exactly byteCount bytes with the most significant byte first; ints is only
        // scratch space.
        byte[] buffer = new byte[byteCount];

        int[] ints = new int[byteCount];

        for(int i = 0; i < byteCount; i++) {
            // a byte can only represent 0-255, so mask off everything else
            ints[i] = val & 0xFF;
            // Writing from the end puts the lowest byte in the last slot, so 258 with byteCount 3
            // becomes {0x00, 0x01, 0x02}.
            buffer[byteCount - i - 1] = (byte)ints[i];

            // shift the next byte into the LSB position and mask off the rest
            val = val >> 8;

            // if there is no more data to consume, we're done
            if(val == 0)
                break;
        }

        // Slots the loop never reached stay zero, and bytes above byteCount are dropped, so
        // 0x10203 with byteCount 2 gives {0x02, 0x03}.
        return buffer;
    }

    // see if two byte arrays are equal
    public static boolean bytesEqual(byte[] buf1, byte[] buf2, int off, int len) {
        // Only the range off to off+len is compared; an index past either array's end returns
        // false instead of throwing, and len 0 returns true.
        for(int i = off; i < off + len; i++) {
            if(i >= buf1.length || i >= buf2.length || buf1[i] != buf2[i])
                return false;
        }

        return true;
    }

    // get a subset of bytes from an array and return as a new array
    public static byte[] extractBytes(byte[] buffer, int off, int len) {
        // Returns a new array, so later changes to buffer do not show in it; System.arraycopy
        // throws if off+len runs past buffer.
        byte tmp[] = new byte[len];
        System.arraycopy(buffer, off, tmp, 0, len);
        return tmp;
    }

    public static String byteToHex(byte b){
        // Masking before the shift keeps negative bytes positive, so (byte)0xA5 gives msb 10 and
        // lsd 5, which is "A5".
        int msb = (b & 0xF0) >> 4;
        int lsd = b & 0x0F;

        return "" + HEX.charAt(msb) + HEX.charAt(lsd);
    }

    // translate a byte array into a space separated hex string
    public static String bytesToHex(byte[] b){
        // Every pair is followed by a space, including the last one; an empty array gives an empty
        // string.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < b.length; i++)
            sb.append(byteToHex(b[i])).append(" ");

        return sb.toString();
    }


    /**
     * Pairs note events by key into spans measured in ticks; it expects keys sorted by tick, as
     * getNotesByChannel returns them, and ignores every other event type.
     */
    public static ArrayList<TimedInstrumentKey> GetFallingNotes(ArrayList<MidiEvent> keys) {

        ArrayList<TimedInstrumentKey> pendingNotes = new ArrayList<TimedInstrumentKey>();
        ArrayList<TimedInstrumentKey> notes = new ArrayList<TimedInstrumentKey>();


        for (MidiEvent event : keys) {

            int key = 0;
            if (event instanceof NoteOn) {
                NoteOn note = (NoteOn) event;
                key = note.getNoteValue();
                // A second NoteOn for a key that is still pending closes the earlier note at this
                // tick and does not open a new one.
                if (FindFallingKey(pendingNotes, key) != null) {

                    TimedInstrumentKey existingKey = FindFallingKey(pendingNotes, key);
                    pendingNotes.remove(existingKey);

                    existingKey.stop = note.getTick();
                    notes.add(existingKey);
                } else {

                    pendingNotes.add(new TimedInstrumentKey(key, null, note.getTick(), 0));
                }

            }
            // A NoteOff with no pending note for its key is dropped.
            if (event instanceof NoteOff) {
                NoteOff note = (NoteOff) event;
                key = note.getNoteValue();
                TimedInstrumentKey fallingNote = FindFallingKey(pendingNotes, key);
                if (fallingNote != null) {
                    pendingNotes.remove(fallingNote);
                    fallingNote.stop = note.getTick();
                    notes.add(fallingNote);
                }
            }

        }
        // Notes never closed get a length equal to the start of the first of them that does not
        // begin at tick 0; if all begin at 0, step stays 0 and they get zero length.
        double step = 0;
        for (TimedInstrumentKey note : pendingNotes) {
            if (note.start != 0) {
                step = note.start;
                break;
            }
        }
        // With unclosed notes starting at 0, 480 and 960, step is 480, so they stop at 480, 960
        // and 1440.
        for (TimedInstrumentKey note : pendingNotes) {
            note.stop = note.start + step;
            notes.add(note);
        }
        // The difference is cast to int, so starts must lie within int range of each other to sort
        // correctly.
        Collections.sort(notes, new Comparator<TimedInstrumentKey>() {
            @Override
            public int compare(TimedInstrumentKey lhs, TimedInstrumentKey rhs) {
                return (int) (lhs.start - rhs.start);
            }
        });
        return notes;
    }


    /**
     * Same pairing as GetFallingNotes, but start and stop are in milliseconds, built up gap by gap
     * with the tempo in effect; keys must be sorted by tick, including their Tempo events.
     */
    public static ArrayList<TimedInstrumentKey> GetFallingNotesInMs(ArrayList<MidiEvent> keys,
                                                                    double speedFactor, int resolution) {

        ArrayList<TimedInstrumentKey> pendingNotes = new ArrayList<TimedInstrumentKey>();
        ArrayList<TimedInstrumentKey> notes = new ArrayList<TimedInstrumentKey>();


        // Starts at 500000 microseconds per quarter note (120 bpm) until a Tempo event appears; a
        // speedFactor above 1 lengthens every gap, so 2.0 turns a 1000 ms gap into 2000 ms.
        int mpqn = (int) (500000.0 * speedFactor);
        long timeMs = 0;
        long lastTick = 0;
        for (MidiEvent event : keys) {

            // The gap before this event is converted with the tempo from before it, so a Tempo
            // event only affects gaps after its own tick.
            timeMs += MidiUtil.ticksToMs(event.getTick() - lastTick, mpqn, resolution);
            if (event instanceof Tempo) {
                Tempo tempoEvent = (Tempo) event;

                // Each gap is truncated to whole milliseconds before being added, so rounding loss
                // grows with the number of events.
                mpqn = (int) (tempoEvent.getMpqn() * speedFactor);

            }


            int key = 0;
            if (event instanceof NoteOn) {
                NoteOn note = (NoteOn) event;
                key = note.getNoteValue();
                if (FindFallingKey(pendingNotes, key) != null) {

                    TimedInstrumentKey existingKey = FindFallingKey(pendingNotes, key);
                    pendingNotes.remove(existingKey);

                    existingKey.stop = timeMs;
                    notes.add(existingKey);
                } else {

                    pendingNotes.add(new TimedInstrumentKey(key, null, timeMs, 0));
                }

            }
            if (event instanceof NoteOff) {
                NoteOff note = (NoteOff) event;
                key = note.getNoteValue();
                TimedInstrumentKey fallingNote = FindFallingKey(pendingNotes, key);
                if (fallingNote != null) {
                    pendingNotes.remove(fallingNote);
                    fallingNote.stop = timeMs;
                    notes.add(fallingNote);
                }
            }

            // Set after the note handling so the next event's gap is measured from this event's
            // tick.
            lastTick = event.getTick();

        }
        // Unclosed notes are given a length in milliseconds by the same rule as in
        // GetFallingNotes.
        double step = 0;
        for (TimedInstrumentKey note : pendingNotes) {
            if (note.start != 0) {
                step = note.start;
                break;
            }
        }
        for (TimedInstrumentKey note : pendingNotes) {
            note.stop = note.start + step;
            notes.add(note);
        }
        Collections.sort(notes, new Comparator<TimedInstrumentKey>() {
            @Override
            public int compare(TimedInstrumentKey lhs, TimedInstrumentKey rhs) {
                return (int) (lhs.start - rhs.start);
            }
        });
        return notes;
    }

    /**
     * Returns copies of the notes overlapping the window from timeMs to timeMs+timeSpan, with
     * start and stop made relative to timeMs and clamped to 0 and timeSpan; null keys gives an
     * empty list.
     */
    public static ArrayList<TimedInstrumentKey> GetKeysSliceClamped(ArrayList<TimedInstrumentKey> keys, double timeMs, double timeSpan) {

        ArrayList<TimedInstrumentKey> timesliceNotes = new ArrayList<TimedInstrumentKey>();
        if (keys != null) {
            for (TimedInstrumentKey key : keys) {
                // Stopping at the first late start only works because keys are sorted by start.
                if (key.start > timeMs + timeSpan) break;
                // A note ending exactly at timeMs is not skipped here and is returned with zero
                // length.
                if (key.start < timeMs && key.stop < timeMs) continue;

                // With timeMs 1000 and timeSpan 500, a note from 800 to 1200 becomes 0 to 200, one
                // from 800 to 1700 becomes 0 to 500, and one from 1200 to 1700 becomes 200 to 500.
                if (key.start < timeMs && key.stop <= timeMs + timeSpan) {
                    timesliceNotes.add(new TimedInstrumentKey(key.Note, key.Origin, 0.0, key.stop - timeMs));
                    continue;
                }

                if (key.start < timeMs && key.stop > timeMs + timeSpan) {
                    timesliceNotes.add(new TimedInstrumentKey(key.Note, key.Origin, 0.0, timeSpan));
                    continue;
                }

                if (key.start >= timeMs && key.stop > timeMs + timeSpan) {
                    timesliceNotes.add(new TimedInstrumentKey(key.Note, key.Origin, key.start - timeMs, timeSpan));
                    continue;
                }

                if (key.start >= timeMs && key.stop <= timeMs + timeSpan) {
                    timesliceNotes.add(new TimedInstrumentKey(key.Note, key.Origin, key.start - timeMs, key.stop - timeMs));
                }
            }
        }
        return timesliceNotes;
    }

    /**
     * Linear search that returns the first note with this key, or null if there is none; callers
     * rely on a key appearing at most once while pending.
     */
    public static TimedInstrumentKey FindFallingKey(ArrayList<TimedInstrumentKey> notes, int note) {
        for (TimedInstrumentKey key : notes) {
            if (key.Note == note) return key;
        }
        return null;
    }


    /**
     * Collects every TrackName event in track order without removing duplicates, so a track with
     * no name adds nothing.
     */
    public ArrayList<String> getTrackNames(MidiFile file) {
        ArrayList<String> trackNames = new ArrayList<>();
        for (MidiTrack track : file.getTracks()) {
            for (MidiEvent event : track.getEvents()) {
                if (event instanceof TrackName) {
                    TrackName trackName = (TrackName) event;
                    trackNames.add(trackName.getTrackName());
                }
            }
        }
        return trackNames;
    }

    /**
     * Zero-based channel 9, which General MIDI reserves for percussion.
     */
    public static final int DRUM_CHANNEL = 9;

    /**
     * Collects InstrumentName meta events from all tracks in order, keeping duplicates.
     */
    public static ArrayList<String> getInstruments(MidiFile file) {
        ArrayList<String> instruments = new ArrayList<>();
        for (MidiTrack track : file.getTracks()) {
            for (MidiEvent event : track.getEvents()) {
                if (event instanceof InstrumentName) {
                    InstrumentName instrument = (InstrumentName) event;
                    instruments.add(instrument.getName());
                }
            }
        }
        return instruments;
    }

    /**
     * A null channels list keeps note events from every channel; Tempo events have no channel and
     * are kept only when includeTempoChanges is set.
     */
    public static ArrayList<MidiEvent> getNotesByChannel(MidiTrack track, List<Integer> channels, boolean includeTempoChanges) {
        ArrayList<MidiEvent> notes = new ArrayList<>();
        for (MidiEvent event : track.getEvents()) {
            if (event instanceof NoteOn) {
                // NoteOn and NoteOff are treated as ChannelEvent here so that their channel can be
                // read.
                ChannelEvent ce = (ChannelEvent) event;
                if (channels != null && !channels.contains(ce.getChannel())) continue;
                notes.add(event);
            } else if (event instanceof NoteOff) {
                ChannelEvent ce = (ChannelEvent) event;
                if (channels != null && !channels.contains(ce.getChannel())) continue;
                notes.add(event);

            } else if (includeTempoChanges && event instanceof Tempo) {
                notes.add(event);
            }
        }

        // Collections.sort is stable, so events on the same tick keep their order in the track.
        Collections.sort(notes, new Comparator<MidiEvent>() {
            @Override
            public int compare(MidiEvent lhs, MidiEvent rhs) {
                return (int) (lhs.getTick() - rhs.getTick());
            }
        });

        return notes;
    }

    /**
     * Merges the per-track results of the overload above, then sorts again because each track is
     * sorted only within itself.
     */
    public static ArrayList<MidiEvent> getNotesByChannel(MidiFile file, List<Integer>
            channels, boolean includeTempoChanges) {
        ArrayList<MidiEvent> notes = new ArrayList<>();
        for (MidiTrack track : file.getTracks()) {
            notes.addAll(getNotesByChannel(track, channels, includeTempoChanges));
        }

        // Because the sort is stable, events on the same tick stay in track order, earlier tracks
        // first.
        Collections.sort(notes, new Comparator<MidiEvent>() {
            @Override
            public int compare(MidiEvent lhs, MidiEvent rhs) {
                return (int) (lhs.getTick() - rhs.getTick());
            }
        });
        return notes;
    }

    /**
     * Maps each program number to the channels that select it, skipping the drum channel. A
     * channel is added once for each ProgramChange, so it can appear more than once in a list;
     * a channel that has notes but no ProgramChange is listed under program 0.
     */
    public static HashMap<Integer, ArrayList<Integer>> getChannelsByProgram(MidiFile file) {
        HashMap<Integer, ArrayList<Integer>> instruments = new HashMap<>();
        for (MidiTrack track : file.getTracks()) {
            for (MidiEvent event : track.getEvents()) {
                if (event instanceof ProgramChange) {
                    ProgramChange pc = (ProgramChange) event;
                    if (pc.getChannel() == DRUM_CHANNEL) continue;
                    ArrayList<Integer> channels = instruments.get(pc.getProgramNumber());
                    if (channels == null) {
                        channels = new ArrayList<Integer>();
                        channels.add(pc.getChannel());
                        instruments.put(pc.getProgramNumber(), channels);
                    } else {
                        channels.add(pc.getChannel());
                    }
                }
            }
        }
        // A channel with notes but no ProgramChange plays the General MIDI default, program 0.
        for (MidiEvent event : getEventsOfType(file, NoteOn.class)) {
            int channel = ((NoteOn) event).getChannel();
            // The drum channel counts as already listed so it never lands under program 0, and
            // once a channel is added to program 0's list, later NoteOns on it find it there, so
            // it is added only once.
            boolean listed = channel == DRUM_CHANNEL;
            for (ArrayList<Integer> channels : instruments.values())
                listed |= channels.contains(channel);
            if (!listed) {
                if (!instruments.containsKey(0))
                    instruments.put(0, new ArrayList<Integer>());
                instruments.get(0).add(channel);
            }
        }
        return instruments;
    }

    /**
     * Shifts every key by the first key's start, so the list should be sorted by start for all
     * starts to end up at zero or above; an empty list is left unchanged.
     */
    public static void Truncate(ArrayList<TimedInstrumentKey> keys) {
        if (keys.size() > 0) {
            double start = keys.get(0).start;
            for (TimedInstrumentKey key : keys) {
                key.start -= start;
                key.stop -= start;
            }
        }
    }

    /**
     * The 24 and 8 are the usual MIDI values for clocks per metronome click and thirty-second
     * notes per quarter note, and the event's delta is 0.
     */
    public static TimeSignature convertTimeSignature(long tick, com.jalnovio.musicpa.data.TimeSignature timeSignature) {
        return new TimeSignature(tick, 0, timeSignature.Numerator, timeSignature.Denominator,
                24, 8);
    }

    /**
     * Builds one section per distinct time signature tick, each running until the next section
     * starts and the last one until totalDurationInTicks; every element must be a TimeSignature
     * event.
     */
    public static ArrayList<SectionDef> getSectionsFromTimeSignatures(ArrayList<MidiEvent> timeSignatures,
                                                                      int totalDurationInTicks) {
        ArrayList<SectionDef> sections = new ArrayList<>();
        for (MidiEvent me : timeSignatures) {
            TimeSignature ts = (TimeSignature) me;
            boolean found = false;
            // When several time signatures share a tick, only the first one in the list becomes a
            // section.
            for (SectionDef section : sections) {
                if (section.StartTick == me.getTick()) {
                    found = true;
                }
            }

            if (!found) {
                com.jalnovio.musicpa.data.TimeSignature timeSig =
                        new com.jalnovio.musicpa.data.TimeSignature(ts.getNumerator(),
                                ts.getRealDenominator());
                SectionDef sd = new SectionDef(timeSig, (int) ts.getTick(), 0);
                sections.add(sd);
            }
        }

        Collections.sort(sections, new Comparator<SectionDef>() {
            @Override
            public int compare(SectionDef lhs, SectionDef rhs) {

                return lhs.StartTick - rhs.StartTick;
            }
        });

        // Signatures at ticks 0 and 1920 with a total of 7680 give sections 0 to 1920 and 1920 to
        // 7680.
        for (int i = 0; i < sections.size() - 1; i++) {
            sections.get(i).StopTick = sections.get(i + 1).StartTick;
        }
        // Needs at least one time signature; with none, sections.size() - 1 is -1 and get throws
        // IndexOutOfBoundsException.
        sections.get(sections.size() - 1).StopTick = totalDurationInTicks;


        return sections;
    }

    /**
     * Compares exact classes, so subclasses of c are not returned; results follow track order and
     * then event order within each track.
     */
    public static ArrayList<MidiEvent> getEventsOfType(MidiFile midiFile, Class c) {
        ArrayList<MidiEvent> events = new ArrayList<>();
        for (MidiTrack track : midiFile.getTracks()) {
            for (MidiEvent event : track.getEvents()) {
                if (event.getClass().equals(c)) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    /**
     * Get all notes from a midi track with the channels as an int array.
     *
     * @param track Midi track for getting the events.
     * @param channelArray All of the channels to get as an int array.
     * @param includeTempoChanges Tempo changes are included in the list of results.
     * @return The matching events sorted by tick.
     */
    public static ArrayList<MidiEvent> getNotesByChannel(MidiTrack track, int[] channelArray, boolean includeTempoChanges) {
        // Boxes the int array into a list so the List overload can do the filtering; unlike that
        // overload, this one has no way to mean every channel.
        ArrayList<Integer> channels = new ArrayList<Integer>();
        for (int channel : channelArray) {
            channels.add(channel);
        }

        return MidiUtil.getNotesByChannel(track, channels, includeTempoChanges);
    }

    /**
     * The drum channel wins over any program number; the other checks use inclusive ranges of
     * ProgramChange.MidiProgram declaration positions, and any program outside them maps to
     * Custom1.
     */
    public static Settings.Instrument InstrumentFromProgram(int program, int midiChannel) {
        if (midiChannel == DRUM_CHANNEL) return Settings.Instrument.Drums;
        else if (program >= ProgramChange.MidiProgram.ACOUSTIC_GRAND_PIANO.ordinal() &&
                program <= ProgramChange.MidiProgram.TANGO_ACCORDION.ordinal())
            return Settings.Instrument.Keyboard;
        else if (program >= ProgramChange.MidiProgram.ACOUSTIC_GUITAR_NYLON.ordinal() &&
                program <= ProgramChange.MidiProgram.GUITAR_HARMONICS.ordinal())
            return Settings.Instrument.Guitar;
        else if (program >= ProgramChange.MidiProgram.ACOUSTIC_BASS.ordinal() &&
                program <= ProgramChange.MidiProgram.SYNTH_BASS_2.ordinal())
            return Settings.Instrument.BassGuitar;
        return Settings.Instrument.Custom1;
    }


    /**
     * Work out the instrument sound based on the program or if its a keyboard instrument.
     *
     * @param program Is the MIDI program number.
     * @param usesKeyboard Whether the keyboard instrument is used regardless of the program.
     * @param midiChannel The MIDI channel this instrument sound is going to be put up on.
     * @return The instrument sound.
     */
    public static InstrumentSound InstrumentSoundFromProgram(Integer program, boolean usesKeyboard,
                                                             int midiChannel) {
        // The ternary evaluates only one branch, so a null program is unboxed, and throws, only
        // when usesKeyboard is false.
        return InstrumentSound.create(usesKeyboard ? Settings.Instrument.Keyboard : InstrumentFromProgram(program, midiChannel), null, program, midiChannel);
    }

    /**
     * Returns -1 for anything outside 35 to 52 and for the notes mapped to blank; notes in range
     * without a case, such as 36 or 38, come back unchanged.
     */
    public static int convertNoteToNearestDrumNote(int note) {
        if (note < 35)
            note = -1;
        else if (note > 52)
            note = -1;
        else {
            switch (note) {
                case 35:
                    // Acoustic Bass Drum converted to Bass Drum 1
                    note = 36;
                    break;
                case 39:
                    // Hand Clap converted to blank
                    note = -1;
                    break;
                case 40:
                    // Electric Snare converted to Acoustic Snare
                    note = 38;
                    break;
                case 41:
                    // Low Floor Tom converted to High Floor Tom
                    note = 43;
                    break;
                case 42:
                    // Closed Hi Hat converted to Pedal Hi Hat
                    note = 44;
                    break;
                case 45:
                    // Low Tom converted to High Floor Tom
                    note = 43;
                    break;
                case 48:
                    // Hi Mid Tom converted to High Tom
                    note = 50;
                    break;
                case 52:
                    // Chinese Cymbal converted to Open Hi-Hat
                    note = 46;
                    break;
            }
        }
        return note;
    }

    /**
     * Keyboard and any other type without a case keep channel 0, so each listed type gets its own
     * channel and drums stay on the percussion channel.
     */
    public static int defaultMidiChannel(Settings.Instrument type) {
        int midiChannel = 0;
        switch (type) {
            case Guitar:
                midiChannel = 1;
                break;
            case BassGuitar:
                midiChannel = 2;
                break;
            case Custom1:
                midiChannel = 3;
                break;
            case Drums:
                midiChannel = DRUM_CHANNEL;
                break;
        }

        return midiChannel;
    }

}
