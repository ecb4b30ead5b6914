/*
 * Lets the user play an instrument freely, record the take, snap it to a grid, play it back and
 * append it to the active note track. On-screen key presses and MIDI input both feed
 * mNoteTrackRecorder, but only while mRecording is set, and the raw take goes into
 * mNoteSectionOriginal. OnStopRecord copies the take into mNoteSectionFixed and clamps its
 * positions, and the fix-notes toggle chooses which copy playback and the add button use.
 * Recording and playback each run their own Timer, and timer threads reach the UI only through
 * handlers. setActiveNoteTrack must build the scratch tracks before setView wires the buttons that
 * read them.
 */
package com.jalnovio.musicpa.helpers;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.jalnovio.base.controls.GlowButton;
import com.jalnovio.base.controls.LayoutPage;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.base.controls.YesNoPopup;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.NoteTrackRecorder;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.TimeSignature;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.sound.MidiInputListener;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FreePlayHelper extends NoteTrackHelperBase {
	
	/**
	 * Milliseconds added to every recorded key end; the MIDI listener also uses it to invent a key
	 * end when the device sends no note-off.
	 */
	static final long ReleaseDuration = 200; // just a sounds approximation 

	ToggleButton mRecordButton;
	ToggleButton mFixNotesButton;
	ToggleButton mMetronomeButton;
	ToggleButton mPlayButton;

	/**
	 * mMetronomeSound is what the metronome is doing now. mMetronomeSoundRequest is the toggle's
	 * latest value, which a running recording applies only at the next bar start.
	 */
	boolean mMetronomeSound = true;
	boolean mMetronomeSoundRequest = true;
	Timer mMetronomeTimer = null;
	/**
	 * Beat within the bar, counting from 0; the timer thread writes it and mMetronomeHandler reads
	 * it.
	 */
	int mMetronomeCount = 0;

	boolean mRecording;
    boolean mPlaying;

	private Timer mPlayTimer;
	/**
	 * Index of the next bar to play; only the play timer's thread advances it.
	 */
	private int mPlayingBarIdx;
	
    NoteTrackRecorder mNoteTrackRecorder = null;

	/**
	 * Offset in ms applied only to MIDI key-up timestamps, so recorded MIDI notes end 120 ms
	 * earlier than received; key starts are not shifted.
	 */
	final long handEarCoordination;
    /**
     * Original holds the raw take and Fixed holds its grid-clamped copy; both are scratch tracks
     * and neither is part of the song until the add button appends one.
     */
    NoteTrack mNoteSectionOriginal;
    NoteTrack mNoteSectionFixed;

    public FreePlayHelper()
    {
    	super();

    	handEarCoordination = -120;
		mNoteSectionOriginal = null;
		mNoteSectionFixed = null;

    	// The section page is inserted at index 0, ahead of any pages already in mPages, and its
    	// view is wired by setSectionView.
    	LayoutPage sectionPage = new LayoutPage(new LayoutPage.LayoutTitleCallback() {
			@Override public String getTitle() { return getSectionTitle(); }},
			R.layout.fragment_activity_freeplay_section,
			new LayoutPage.LayoutInstantiated() { 
				@Override public void OnLayoutInstantiated(View view) {
					setSectionView(view); 
				}});
		mPages.add(0, sectionPage);
    }

    
    @Override
    protected void addHelpItems(ArrayList<HelpInfo> helpItems){
    	helpItems.add(new HelpInfo(R.string.help_freeplay, 
    			new int []{ 0 }));
    	helpItems.add(new HelpInfo(R.string.help_freeplay_record, 
    			new int []{ R.id.freeplay_detail_record }));
    	helpItems.add(new HelpInfo(R.string.help_freeplay_play, 
    			new int []{ R.id.freeplay_detail_play }));
    	helpItems.add(new HelpInfo(R.string.help_freeplay_autocorrect, 
    			new int []{ R.id.freeplay_detail_clamppositions }));
    	helpItems.add(new HelpInfo(R.string.help_freeplay_metronome, 
    			new int []{ R.id.freeplay_detail_metronome }));
    	helpItems.add(new HelpInfo(R.string.help_freeplay_scalelock, 
    			new int []{ R.id.noteeditor_button_enablescale }));
    	helpItems.add(new HelpInfo(R.string.help_freeplay_add, 
    			new int []{ R.id.freeplay_detail_addbar }));

    	helpItems.add(new HelpInfo(R.string.help_notetrack_visualization, 
    			new int []{ R.id.writenotes_detail_sheetview } ));
    	helpItems.add(new HelpInfo(R.string.help_notetrack_undo, 
    			new int []{ R.id.freeplay_detail_undo } ));

    	// Base class items are appended after the free-play ones.
    	super.addHelpItems(helpItems);
    }

    
	@Override
	public void onPause()
	{
		super.onPause();
		
    	// Both stops also cancel their timers, so nothing keeps ticking while the page is paused.
    	if ( mRecording ) {
    		OnStopRecord();
    	}
    	if ( mPlaying ) {
    		onStopPlay();
    	}
	}


	@Override
	protected void onActiveChanged(boolean active)
	{
		// Deactivation stops recording and playback; activation starts nothing by itself.
		if (! active ) {
			if ( mRecording ) {
				OnStopRecord();
			}
			if ( mPlaying ) {
				onStopPlay();
			}
		}
	}

	@Override protected void setActiveNoteTrack(int idx)
    {
    	super.setActiveNoteTrack(idx);

    	NoteTrack activeNoteTrack = getNoteTrack();
    	
    	
    	// prepare note tracks
    	if ( mNoteSectionOriginal == null || !mNoteSectionOriginal.getInstrument().getType().equals(activeNoteTrack.getInstrument().getType()) ) {
    		mNoteSectionOriginal = new NoteTrack("RecordedNotes", activeNoteTrack.getInstrument(), activeNoteTrack.getBeatsPerBar(), 
    				activeNoteTrack.getKeySignature());
    	}
    	if ( mNoteSectionFixed == null || !mNoteSectionFixed.getInstrument().getType().equals(activeNoteTrack.getInstrument().getType()) ) {
    		mNoteSectionFixed = new NoteTrack("FixedNotes", activeNoteTrack.getInstrument(), activeNoteTrack.getBeatsPerBar(), 
    				activeNoteTrack.getKeySignature());
    	}
    	// The recorder must write into the current Original, so it is replaced whenever Original
    	// is. Quantization is off because grid snapping happens separately in OnStopRecord.
    	if ( mNoteTrackRecorder == null || mNoteTrackRecorder.getNoteTrack() != mNoteSectionOriginal ) {
	    	mNoteTrackRecorder = new NoteTrackRecorder(mNoteSectionOriginal);
	    	mNoteTrackRecorder.setQuantization(false);
    	}

    	mNoteSectionOriginal.setBpm(activeNoteTrack.getBpm());
		mNoteSectionFixed.setBpm(activeNoteTrack.getBpm());
    	
		// mPlayButton is null until setView has run.
		if ( null != mPlayButton )
			mPlayButton.setEnabled( ! mPlaying && ! mRecording && ! mNoteSectionOriginal.isEmpty() );

    }


    @Override public void setView(View view)
    {
    	super.setView(view); 

    	// Must come before the button setup, because the play button's enabled state reads
    	// mNoteSectionOriginal, which this call creates.
    	setActiveNoteTrack( mActiveNoteTrack );
    	
    	// Fix notes
    	mFixNotesButton = ((ToggleButton)view.findViewById(R.id.freeplay_detail_clamppositions));
    	// The toggle starts from the stored setting, and every change is written back to it.
    	mFixNotesButton.setChecked( Settings.getAutoCorrectFreePlay() );
    	
    	mFixNotesButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    	{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
				Settings.setAutoCorrectFreePlay( newState );
			}
    	});

    	// record
    	mRecordButton = ((ToggleButton)view.findViewById(R.id.freeplay_detail_record));
    	// Restores the toggle to the helper's state when the view is recreated.
    	mRecordButton.setChecked(mRecording);
    	mRecordButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    	{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
				if ( newState )
					OnStartRecord();
				else {
					OnStopRecord();

					// After a stop, the play button is enabled only if the take has notes. In that
					// case the add button glows for 5000 ms in 500 ms half cycles, and
					// setChecked(true) fires the play listener, so the take starts playing at
					// once.
					if ( mPlayButton.isEnabled() )
					{
						// user hint
						GlowButton button = (GlowButton)(getView().findViewById(R.id.freeplay_detail_addbar));
						if (button != null)
						{
							int millisecondsDuration = 5000;
							int millisecondsHalfCycle = 500;
							button.startAnimateGlow(millisecondsDuration, millisecondsHalfCycle);
						}

						mPlayButton.setChecked(true);
					}
				}
			}
    	});
    	
    	
    	// play
    	mPlayButton = ((ToggleButton)view.findViewById(R.id.freeplay_detail_play));
    	// Same rule as in OnStopRecord: play needs a non-empty take while neither playing nor
    	// recording.
    	mPlayButton.setEnabled( ! mPlaying && ! mRecording && ! mNoteSectionOriginal.isEmpty() );
    	mPlayButton.setChecked(mPlaying);
    	mPlayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    	{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
				if ( newState )
					onStartPlay();
				else
					onStopPlay();
			}
    	});

    	// metronome
    	mMetronomeButton = ((ToggleButton)view.findViewById(R.id.freeplay_detail_metronome));
    	mMetronomeButton.setChecked(mMetronomeSound);
    	mMetronomeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    	{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
				// While recording, only the request is stored, and the metronome timer switches
				// the sound at the next bar; otherwise the change applies at once.
				if ( mRecording )
					mMetronomeSoundRequest = newState;
				else {
					mMetronomeSoundRequest = newState;
					mMetronomeSound = newState;
				}
			}
    	});    	

	    
	    final ToggleButton enableScaleButton = (ToggleButton)view.findViewById(R.id.noteeditor_button_enablescale);
	    if ( enableScaleButton != null ) {
	    	NoteTrack track = getNoteTrack();
	    	// The scale-lock row is hidden for the free version and for drum instruments.
	    	if ( Settings.isFreeVersion(view.getContext()) || track.getInstrument().getType().equals(Settings.Instrument.Drums) ) {
	    		View parent = (View)enableScaleButton.getParent();
	    		parent.setVisibility(View.GONE);
	    	}
	    	
	    	enableScaleButton.setChecked( mEnableScale );
	    	updateKeyEnabledState();
	    	
	    	enableScaleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v)
				{					
					// Turning the lock on opens a popup whose spinners apply base note and scale
					// as soon as they change, so OK has nothing left to do; turning it off only
					// refreshes the greyed-out keys.
					mEnableScale = ((ToggleButton)v).isChecked();
					if ( mEnableScale )
					{
						YesNoPopup popup = new YesNoPopup(v.getContext(), R.string.scales_detail_scale, 0);
						LayoutInflater inflater = LayoutInflater.from(v.getContext());
						final View scalePopup = inflater.inflate(R.layout.popup_scale_lock, (ViewGroup)view, false);
						final SimpleSpinner baseNoteSpinner = (SimpleSpinner)scalePopup.findViewById(R.id.popup_scale_lock_basenote);
						baseNoteSpinner.setSelection(mBaseNoteIdx); // UI thread
						baseNoteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) { SetBaseNote(baseNoteSpinner.getSelectedItemPosition()); }
							@Override public void onNothingSelected(AdapterView<?> a) {}
						});
						final SimpleSpinner scaleSpinner = (SimpleSpinner)scalePopup.findViewById(R.id.popup_scale_lock_scale);
						scaleSpinner.setSelection(mSelectedScaleIdx); // UI thread
						scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) { SetSelectedScale(scaleSpinner.getSelectedItemPosition()); }
							@Override public void onNothingSelected(AdapterView<?> a) {}
						});
						
						popup.setView(scalePopup);
						popup.setOnOkListener(new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which)
							{ // nothing to do 
	                        }});
						popup.show();
					}
					
					updateKeyEnabledState();
				}});
	    }
	    
	    // MIDI events count only while the page is active and recording. Without note-off, a key
	    // pressed at time t gets its end at t - 120 + 200 = t + 80 ms.
	    mSound.getMidiEngine().setMidiInputListener(mMidiInputListener = new MidiInputListener()
	    {
			@Override
			public void onKeyUp( int channel, int key, int velocity, long timestamp ) {
		    	if ( isActive() && mRecording ) {	mNoteTrackRecorder.addKeyEnd( new InstrumentKey(key, null), handEarCoordination + timestamp ); }
			}
			@Override
			public void onKeyDown( int channel, int key, int velocity, long timestamp ) {
		    	if ( isActive() && mRecording ) {
		    		mNoteTrackRecorder.addKeyStart( new InstrumentKey(key, null), timestamp );
		    		if ( Settings.MidiInputHasNoNoteoff() ) {
		    			mNoteTrackRecorder.addKeyEnd( new InstrumentKey(key, null), handEarCoordination + ReleaseDuration + timestamp ); // just a sounds approximation
		    		}
		    	}
			}
	    });
    }

	@Override
	protected void handleInstrumentChange()
	{
	    // On-screen keys always sound, but they are recorded only while recording, stamped with
	    // the wall clock, with ends pushed back by ReleaseDuration.
	    getInstrument().addOnKeyPressedListener(new KeyPressedCallback()
	    {
			@Override public void OnPressed(View v, InstrumentKey key, boolean down)
			{
				if ( down )
				{
					mSound.StartPlaySound(getNoteTrack().getInstrument(), key.Note, true);
					if ( mRecording )
						mNoteTrackRecorder.addKeyStart(key, System.currentTimeMillis());
				} else
				{
					mSound.StopPlaySound(getNoteTrack().getInstrument(), key.Note);
					if ( mRecording )
						mNoteTrackRecorder.addKeyEnd(key, System.currentTimeMillis() + ReleaseDuration);
				}
			}});
	}

	/**
	 * Playback disables instrument input, recording and the fix toggle until onStopPlay restores
	 * them. The timer fires at once and then once per bar, the interval being the beats per bar
	 * converted to ms at the take's bpm.
	 */
	private void onStartPlay()
	{
		getInstrument().setActive(false);
		mRecordButton.setEnabled(false);
		mFixNotesButton.setEnabled(false);
		mPlayButton.setChecked(true);
		mPlaying = true;

		final NoteTrack noteSection;
		if ( mFixNotesButton.isChecked() )
	    	noteSection = mNoteSectionFixed;
		else
	    	noteSection = mNoteSectionOriginal;

		mPlayTimer = new Timer();
		mPlayingBarIdx = 0;
		// The bar count is captured when playback starts.
		final int numBars = noteSection.getNumBars();
		final NoteTrack trackToPlay = noteSection;
		mPlayTimer.scheduleAtFixedRate(new TimerTask(){ @Override public void run()
		{
			// Bar n covers beats n*beatsPerBar up to (n+1)*beatsPerBar; with 4 beats per bar, bar
			// 2 spans beats 8 to 12.
			NoteTrack bar = trackToPlay.subset(
					mPlayingBarIdx * trackToPlay.getBeatsPerBar(), 
					(mPlayingBarIdx + 1) * trackToPlay.getBeatsPerBar(), 
					false).toNoteTrack();
			mSound.PlayNotes(bar.getInstrument(), bar, false, bar.getBpm());
			mPlayingBarIdx++;

			for (final TimedInstrumentKey tik : bar) {
			    // Highlights are posted to handler with delays taken from each note's start and
			    // stop, so keys light up in step with the notes played for this bar.
			    handler.postDelayed(new Runnable() {
			        public void run() { onNoteDown(tik); }
			    }, (long) Utils.beatToMs(tik.start,trackToPlay.getBpm()));
			    handler.postDelayed(new Runnable() {
			        public void run() { onNoteUp(tik); }
			    }, (long) (Utils.beatToMs(tik.stop,trackToPlay.getBpm())));	
			}

			// Once the last bar is queued, the stop is posted for that bar's end position, so its
			// notes finish before controls return.
			if ( mPlayingBarIdx >= numBars )
			{
				final double lastBarEndPosition = bar.getEndPosition();
			    handler.postDelayed(new Runnable() {
			        public void run() { onStopPlay(); }
			    }, (long) (Utils.beatToMs(lastBarEndPosition, trackToPlay.getBpm())));
			}
			
		}}, 
			0, 
			(long) Utils.beatToMs(noteSection.getBeatsPerBar(),noteSection.getBpm())); // next tick delay	
	}
	
	private void onNoteDown(InstrumentKey key) {
		getInstrument().HighlightKey(key);
	}
	
	private void onNoteUp(InstrumentKey key) {
		getInstrument().UnhighlightKey(key);
	}
	
	private void onStopPlay()
	{
		mPlayTimer.cancel();
		// Reverses exactly what onStartPlay changed.
		getInstrument().setActive(true);
		mRecordButton.setEnabled(true);
		mFixNotesButton.setEnabled(true);
		mPlayButton.setChecked(false);
		mPlaying = false;
	}

	
	@Override
	protected void setSectionView(View view) {
    	super.setSectionView(view);
    	
		// Adding stops the glow hint, pushes an undo snapshot and appends the chosen take at the
		// active track's current position. An empty take is ignored and leaves no undo entry.
		final GlowButton addButton = (GlowButton)(view.findViewById(R.id.freeplay_detail_addbar));
		addButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				addButton.stopAnimateGlow();

		    	final NoteTrack noteSection;
				if ( mFixNotesButton.isChecked() )
			    	noteSection = mNoteSectionFixed;
				else
			    	noteSection = mNoteSectionOriginal;
				
				if ( ! noteSection.isEmpty() )
				{
					addToUndoStack();
					NoteTrack notes = getNoteTrack();
					notes.append(noteSection, notes.getPosition(), false, true);
				}
			} });

		Button undoButton = (Button)view.findViewById(R.id.freeplay_detail_undo);
		undoButton.setOnClickListener( new View.OnClickListener() { @Override public void onClick(View v)
		{
			// Each undo entry pairs a track index with a copy of its notes, so undo switches to
			// that track before restoring its contents.
			if ( !mUndoStack.isEmpty() ) {
				Pair<Integer, NoteTrack> pair = mUndoStack.pop();
				setActiveNoteTrack(pair.first);
				NoteTrack noteTrack = getNoteTrack();
				noteTrack.copyFrom( pair.second );
			}
		}});
		
		// for quick clearing
		undoButton.setOnLongClickListener( new View.OnLongClickListener() { @Override public boolean onLongClick(View v)
		{
			// A long press deletes every undo entry for the active track, then resets that track,
			// so this clear cannot be undone; entries for other tracks stay.
			NoteTrack noteTrack = getNoteTrack();

			// remove the active track's steps from the undo stack and reset
			ArrayList<Pair<Integer, NoteTrack>> deletions = new ArrayList<Pair<Integer, NoteTrack>>();
			// Matches are collected first and removed in a second loop, because removing while
			// iterating the stack would break the iteration.
			for ( Pair<Integer, NoteTrack> pair : mUndoStack ) {
				if ( pair.first == mActiveNoteTrack )
				{
					deletions.add(pair);
				}
			}
			for ( Pair<Integer, NoteTrack> pair : deletions ) {
				mUndoStack.remove(pair);
			}
			noteTrack.reset();

			// Returning true consumes the long press, so the undo click does not also fire.
			return true;
		}});
	}

	/**
	 * Expects OnStartRecord to have run first, since it cancels the metronome timer created there.
	 */
	protected void OnStopRecord() {
		mRecording = false;

		mMetronomeTimer.cancel();
		mSound.StopPlayMetronomeTick();
		
		// record
		mNoteTrackRecorder.stopRecord();
		
		// clamp to tempo dependent grid
		mNoteSectionFixed.copyFrom(mNoteSectionOriginal);
		NoteTrack noteTrack = getNoteTrack();
		
        // The grid tables depend on tempo: above 160 bpm the very-high set, above 80 up to 160 the
        // high set, otherwise the low set; at 120 bpm the high set applies.
        if ( noteTrack.getBpm() > 160.0f )
        	Utils.ClampPositions(mNoteSectionFixed, 
        			NoteTrackRecorder.AllowedDurationsRecordableVeryHiBpm, NoteTrackRecorder.AllowedStepsRecordableVeryHiBpm, mNoteSectionFixed.getBeatsPerBar());
        else if ( noteTrack.getBpm() > 80.0f )
        	Utils.ClampPositions(mNoteSectionFixed, 
        			NoteTrackRecorder.AllowedDurationsRecordableHiBpm, NoteTrackRecorder.AllowedStepsRecordableHiBpm, mNoteSectionFixed.getBeatsPerBar());
        else
        	Utils.ClampPositions(mNoteSectionFixed, 
        			NoteTrackRecorder.AllowedDurationsRecordableLoBpm, NoteTrackRecorder.AllowedStepsRecordableLoBpm, mNoteSectionFixed.getBeatsPerBar());

		// Clears the beat count shown on the metronome button.
		mMetronomeButton.setText("");
		mPlayButton.setEnabled( ! mPlaying && ! mRecording && ! mNoteSectionOriginal.isEmpty() );
	}

	protected void OnStartRecord() {
		// clear old track
		mNoteSectionOriginal.reset();
		NoteTrack noteTrack = getNoteTrack();
		final float bpm = noteTrack.getBpm();
		final TimeSignature timeSig = getLibrary().getActiveSong().getActiveSection().getTimeSignature();
		
		mMetronomeButton.setText("1");
		if ( mMetronomeSound )
			mSound.StartPlayMetronomeTick(timeSig, bpm);	
		
		mMetronomeTimer = new Timer();
		// Milliseconds per quarter note are 60000/bpm, scaled by 4/denominator to get one beat:
		// 120 bpm in 4/4 gives 500 ms, and in 6/8 gives 250 ms.
		final long timePerTick = (long) (1000.0f / (bpm / 60.0f) * 4.0f / timeSig.Denominator);
    	mMetronomeCount = 0;
		mMetronomeTimer.scheduleAtFixedRate(new TimerTask(){ @Override public void run()
		{
			mMetronomeCount++;
			// The count wraps at the numerator, so in 3/4 it goes 0, 1, 2, 0. A pending metronome
			// on or off change is applied only at the wrap, which is the bar start.
			if ( mMetronomeCount >= timeSig.Numerator ) //  beats
			{
				if ( mMetronomeSoundRequest != mMetronomeSound )
				{
					if ( mMetronomeSoundRequest )
						mSound.StartPlayMetronomeTick(timeSig, bpm);
					else
						mSound.StopPlayMetronomeTick();
			    	mMetronomeSound = mMetronomeSoundRequest;
				}
		    	
		    	mMetronomeCount = 0;
			}
			
			// The label is updated through mMetronomeHandler, not from this timer thread.
			mMetronomeHandler.obtainMessage(1).sendToTarget();
		}}, timePerTick, timePerTick);
		// The first tick comes one beat after start; until then the label was already set to "1".
		mNoteTrackRecorder.startRecord();
		mRecording = true;
		mPlayButton.setEnabled( ! mPlaying && ! mRecording && ! mNoteSectionOriginal.isEmpty() );
	}

	
	@SuppressLint("HandlerLeak")
	public Handler mMetronomeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Shows the beat counting from 1, so an internal count of 0 displays as "1".
			Integer countOneBased = mMetronomeCount + 1;
			mMetronomeButton.setText(countOneBased.toString()); 
		}
	};
	

	@Override public boolean isEnabled() {
		// Free play needs an editable song whose active channels are all Lead; with no active
		// channels, editability alone decides.
		boolean isEnabled = getLibrary().getActiveSong().isEditable();

		// freeplay is only enabled when all active channels are lead channels.
		for ( int idx : getLibrary().getActiveSong().getActiveChannelIndices() )
		{
			SongChannel channel = getLibrary().getActiveSong().getChannels().get(idx);
			isEnabled &= (channel.getChannelType() == SongChannel.ChannelType.Lead);
		}
		
		return isEnabled;
	}


	@Override
	protected void updateKeyEnabledState() {
		if ( getInstrument() != null )
		{
			// Keys outside the chosen scale, transposed to the base note and reduced by Modulo,
			// are greyed out. A base note index of -1 or a disabled lock clears the grey-out.
			if ( mEnableScale && mBaseNoteIdx != -1 )
			{
				SetOfKeys set = mBaseScales.get(mSelectedScaleIdx);
				set = set.Transpose(mBaseNoteIdx).Modulo();
				getInstrument().greyOutNonScale(set);
			} else
				getInstrument().greyOutNonScale(null);
		}
	}
}
