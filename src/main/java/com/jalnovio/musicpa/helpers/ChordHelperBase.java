/*
 * Writes chords into the active note track. updateChord stores the chord keys and their origin
 * labels, and the add button writes those keys at the track position using the selected duration
 * pattern, then advances by that pattern's skip. A section summary page is inserted ahead of the
 * inherited pages, and setSectionView wires its add, undo, step and duration controls; each add
 * first calls addToUndoStack, whose entries the undo button pops. Positions are shown as 1-based
 * beat labels with a fraction. The helper is enabled only for editable songs whose active channels
 * are all lead channels using keyboard, guitar or Custom1 instruments.
 */
package com.jalnovio.musicpa.helpers;

import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.controls.LayoutPage;
import com.jalnovio.musicpa.controls.MultiDurationSpinner;
import com.jalnovio.musicpa.controls.NoteDurationSpinner;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.InstrumentKeys;
import com.jalnovio.musicpa.data.NoteDurationPattern;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.sheetview.SchemaElementView;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.util.ArrayList;

public class ChordHelperBase extends NoteTrackHelperBase {
	
	/**
	 * An origin containing "All" marks a whole-keyboard selection: OnPlayNotes plays it as an
	 * arpeggio and addChordToSchema refuses to add it.
	 */
	String mChordOrigin = null;
	String mChordOriginShort = null;
	/**
	 * A null or empty key set makes addChordToSchema add nothing and at most show its toast.
	 */
	InstrumentKeys mKeys = null;
	private MultiDurationSpinner mDurationSpinner;
	private TextView mPositionText;
	/**
	 * Starts at the spinner's chord default and is replaced whenever the spinner selection
	 * changes; its duration and skip at the current position drive adding, stepping and the
	 * position label.
	 */
	private NoteDurationPattern mDuration = MultiDurationSpinner.getEntry(MultiDurationSpinner.DefaultPatternChords);

	public ChordHelperBase() {
		super();

		// Add a Section summary to the front.
		LayoutPage sectionPage = new LayoutPage(new LayoutPage.LayoutTitleCallback() {
			@Override
			public String getTitle() {
				return getSectionTitle();
			}
		}, R.layout.fragment_activity_writechords_section, new LayoutPage.LayoutInstantiated() {
			@Override
			public void OnLayoutInstantiated(View view) {
				setSectionView(view);
			}
		});
		// Index 0 puts the section summary before every page the base constructor already added.
		mPages.add(0, sectionPage);		
	}
	
	@Override
	protected void addHelpItems(ArrayList<HelpInfo> list) {
		list.add(new HelpInfo(R.string.help_chord_duration, new int[] { R.id.writechords_detail_duration }));
		list.add(new HelpInfo(R.string.help_chord_add, new int[] { R.id.writechords_detail_add }));
		list.add(new HelpInfo(R.string.help_notetrack_step, new int[] { R.id.writechords_detail_previous, R.id.writechords_detail_next }));
		list.add(new HelpInfo(R.string.help_notetrack_visualization, new int[] { R.id.writenotes_detail_sheetview }));
		list.add(new HelpInfo(R.string.help_notetrack_undo, new int[] { R.id.writechords_detail_undo }));
	}
	
	public void updateChord(InstrumentKeys keys, String origin, String originShort) {
		mKeys  = keys;
		mChordOrigin = origin;
		mChordOriginShort = originShort;
	}
	
	/**
	 * Plays the instrument's currently pressed keys, not mKeys. A null origin counts as an
	 * ordinary chord and is strummed using the track instrument's strum delay.
	 */
	protected void OnPlayNotes() {
		if (mChordOrigin == null || !mChordOrigin.contains("All")) {
			mSound.PlayChord(getNoteTrack().getInstrument(), getInstrument().getAllPressedKeys().ToSetOfKeys(), 1.4f, getNoteTrack().getInstrument().getStrumDelay());
		} else {
			// Whole keyboard: play as arpeggio.
			mSound.PlayArpeggio(getNoteTrack().getInstrument(), getInstrument().getAllPressedKeys().ToSetOfKeys(), 0.24f, 0.14f);
		}
	}

	@Override
	protected void onNoteSectionBarClicked(SchemaElementView btn) {
		super.onNoteSectionBarClicked(btn);
		NoteTrack noteTrack = getNoteTrack();
		// Refreshes the position label from the track once the base class has handled the click.
		mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
	}

