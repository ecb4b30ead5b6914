// Stand-in for the MIDI file library (com.leff.midi): an event on one of the 16 channels.
package com.leff.midi.event;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

/**
 * A channel message: command, channel (0-15) and up to two data values.
 */
public abstract class ChannelEvent extends MidiEvent implements Cloneable {
    private final int mCommand;
    private int mChannel;
    protected final int mValue1;
    protected final int mValue2;

    protected ChannelEvent(long tick, int command, int channel, int value1, int value2) {
        super(tick, null);
        mCommand = command;
        mChannel = channel;
        mValue1 = value1;
        mValue2 = value2;
    }

    public int getChannel() {
        return mChannel;
    }

    public void setChannel(int channel) {
        mChannel = channel;
    }

    @Override
    public ChannelEvent clone() {
        try {
            return (ChannelEvent) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public MidiMessage toMessage() throws InvalidMidiDataException {
        return new ShortMessage(mCommand, mChannel, mValue1, mValue2);
    }
}
