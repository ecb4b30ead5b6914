/*
 * Holds a chord track as a list of ChordSchemaElement entries, each a key set with a start and a
 * duration in beats. It implements ITrack so the track can be edited, merged, cloned, sliced,
 * serialized, exported to MIDI and expanded into a NoteTrack. A write cursor, mPosition, marks
 * where AddKeys places the next chord; AddElement, insertAfter, UpdateDurations and clear move it.
 * Many edits call notifyChanged, which informs the changed listener and then the view listener.
 * mMaxPosition caps the length in beats once setMaxBars has run; until then getNumBars falls back
 * to the bars actually used.
 */
package com.jalnovio.musicpa.data;

import com.jalnovio.musicpa.interfaces.ITrack;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;
import com.leff.midi.util.MidiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChordSchema extends ArrayList<ChordSchemaElement> implements ITrack
{
	private static final long serialVersionUID = 1364606003207788374L;

    KeyPressedCallback mCallback;
    private float mBpm = 120.0f;
    final int DurationToMs = 800;

	float mBeatsPerBar;
	private KeySignature mKeySignature;
	/**
	 * Write cursor in beats: the end of the last element placed through AddElement, or the total
	 * length after UpdateDurations.
	 */
	double mPosition = 0.0;
	boolean mValid = false;
	MidiOut mMidiOut = null;
    File mSheetFile = null;
	InstrumentSound mInstrument;
	String mId = null;
    /**
     * Double.MAX_VALUE means no cap has been set; getNumBars tests for exactly this value.
     */
    double mMaxPosition = Double.MAX_VALUE;

    ITrack.TrackChangedListener mChangedListener;
    ITrack.TrackChangedListener mViewListener;

    public ChordSchema(String id, InstrumentSound instr, float beatsPerBar, KeySignature keySignature) {
        mId = id;
        mInstrument = instr;
        mBeatsPerBar = beatsPerBar;
        mKeySignature = keySignature;
    }

    public ChordSchema(String id, InstrumentSound instr, float beatsPerBar, KeySignature keySignature, ChordSchemaElement ... initialElements) {
        this(id, instr, beatsPerBar, keySignature);
        for (ChordSchemaElement cse : initialElements) add(cse);
    }
	
	/**
	 * Clone constructor
	 */
	public ChordSchema(ChordSchema src) {
		// Elements are deep-copied, and the cap is carried over; the tempo, sheet file and
		// listeners are not copied.
		this(src.mId, src.mInstrument, src.mBeatsPerBar, src.mKeySignature);
        mMaxPosition = src.mMaxPosition;
		for (ChordSchemaElement cse : src) {
			add(new ChordSchemaElement(cse));
		}
	}

	/**
	 * Copies each source element shifted by offset beats. It uses plain add, so the cursor does
	 * not move and listeners are notified once, at the end.
	 */
	public void append(ChordSchema source, double offset) {
		for (ChordSchemaElement cse : source) {
			ChordSchemaElement newElem = new ChordSchemaElement(cse);
			newElem.Start += offset;
			add(newElem);
		}
        notifyChanged();
	}


	/**
	 * Places the chord at the cursor and moves the cursor past it: with the cursor at 4 and a
	 * duration of 2, the chord starts at 4 and the cursor ends at 6.
	 */
	public void AddKeys(double duration, InstrumentKeys keys, String meta, String metaShort) {
		ChordSchemaElement e = new ChordSchemaElement();
		e.Start = mPosition;
		e.Duration = duration;
		e.Keys = keys;
        e.Meta = meta;
        e.MetaShort = metaShort;
		AddElement(e);
	}

	@Override
	public void merge(ITrack track) {
		if (track instanceof ChordSchema) {
            // AddElement moves the cursor for each merged element, so the cursor is saved here and
            // restored afterwards. Tracks of another type add nothing but still cause a sort and a
            // notification.
            double myPos = mPosition;
            ChordSchema that = (ChordSchema)track;
			for (ChordSchemaElement cse : that) {
				AddElement(new ChordSchemaElement(cse));
			}
            mPosition = myPos;
		}
        sort();
		notifyChanged();
	}
	public void sort() {
		Collections.sort(this, new Comparator<ChordSchemaElement>() {
			@Override
			public int compare(ChordSchemaElement lhs, ChordSchemaElement rhs) {
				// The signum of the difference keeps starts that differ by less than one beat,
				// such as 0.5, from comparing as equal after an int cast. Collections.sort is
				// stable, so elements with the same start keep their order.
				return (int)Math.signum(lhs.Start - rhs.Start);
			}
		});
	}
	
	protected void AddElement(ChordSchemaElement e) {
		// The cursor becomes the end of this element, not the furthest end, so adding an earlier
		// element moves the cursor back.
		mPosition = e.Start + e.Duration;
		add(e);
		mValid = false;
		notifyChanged();
	}
	
	/**
	 * Finds the anchor by identity, places the new element where the anchor ends and pushes every
	 * later element back by the new duration. For example, with an anchor at 2 and duration 2 and
	 * an inserted duration of 1, the new element starts at 4 and a following element at 4 moves to
	 * 5. If the anchor is not found, nothing changes.
	 */
	public void insertAfter(ChordSchemaElement elemToInsert, ChordSchemaElement insertAfter) {
		boolean insert = false;
		for (int i=0; i < size(); ++i) {
			if (get(i) == insertAfter) {
				insert = true;
				elemToInsert.Start = insertAfter.Start + insertAfter.Duration;
				add(i + 1, elemToInsert);
				// skip the element just inserted
				++i;
			} else
			if (insert) {
				ChordSchemaElement el = get(i);
				el.Start += elemToInsert.Duration;
			}
		};
		if (insert) {
			// The cursor shifts only when it lies at or after the insertion point.
			if (mPosition >= elemToInsert.Start) mPosition += elemToInsert.Duration;
			mValid = false;
			notifyChanged();
		}
	}
	
	@Override
	public void clear() {
		// Unlike most edits, clearing does not notify the listeners.
		super.clear();
		mPosition = 0.0;
		mValid = false;
	}

	public void remove(ChordSchemaElement elem) {
		super.remove(elem);
		// Repacks the remaining elements end to end, so the gap left by the removed chord closes.
		UpdateDurations();
		mValid = false;
	}
	
	@Override
    public void setBpm(float bpm) { mBpm = bpm; }
    @Override
    public float getBpm() { return mBpm; }

    /**
     * Lays the elements end to end from beat 0 in list order and ignores their previous starts.
     * Durations 2, 1 and 3 give starts 0, 2 and 3 and leave the cursor at 6.
     */
    public void UpdateDurations() {
    	mPosition = 0.0;
    	for (ChordSchemaElement e : this) {
    		e.Start = mPosition;
    		mPosition = e.Start + e.Duration; 
    	}
    	mValid = false;
        notifyChanged();
	}

	public void setViewListener(ITrack.TrackChangedListener listener) {
		mViewListener = listener;
	}

    /**
     * Beats are converted to milliseconds at the track tempo, then to ticks at
     * MidiOut.MidiResolution. Elements without keys are skipped.
     */
    public void ExportToMidiOut(MidiOut midiOut, int midiChannel) {
        for (ChordSchemaElement e : this) {
            if (e.Keys != null) {
                for (InstrumentKey k : e.Keys)
                    midiOut.addNoteStart(midiChannel, k.Note, (long) MidiUtil.msToTicks((long) Utils.beatToMs(e.Start, mBpm), mBpm, MidiOut.MidiResolution));
                // Note ends are placed one millisecond before the element's end beat, so an end
                // and a next start on the same beat fall at different times.
                for (InstrumentKey k : e.Keys)
                    midiOut.addNoteEnd(midiChannel, k.Note, (long) MidiUtil.msToTicks((long) Utils.beatToMs(e.Start + e.Duration, mBpm) - 1, mBpm, MidiOut.MidiResolution));
            }
        }
    }

	@Override
	public String getId() { return mId; }

    @Override
    public String serializeToString() {
        StringBuilder retval = new StringBuilder();
        retval.append("<tracktype>").append("ChordSchema").append("</tracktype>");
        retval.append("<trackid>").append(getId()).append("</trackid>");
        retval.append("<instrument>").append(getInstrument().getType().toString()).append("</instrument>");
        // The free version always writes "default" instead of the instrument's sound id.
        retval.append("<soundid>").append( Settings.isFreeVersion() ? "default" : getInstrument().getSoundID()).append("</soundid>");
        retval.append("<midiprogram>").append(getInstrument().getProgram().ordinal()).append("</midiprogram>");
        retval.append("<midichannel>").append(getInstrument().getMidiChannel()).append("</midichannel>");

        // Elements are written in list order, each wrapped in an element tag, which
        // ChordSchemaElement.parseXml reads back up to the closing tag.
        retval.append("<elements>");
        for (ChordSchemaElement cse : this) {
            retval.append("<element>");
            retval.append(cse.serializeToString());
            retval.append("</element>");
        }
        retval.append("</elements>");
        return retval.toString();
    }

    public void setSheetFile(File sheetFile) { mSheetFile = sheetFile; }
    public File getSheetFile() { return mSheetFile; };

    @Override
    public void setChangedListener(ITrack.TrackChangedListener listener) { mChangedListener = listener; }

    @Override
    public InstrumentSound getInstrument() { return mInstrument; }
    @Override
    public void setInstrument(InstrumentSound instrument) { mInstrument = instrument; notifyChanged(); }

    private void notifyChanged() {
        if (null != mChangedListener) mChangedListener.Changed(this);
        if (null != mViewListener) mViewListener.Changed(this);
    }

    /**
     * Only points the sheet file at "<id>.png" inside trackDir; it does not check whether that
     * file exists.
     */
    public void loadPersistency(File trackDir) {
        File sheetFile = new File(trackDir, getId() + ".png");
        setSheetFile(sheetFile);
    }

    /**
     * Adds up the durations and ignores starts and gaps, then rounds up to whole bars: 10 beats at
     * 4 beats per bar gives 3.
     */
    public int getNumberOfBars() {
        double len = 0.0;
        for (int i=0; i < size(); ++i) {
            len += get(i).Duration;
        }
        return (int)Math.ceil(len / getBeatsPerBar());
    }

    /**
     * Lays the elements end to end from the note track's own position and ignores each element's
     * Start. A component's start and duration are fractions of the element's duration: an element
     * of 4 beats with a component of 0.5 and 0.25 sounds from start0 + 2 to start0 + 3. Within a
     * component, each key is delayed by one more strum delay than the one before it.
     */
    @Override
    public NoteTrack toNoteTrack() {
        NoteTrack retval = new NoteTrack(getId(), getInstrument(), getBeatsPerBar(), getKeySignature());
        retval.setMaxBars(getNumBars());
        retval.setBpm(getBpm());

        for (ChordSchemaElement cse : this) {
            double start0 = retval.getPosition();
            for (ChordComponent ic : cse.Intervals) {
                double start = start0 + ic.Start * cse.Duration;
                double end = start0 + (ic.Start + ic.Duration) * cse.Duration;
                InstrumentKeys notes = Subset(ic.Subset, cse.Keys);
                float strumOffset = (float)0.0;
                for (InstrumentKey key : notes) {
                    TimedInstrumentKey tk = new TimedInstrumentKey(key.Note, key.Origin, start + strumOffset, end + strumOffset);
                    // Only the notes of the first component get the chord name as their comment.
                    if (ic == cse.Intervals[0])
                        tk.Comment = cse.Keys.getName();
                    retval.add(tk);
                    strumOffset += getInstrument().getStrumDelay();
                }
            }
            // Passes the distance from the current position to start0 plus the element's duration,
            // so the next element begins right after this one whatever its components cover.
            retval.movePosition(cse.Duration + start0 - retval.getPosition());
        }
        return retval;
    }

    @Override
    public KeySignature getKeySignature() { return mKeySignature; }
    @Override
    public void setKeySignature(KeySignature keySignature) { mKeySignature = keySignature; }

    /**
     * With null indices, the same keys object is returned rather than a copy; otherwise a new set
     * with the same name collects the keys picked by index, in index order.
     */
    private InstrumentKeys Subset(int[] indices, InstrumentKeys keys) {
        InstrumentKeys retval;
        if (indices == null) {
            retval = keys;
        } else {
            retval = new InstrumentKeys(keys.getName());
            for (int i : indices) {
                retval.add(keys.get(i));
            }
        }
        return retval;
    }

    @Override
    public int getUsedBars() {
        // Takes whichever is larger, the cursor or the furthest element end, and rounds up to
        // whole bars: a cursor at 6 and an end at 9 with 4 beats per bar gives 3. An empty track
        // has an end of -Double.MAX_VALUE, so the cursor decides.
        int usedBars = (int)Math.ceil(Math.max(mPosition, getEndPosition()) / getBeatsPerBar());
        return usedBars;
    }

    public double getEndPosition() {
        // Starts below any real end, so an empty track returns -Double.MAX_VALUE.
        double retval = - Double.MAX_VALUE;
        for (ChordSchemaElement elem : this) {
            if (elem.Start + elem.Duration > retval)
                retval = elem.Start + elem.Duration;
        }
        return retval;
    }

    @Override
    public ITrack clone() {
        return new ChordSchema(this);
    }

    @Override
    public ITrack cloneEmpty() {
        // Keeps the identity, settings and cap but no elements.
        ChordSchema result = new ChordSchema(mId, mInstrument, mBeatsPerBar, mKeySignature);
        result.mMaxPosition = mMaxPosition;
        return result;
    }

    @Override
    public ITrack subset(double start, double stop, boolean cut) {
        ChordSchema result = new ChordSchema(getId(), getInstrument(), getBeatsPerBar(), getKeySignature());
        for (ChordSchemaElement ev : this) {
            if (ev.Start > stop) break;
            boolean copy = (ev.Start >= start && ev.Start < stop) ||
                    (cut && ev.Start + ev.Duration > start && ev.Start + ev.Duration < stop) ||
                    (cut && ev.Start < start && ev.Start + ev.Duration > start);
            if (copy) {
                ChordSchemaElement cse = new ChordSchemaElement(ev);
                cse.Start -= start;
                result.add(cse);
            }
        }
        result.UpdateDurations();
        return result;
    }

    @Override
    public void setMaxBars(int bars) { mMaxPosition = bars * getBeatsPerBar(); }

    public int getNumBars() {
        // With a cap set, the division truncates, so a cap of 30 beats at 4 beats per bar gives 7
        // bars.
        return mMaxPosition == Double.MAX_VALUE ? getUsedBars() : (int)(getMaxPosition() / getBeatsPerBar());
    }

    public double getMaxPosition() { return mMaxPosition; }

    @Override
    public float getBeatsPerBar() { return mBeatsPerBar; }
    @Override
    public void setBeatsPerBar(float beatsPerBar) { if (mBeatsPerBar != beatsPerBar) { mBeatsPerBar = beatsPerBar; notifyChanged(); } }
}