	/**
	 * The undo snapshot is taken before the track changes, so undo restores the earlier state. The
	 * keys get the pattern's duration at the current position, but the position then moves by the
	 * skip duration, which can differ from the note length. A textIfNoChord of 0 means a click
	 * with nothing to add is silently ignored.
	 */
	private void addChordToSchema(int textIfNoChord) {
		if ((mKeys == null) || (mKeys.size() <= 0) || (mChordOrigin != null && mChordOrigin.contains("All"))) {
			if (textIfNoChord != 0) {
				Toast.makeText(getView().getContext(), textIfNoChord, Toast.LENGTH_SHORT).show();
			}
		} else {
			addToUndoStack();
			NoteTrack noteTrack = getNoteTrack();
			noteTrack.addKeys(mKeys, mDuration.getDuration(noteTrack.getPosition()), true);
			double skip = mDuration.getSkipDuration(noteTrack.getPosition());
			noteTrack.movePosition(skip);
			mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
		}
	}

	/**
	 * String resource for the no-chord toast; the 0 returned here suppresses the toast.
	 */
	protected int getTextIfNoChord() { return 0; }

	@Override
	protected void setSectionView(View view) {
		super.setSectionView(view);

		Button addChordButton = (Button) view.findViewById(R.id.writechords_detail_add);
		addChordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addChordToSchema(getTextIfNoChord());
			}
		});


		Button undoButton = (Button) view.findViewById(R.id.writechords_detail_undo);
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each entry carries the index of the track it was taken from, so that track is
				// made active first and then overwritten in place with the snapshot.
				if (!mUndoStack.isEmpty()) {
					Pair<Integer, NoteTrack> prev = mUndoStack.pop();
					setActiveNoteTrack(prev.first);
					NoteTrack noteTrack = getNoteTrack();
					noteTrack.copyFrom(prev.second);
					mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
				}
			}
		});
		// A long press resets only the active track and drops only that track's undo entries,
		// keeping the history of other tracks. Matches are collected first so the stack is not
		// modified while it is being iterated.
		undoButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				NoteTrack noteTrack = getNoteTrack();
				ArrayList<Pair<Integer, NoteTrack>> toRemove = new ArrayList<Pair<Integer, NoteTrack>>();
				for (Pair<Integer, NoteTrack> pair : mUndoStack) {
					if (pair.first == mActiveNoteTrack) {
						toRemove.add(pair);
					}
				}
				for (Pair<Integer, NoteTrack> pair : toRemove) {
					mUndoStack.remove(pair);
				}
				noteTrack.reset();
				mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
				return true;
			}
		});

		mDurationSpinner = (MultiDurationSpinner) view.findViewById(R.id.writechords_detail_duration);
		// Restores the remembered pattern when the view is rebuilt.
		int idx = MultiDurationSpinner.DurationToOrdinal(mDuration);
		mDurationSpinner.setSelection(idx);
		mDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int pos, long id) {
                mDuration = MultiDurationSpinner.getEntry(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		Button nextButton = (Button) view.findViewById(R.id.writechords_detail_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoteTrack noteTrack = getNoteTrack();
				// When stepping with a multi-entry pattern, the spinner is set to the entry for
				// the pattern's first duration.
				if (mDuration.size() > 1) {
					mDurationSpinner.setSelection(MultiDurationSpinner.DurationToOrdinal(mDuration.get(0).Duration));
				}

				double duration = mDuration.getDuration(noteTrack.getPosition());
				// Snapping to the duration's grid within the bar first means the step moves
				// between grid points instead of carrying an off-grid offset along.
				moveToNearestAllowedPosition(duration);
				noteTrack.movePosition(duration);
				mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
			}
		});

		NoteTrack noteTrack = getNoteTrack();
		mPositionText = (TextView) view.findViewById(R.id.writechords_detail_position);
		mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
		Button prevButton = (Button) view.findViewById(R.id.writechords_detail_previous);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDuration.size() > 1) {
					mDurationSpinner.setSelection(MultiDurationSpinner.DurationToOrdinal(mDuration.get(0).Duration));
				}

				NoteTrack noteTrack = getNoteTrack();
				double duration = mDuration.getDuration(noteTrack.getPosition());
				moveToNearestAllowedPosition(duration);
				// Uses the same snapping as the next button, then steps backwards by one duration.
				noteTrack.movePosition(-duration);
				mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
			}
		});
	}

	/**
	 * Example: with 4 beats per bar, position 5.5 gives 1.5 in the bar, whole 1 and remainder 0.5.
	 * If 2 is among the denominators, 1/2 matches exactly and the label is "2 1/2". When equal
	 * fractions tie, such as 1/2 and 2/4, the first one found is kept unless a later one uses the
	 * denominator closest to the current note duration.
	 */
	private String positionAsFraction(double position) {
		
		NoteTrack noteTrack = getNoteTrack();

		// Only the beat within the current bar is shown, so the bar index is dropped here.
		double positionInBar = position % noteTrack.getBeatsPerBar();
		int[] possibleDenominators = NoteDurationSpinner.getDenominators();
		double[] durations = new double[possibleDenominators.length];
		for (int i = 0; i < durations.length; i++) {
			durations[i] = 1.0 / (double) possibleDenominators[i];
		}
		// Index of the denominator whose note length, 1/den, is closest to the current duration;
		// it is used only to break ties below.
		int nearestDuration = BaseUtils.indexOfNearest(mDuration.getDuration(noteTrack.getPosition()), durations);

		int whole = (int)positionInBar;
		double remainder = positionInBar - (double)whole;
		
		int finalNum = 1;
		int finalDen = 1;
		double minDist = Double.MAX_VALUE;
		for(int den : possibleDenominators){
			for (int num = 1; num < den; num++) {
				double val = (double)num / (double)den;
				double dist = Math.abs(val - remainder);
				if (dist < minDist) {
					minDist = dist;
					finalNum = num;
					finalDen = den;
				}
				else if (dist == minDist) {
					// Prefer the nearest duration over other options with the same value.
					if (possibleDenominators[nearestDuration] == den) {
						minDist = dist;
						finalNum = num;
						finalDen = den;
					}
				}
			}
		}

		// If zero is closest, don't display a fraction.
		if (remainder < minDist) {
			finalNum = 0;
		}
		
		if (finalDen == 1) {
			whole++;
			finalNum = 0;
		}
		
		// Positions are 0-based in the data structures, but show as 1-based to the user.
		whole++;

		String retval = ((Integer)whole).toString();
		if (finalNum > 0) {
			retval += " " + finalNum + "/" + finalDen;
		}
		return retval;
	}

	/**
	 * Splits the position into the bar start and the offset inside the bar, snaps the offset to
	 * the nearest generated position for this duration, and adds the bar start back. Example: with
	 * 4 beats per bar, position 9.3 gives bar start 8 and offset 1.3.
	 */
	protected void moveToNearestAllowedPosition(double duration) {
		NoteTrack noteTrack = getNoteTrack();
		double barDuration = noteTrack.getBeatsPerBar();
		double[] positions = Utils.generatePositions(duration, barDuration, false);
		double barOffset = (int)(noteTrack.getPosition() / barDuration) * barDuration;
		double offset = noteTrack.getPosition() % barDuration;
		noteTrack.setPosition(BaseUtils.nearest(offset, positions) + barOffset);
	}

	@Override
	public HelperType getHelperType() { return HelperBase.HelperType.Rhythm; }

	/**
	 * Starts from the song's editability and ANDs in a check for each active channel, so a single
	 * non-lead channel or other instrument disables the helper; with no active channels, the
	 * result is just the editable flag.
	 */
	@Override
	public boolean isEnabled() {

		boolean enabled = getLibrary().getActiveSong().isEditable();
		for (int channelIdx : getLibrary().getActiveSong().getActiveChannelIndices()) {
			SongChannel channel = getLibrary().getActiveSong().getChannels().get(channelIdx);
			Settings.Instrument instrument = channel.getInstrument().getType();
			enabled &= (channel.getChannelType() == SongChannel.ChannelType.Lead);
			enabled &= instrument.equals(Settings.Instrument.Keyboard) || instrument.equals(Settings.Instrument.Guitar) || instrument.equals(Settings.Instrument.Custom1);
		}
		return enabled;
	}

	/**
	 * Asks for a refresh whatever page changed.
	 */
	@Override
	public boolean refreshNeeded(String p) {
		return true;
	}

}
