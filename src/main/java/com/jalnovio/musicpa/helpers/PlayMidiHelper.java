/*
 * Plays a MIDI file while highlighting its notes on the on-screen instrument. The file is either
 * the active song, exported when the helper becomes active, or a file the user picks. StartPlaying
 * sends the file to a MediaPlayer for audio and to a MidiReadWorker that calls back
 * onKeyDown/onKeyUp. A 50 ms Timer advances the falling-notes display from wall-clock time. Speed
 * changes use a per-speed temp copy with rewritten tempo events, cached through the valid flags.
 * Changing speed or program restarts playback with Stop then Start, and mSeekMs carries the
 * position across the restart.
 */
package com.jalnovio.musicpa.helpers;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalnovio.base.controls.SelectFileDialog;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.controls.MidiProgramAdapter;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.worker.MidiReadWorker;
import com.jalnovio.musicpa.instruments.FallingNotes;
import com.jalnovio.musicpa.instruments.IInstrument;
import com.jalnovio.musicpa.sound.MidiInputListener;
import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.util.MidiUtil;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class PlayMidiHelper extends HelperBase implements MidiInputListener, MidiReadWorker.PlaybackCallback {
	
	/**
	 * Playback rate multipliers indexed by speed spinner position; index 2 is 1.0, which matches
	 * the default mSpeedIdx.
	 */
	float[] speeds = {0.5f, 0.75f, 1.0f, 1.5f, 2.0f};
	/**
	 * One flag per entry of speeds, set once that speed's temp file has been written from the
	 * current source; cleared whenever the source changes.
	 */
	boolean[] valid = {false, false, false, false, false};
	
	MidiFile mMidiSrcFile = null;
	ToggleButton mPlayMidiButton = null;
	SimpleSpinner mSpeedSpinner = null;
	Spinner mInstrumentsSpinner = null;
	TextView mDebugView = null;
	/**
	 * Spinner selection: -1 means none, so every channel plays; 0 to size-1 picks a program in
	 * mInstrumentList; a value equal to mInstrumentList.size() means drums.
	 */
	int mActiveInstrumentIdx = -1;
	boolean mPlaying = false;
	MediaPlayer mMediaPlayer = null;
	MidiReadWorker mMidiProcessor = null;
	/**
	 * Runs OnFallingNotesTimerElapsed on the timer's own thread every 50 ms while playing.
	 */
	Timer mFallingNotesTimer;
	Iterator<MidiEvent> mIterator;
	/**
	 * Wall-clock milliseconds when playback last started; the timer adds the elapsed time to
	 * mStartSeekMs.
	 */
	long startTick;
	int trackIndex = 0;
	/**
	 * Position in ms that the current playback started from; mSeekMs below is the running
	 * position.
	 */
	int mStartSeekMs = 0;
	int mSeekMs = 0;
	int mSpeedIdx = 2;
	/**
	 * True while setView rebuilds widgets, so timer ticks from the background thread skip their
	 * work.
	 */
	boolean mCreatingView = false;

	
    /**
     * Maps each MIDI program number in the source file to the channels that use it.
     */
    private HashMap<Integer, ArrayList<Integer>> mInstrumentTable = new HashMap<Integer , ArrayList<Integer>>();
    /**
     * Program numbers in the key order of mInstrumentTable; spinner positions index into this
     * list.
     */
    private ArrayList<Integer> mInstrumentList = new ArrayList<Integer>();
    /**
     * Created on the constructing thread and used to post debug text back to it from the timer
     * thread.
     */
    private Handler mHandler = new Handler();
	
	
	@Override
	protected void onActiveChanged(boolean active) {

		super.onActiveChanged(active);
		
		if (active) {
			
			// A new song always starts from the beginning.
			mStartSeekMs = 0;
			mSeekMs = 0;
			
			try {
				File file = null;
				int i = 0;
				boolean success = false;
				// Tries activesong1.mid, activesong2.mid and so on, up to 1000 names, until a save
				// reports success; the loop also stops if the library is disabled.
				while(!success && getLibrary().isLibraryEnabled() && i < 1000) {
					i++;
					file = new File(
							Library.TempPath(),
							"activesong"+i+".mid");
					success = getLibrary().getActiveSong().toMidi().save(file);
				}

				// The exported file becomes the source for the spinner and for every speed copy.
				mMidiSrcFile = new MidiFile(file);
			}
			catch (NoSuchMethodError e) {
				// The error is reported as a long toast only when a view exists to supply a
				// context.
				if (getView() != null) {
					Toast.makeText(getView().getContext(), 
							"There is a known compatibility issue with the MIDI package on some LG devices. Until a fix is released, the MIDI tool will not work", 
							Toast.LENGTH_LONG).show();
				}
				e.printStackTrace();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
			
			// Cached speed files were built from the previous source, so all of them are marked
			// stale.
			for(int i=0; i<valid.length; i++) {
				valid[i] = false;
			}
		}
		else {
			// Dropping the program selection means the next activation starts with all channels.
			StopPlaying();
			mActiveInstrumentIdx = -1;
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops audio, worker and timer so nothing keeps running while paused.
		StopPlaying();
	}


	@Override
	protected void addHelpItems(ArrayList<HelpInfo> items) {
		super.addHelpItems(items);
		
		// Each entry pairs a help string with the view ids it describes.
		items.add(new HelpInfo(R.string.help_playmidi, 
				new int[] {0}));
		items.add(new HelpInfo(R.string.help_playmidi_openfile,
				new int[] {R.id.playmidi_detail_selectfile}));
		items.add(new HelpInfo(R.string.help_playmidi_playpause,
				new int[] {R.id.playmidi_detail_playmidi}));
		items.add(new HelpInfo(R.string.help_playmidi_speed,
				new int[] {R.id.playmidi_detail_speed}));
		items.add(new HelpInfo(R.string.help_playmidi_midiinstrument,
				new int[] {R.id.playmidi_detail_instruments}));
		items.add(new HelpInfo(R.string.help_playmidi_instrument,
				new int[] {R.id.playmidi_detail_keyboard}));
	}

	@Override
	public void setView(final View view) {
		
		super.setView(view);
		
		// Playback is stopped while widgets are replaced and restarted at the end, so it runs
		// against the new buttons and spinners.
		boolean wasPlaying = mPlaying;
		
		if (mPlaying) {
			StopPlaying();
		}
		
		mCreatingView = true;
		
		Button selectFileButton = (Button)view.findViewById(R.id.playmidi_detail_selectfile);
		
		selectFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog browses Library.SavePath, lists only names ending in .mid, and hands
				// the chosen file to OnFileSelected.
				File path = new File(Library.SavePath);
				SelectFileDialog sfd = new SelectFileDialog(view.getContext(), path);
				sfd.setFileEndsWith(".mid");
				sfd.addFileListener(new SelectFileDialog.FileSelectedListener() {
					
					@Override
					public void fileSelected(File file) {
						OnFileSelected(file);
					}
				});
				sfd.showDialog();
			}
		});
		
		mPlayMidiButton = (ToggleButton)view.findViewById(R.id.playmidi_detail_playmidi);
		
		// Play stays disabled until a source MIDI file has been loaded.
		mPlayMidiButton.setEnabled(mMidiSrcFile != null);
		
		// Set before the listener is attached, so restoring the state does not start or stop
		// playback.
		mPlayMidiButton.setChecked(mPlaying);
		
		mPlayMidiButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
	
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// StartPlaying and StopPlaying call setChecked themselves, which re-enters this
				// listener; checking mPlaying turns that re-entry into a no-op.
				if (isChecked && !mPlaying) {
					StartPlaying();
				}
				else if (isChecked == false && mPlaying) {
					StopPlaying();
				}
			}
		});
		
		mSpeedSpinner = (SimpleSpinner)view.findViewById(R.id.playmidi_detail_speed);
		if (Settings.isFreeVersion(view.getContext())) {
		    mSpeedSpinner.setVisibility(View.GONE);
		}
		
		mSpeedSpinner.setSelection(mSpeedIdx);
		mSpeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				boolean wasPlaying = mPlaying;
				if (wasPlaying) {
					StopPlaying();
				}
				// The old speed is read before mSpeedIdx changes.
				float prevSpeed = speeds[mSpeedIdx];
				mSpeedIdx = mSpeedSpinner.getSelectedItemPosition();
				float newSpeed = speeds[mSpeedIdx];
				
				// Keeps the same musical point: 10000 ms at 1.0x becomes 10000 * (1.0 / 2.0) =
				// 5000 ms at 2.0x, because the faster file reaches that point in half the time.
				mSeekMs = (int)(mSeekMs * (prevSpeed/newSpeed));
				
				if (wasPlaying) {
					StartPlaying();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		mDebugView = (TextView)view.findViewById(R.id.playmidi_detail_debuginfo);
		
		mInstrumentsSpinner = (Spinner) view.findViewById(R.id.playmidi_detail_instruments);
		if (Settings.isFreeVersion(view.getContext())) {
		    mInstrumentsSpinner.setVisibility(View.GONE);
		}
		
		mInstrumentsSpinner.setEnabled(mMidiSrcFile != null);
		
		// Fills mInstrumentList before the search below walks it.
		UpdateSpinner();

		if (!Settings.isFreeVersion(view.getContext())) {
			// Setup the spinner for the current instrument
			Settings.Instrument currInstrument = InstrumentSound.instrumentFor(
					this.getLibrary().getActiveSong().getActiveChannel().getInstrument().getType());
	
			// With no valid selection, picks the last program whose instrument matches the active
			// channel's instrument, or 0 if none match. Drums selects the drums position, which
			// equals the list size.
			if (mActiveInstrumentIdx == -1 || mActiveInstrumentIdx > mInstrumentList.size()) {
				int foundIdx = 0;
				for (int programIdx = 0; programIdx < mInstrumentList.size(); programIdx++) {
					int progNumber = mInstrumentList.get(programIdx);
					if (MidiUtil.InstrumentFromProgram(progNumber, 0).equals(currInstrument)) {
						foundIdx = programIdx;
					}
				}
				if (currInstrument.equals(Settings.Instrument.Drums)) foundIdx = mInstrumentList.size();
				mInstrumentsSpinner.setSelection(foundIdx);
			}
		}
		
        // Attached after the initial selection is set.
        mInstrumentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                OnMidiProgramChanged(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
            
        });

		// Restarts from mSeekMs with the rebuilt widgets.
		if (wasPlaying) {
			StartPlaying();
		}
		
		// Syncs the displayed instrument with the restored selection.
		updateInstrument();
		
		mCreatingView = false;
	}
	    
	/**
	 * Rebuilds mInstrumentTable and mInstrumentList from the source file and installs an adapter
	 * whose entries follow mInstrumentList order.
	 */
	private void UpdateSpinner() {
        

		if (null != mMidiSrcFile) {
    
	        mInstrumentTable = getInstrumentTable();
	        
	        if (null != mInstrumentTable) {

		        ProgramChange.MidiProgram[] instruments = new ProgramChange.MidiProgram[mInstrumentTable.size()];
		        
		        mInstrumentList = new ArrayList<Integer>();
		        mInstrumentList.addAll(mInstrumentTable.keySet());
		        
		        for (int programIdx = 0; programIdx < instruments.length; programIdx++) {
		            // The program number is used directly as an ordinal into MidiProgram.values().
		            instruments[programIdx] = ProgramChange.MidiProgram.values()[mInstrumentList.get(programIdx)];
		        }
		        
		        
		        MidiProgramAdapter adapter = new MidiProgramAdapter(getView().getContext(),
		                            android.R.layout.simple_spinner_dropdown_item, instruments, true);
		                
				mInstrumentsSpinner.setAdapter(adapter);
				
			    // Reapplies the earlier selection after the adapter is replaced.
			    if (mActiveInstrumentIdx != -1) {
					mInstrumentsSpinner.setSelection(mActiveInstrumentIdx);
				}
	
		        mInstrumentsSpinner.setPadding(0, 0, 0, 0);
	        }
		}
		
	}
	
	protected void StartPlaying() {
	        
	        if (mPlaying) {
	            StopPlaying();
	        }
	        
	        // Playback always resumes from mSeekMs, which StopPlaying leaves untouched.
	        mStartSeekMs = mSeekMs;

	        MidiFile midiFile;
			try {
				// Loads the copy for the current speed, writing it first if its valid flag is
				// unset.
				midiFile = new MidiFile(MidiFileFromSpeed(mSpeedIdx));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

	        // Channel lists come from the speed copy, since rewriting tempo changes no programs; a
	        // null table leads to the toast below.
	        HashMap<Integer, ArrayList<Integer>> instrumentTable = MidiUtil.getChannelsByProgram(midiFile);
	        
	        if (null != instrumentTable) {
		        
		        mMidiProcessor = new MidiReadWorker(mSound, this, this, midiFile);
	            
	            // Programs are sent from the source table, each channel at time 0, before any
	            // notes play.
	            for(Integer program: mInstrumentTable.keySet()) {   
	                for(Integer channel: mInstrumentTable.get(program)) {
	                	mSound.getMidiEngine().sendProgramChange(channel, program, 0l);
	                }
	            }
	            
	            ArrayList<Integer> channels;
	            // Channels for the falling notes: all of them with no selection, only the drum
	            // channel for the drums entry, otherwise those of the chosen program.
	            if (mActiveInstrumentIdx == -1) {
	                channels = allChannels(instrumentTable);
	            } else if (mActiveInstrumentIdx == mInstrumentList.size()) {
	                channels = new ArrayList<Integer>();
	                channels.add(MidiUtil.DRUM_CHANNEL); // drums
	            } else {
	                channels = instrumentTable.get(mInstrumentList.get(mActiveInstrumentIdx));
	            }
		        
		        FallingNotes fallingNotes = getFallingNotes();
		        
		        if (fallingNotes != null) {
			        
		            // The rate passed is 1.0 because the speed is already in the file's tempo.
		            fallingNotes.init(midiFile, channels, 1.0);
		            fallingNotes.updateFromTickSync(mStartSeekMs);
		        }
		        
			        
		        // Worker, falling notes and MediaPlayer all seek to the same start so they stay
		        // aligned.
		        mMidiProcessor.seekTo(mStartSeekMs);

		        // MediaPlayer.create returns null when the file can't be prepared; the worker and
		        // falling notes still run then.
		        mMediaPlayer = MediaPlayer.create(getView().getContext(), Uri.fromFile(midiFile.getFile()));
		        if (null != mMediaPlayer) {
		        	mMediaPlayer.seekTo(mStartSeekMs);
		        }
	        
		        mPlaying = true;
		        mPlayMidiButton.setChecked(true);

		        // The timer measures elapsed time from this point.
		        startTick = System.currentTimeMillis();
		        
		        mFallingNotesTimer = new Timer();
		        // First run is immediate, then every 50 ms.
		        mFallingNotesTimer.schedule(new TimerTask() {
	
					@Override
					public void run() {
						OnFallingNotesTimerElapsed();
						
					}
		        	
		        }, 0, 50);
		        
		        // The MediaPlayer is started last, after the timer and worker.
		        mMidiProcessor.execute(50);
		        if (null != mMediaPlayer) {
		        	mMediaPlayer.start();
		        }
	        }
	        else {
	        	Toast.makeText(getView().getContext(), "No tracks found", Toast.LENGTH_SHORT).show();
	        }
	    }

	/**
	 * Concatenates every program's channel list; a channel shared by two programs appears twice.
	 */
	private ArrayList<Integer> allChannels(HashMap<Integer, ArrayList<Integer>> instruments) {
	    ArrayList<Integer> channels = new ArrayList<Integer>();
	    
	    for (Integer program: instruments.keySet()) {
	        channels.addAll(instruments.get(program));
	    }
	    
	    return channels;
	}
	
	// This is called on a background thread
	protected void OnFallingNotesTimerElapsed() {
		
		// Skips ticks while setView swaps widgets.
		if (mCreatingView) return;
		
		FallingNotes fallingNotes = getFallingNotes();
		if (fallingNotes != null) {
        	// Position comes from wall time, not from the MediaPlayer: starting at 3000 ms, 1500
        	// ms later gives 4500.
        	mSeekMs = mStartSeekMs + (int)(System.currentTimeMillis() - startTick);
            fallingNotes.updateFromTickAsync(mSeekMs);
        	
        	if (Settings.isDeveloperMode()) {
	            // The debug readout uses the bpm of the active song's first track, not the MIDI
	            // file's tempo.
	            NoteTrack track = getLibrary().getActiveSong().getActiveChannel().getTracks().get(0);
	            
	            float bpb = track.getBeatsPerBar();
	            float bpm = track.getBpm();
	            
	            double beat = Utils.msToBeat(mSeekMs, bpm);
	            
	            // Beats divided by beats per bar give the bar; it is truncated for display.
	            final double bar = beat/bpb;
	            
	            final String debugText = "Time (ms): " + mSeekMs + "\nBar: " + (int)bar;
	            
	            // The TextView must be updated on the UI thread, so the text is posted through
	            // mHandler.
	            mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        mDebugView.setText(debugText);
                    }
                });
        	}
        	
		}
		
	}
	
	/**
	 * Each resource is released and then nulled, so a second call skips it; mSeekMs is kept so the
	 * next StartPlaying resumes there.
	 */
	protected void StopPlaying() {
		
		if (null != mMediaPlayer) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		if (null != mMidiProcessor) {
			mMidiProcessor.cancel(true);
			mMidiProcessor = null;
		}
		
		if (null != mFallingNotesTimer) {
			mFallingNotesTimer.cancel();
			mFallingNotesTimer = null;
		}
        
		mPlaying = false;
		if (mPlayMidiButton != null) {
		    // This re-enters the button listener, but mPlaying is already false, so it does not
		    // call StopPlaying again.
		    mPlayMidiButton.setChecked(false);
		}
		IInstrument instr = getInstrument();
		if (null != instr) {
			// Clears any keys still lit from notes whose note-off never arrived.
			getInstrument().clearHighlightedKeys();
		}
	}

	@Override
	public void onKeyUp(int channel, int note, int velocity, long timeStamp) {
	    // When there is no worker, or the worker has no engine, the note-off goes to the app's own
	    // engine.
	    if (null == mMidiProcessor || mMidiProcessor.getMidiEngine() == null) {
	        mSound.getMidiEngine().sendNoteOff(channel, note, velocity, timeStamp);
	    }

		// Looked up in the source file's table; -1 if no program lists this channel.
		int midiProgramNumber = getProgram(channel);
		
		Settings.Instrument instrument = MidiUtil.InstrumentFromProgram(midiProgramNumber, channel);
	
		// With nothing selected every note is unlit. Otherwise the note's instrument must match
		// the displayed one, and either drums is selected or the note's program equals the
		// selected program.
		if (mActiveInstrumentIdx == -1 || 
		        (getInstrument().getType().equals(InstrumentSound.instrumentFor(instrument)) &&
		        (mActiveInstrumentIdx == mInstrumentList.size() || midiProgramNumber == 
		        mInstrumentList.get(mActiveInstrumentIdx)))) {
		    
			getInstrument().UnhighlightKey(new InstrumentKey(note, null));
		}
	}
	
	@Override
	public void onKeyDown(int channel, int note, int velocity, long timeStamp) {
	    // Same routing as onKeyUp: with no worker, or no worker engine, the note-on goes to the
	    // app's own engine.
	    if (null == mMidiProcessor || mMidiProcessor.getMidiEngine() == null) {
	        mSound.getMidiEngine().sendNoteOn(channel, note, velocity, timeStamp);
	    }
		int midiProgramNumber = getProgram(channel);

		Settings.Instrument instrument = MidiUtil.InstrumentFromProgram(midiProgramNumber, channel);
		
		// Same filter as onKeyUp, so a key lights only when its note-off can also clear it.
		if (mActiveInstrumentIdx == -1 || 
		        (getInstrument().getType().equals(InstrumentSound.instrumentFor(instrument)) &&
		        (mActiveInstrumentIdx == mInstrumentList.size() || midiProgramNumber == 
		        mInstrumentList.get(mActiveInstrumentIdx)))) {
		    
			getInstrument().HighlightKey(new InstrumentKey(note, null));
		}
	}
	
	/**
	 * Returns the first program, in key iteration order, whose channel list contains the channel.
	 */
	private int getProgram(int channel) {
		for(Integer program : mInstrumentTable.keySet()) {
			ArrayList<Integer> channels = mInstrumentTable.get(program);
			
			if (channels.contains(channel)) {
				return program;
			}
		}
		return -1;
	}

	@Override
	public HelperBase.HelperType getHelperType() {
		return HelperBase.HelperType.Song;
	}

	protected HashMap<Integer, ArrayList<Integer>> getInstrumentTable() {
	    
	    // Null until a source file is loaded; UpdateSpinner then leaves the spinner unchanged.
	    return (null == mMidiSrcFile ? null : MidiUtil.getChannelsByProgram(mMidiSrcFile));
	}
	
	protected void OnMidiProgramChanged(int newInstrumentIdx) {
	    
		// Reselecting the same entry does nothing, so playback isn't restarted needlessly.
		if (mActiveInstrumentIdx != newInstrumentIdx) {
			boolean wasPlaying = mPlaying;
	        if (wasPlaying) {
	            StopPlaying();
	        }
	        
	        // Applied between stop and start, so the restart uses the new channel filter and
	        // instrument while mSeekMs keeps the position.
	        mActiveInstrumentIdx = newInstrumentIdx;
	        updateInstrument();
	        
	        if (wasPlaying) {
	            StartPlaying();
	        }
		}
	}

	private void updateInstrument() {
	    // Valid positions run from 0 to size inclusive; size means drums, and anything else,
	    // including -1, falls back to Keyboard.
	    if (mActiveInstrumentIdx >= 0 && mActiveInstrumentIdx <= mInstrumentList.size()) {
	        if (mActiveInstrumentIdx == mInstrumentList.size()) {
	            setInstrument(Settings.Instrument.Drums);
	        } else {
		        setInstrument(MidiUtil.InstrumentFromProgram(
		        		mInstrumentList.get(mActiveInstrumentIdx),0));
	        }
	    } else {
	        setInstrument(Settings.Instrument.Keyboard);
	    }
	}

	private File MidiFileFromSpeed(int speed) {
		// The temp file name is the speed_array string at the same index, so that array must
		// follow the order of speeds.
		String[] arr = getView().getContext().getResources().getStringArray(R.array.speed_array);
		File file = new File(
				Library.TempPath(),
				arr[speed] + ".mid");
		// If the rewrite fails, a toast is shown and the path is still returned; the flag stays
		// false, so the next call tries again.
		if (!valid[speed]) {
			if (RewriteSpeed(mMidiSrcFile.getFile(), file, speed)) {
				valid[speed] = true;
			}
			else {
				Toast.makeText(getView().getContext(), 
						"Failed to save temporary midi file", 
						Toast.LENGTH_LONG).show();
			}
		}
		return file;
	}

	private void OnFileSelected(File file) {
		
		try {
			// Parsing happens first, so if it throws, the earlier file and position are kept and
			// only the toast appears.
			mMidiSrcFile = new MidiFile(file);
			mSeekMs = 0;
			mStartSeekMs = 0;
			mActiveInstrumentIdx = -1;
			// All speed copies came from the old file and are marked stale.
			for(int i=0; i<valid.length; i++) {
				valid[i] = false;
			}
			mPlayMidiButton.setEnabled(true);
			mSpeedSpinner.setEnabled(true);
			mInstrumentsSpinner.setEnabled(true);
			// The spinner is repopulated from the new file; with mActiveInstrumentIdx at -1 no
			// selection is reapplied.
			UpdateSpinner();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getView().getContext(), 
					"Failed to open midi file", 
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public boolean refreshNeeded(String change) {
		// Only a change reported as "Sections" asks for a refresh.
		return change.equals("Sections");
	}

    private boolean RewriteSpeed(File srcFile, File dstFile, int speed) {
    	
    	boolean retVal = true;

    	try {
    		
    		float factor = speeds[speed];
    		// At exactly 1.0 the file is copied byte for byte instead of being parsed and
    		// rewritten.
    		if (factor != 1.0f) {
	        	MidiFile midi = new MidiFile(srcFile);

	        	// The toast is shown only on the rewrite path.
	        	Toast.makeText(
	        			getView().getContext(), 
	        			getView().getResources().getString(R.string.please_wait_processing), 
	        			Toast.LENGTH_SHORT).show();
	        	
	        	Iterator<MidiTrack> it = midi.getTracks().iterator();
	            while(it.hasNext()) {
	        		MidiTrack track = it.next();
	        		Iterator<MidiEvent> it2 = track.getEvents().iterator();
	        		while(it2.hasNext()) {
	        			MidiEvent event = it2.next();
	        			if(event instanceof Tempo) {
	        				Tempo tempo = (Tempo)event;
	        				// Mpqn is microseconds per quarter note, so dividing by the factor
	        				// speeds playback up: 500000 at 2.0 becomes 250000, and at 0.5 becomes
	        				// 1000000. The compound division runs in float and narrows back to
	        				// int.
	        				int mpqn = tempo.getMpqn();
	        				mpqn /= factor;
							tempo.setMpqn(mpqn);        				
	        			}
	        		}
	        	}
	        
	        	midi.writeToFile(dstFile);
    		}
    		else {
    			FileInputStream inS = new FileInputStream(srcFile);
    			FileOutputStream outS = new FileOutputStream(dstFile);
    			FileChannel cI = inS.getChannel();
    			FileChannel cO = outS.getChannel();
    			// Copies the whole source in one transferTo call from offset 0.
    			cI.transferTo(0, cI.size(), cO);
    			inS.close();
    			outS.close();
    		}
    		
        } catch (FileNotFoundException e) {
        	retVal = false;
        	e.printStackTrace();
        } catch (IOException e) {
            retVal = false;
            e.printStackTrace();
        }
        
        return retVal;
    }

	@Override
	public void onStart(boolean fromBeginning) {
	}

	@Override
	public void onStop(boolean completed) {
		// The worker reports its end here; both positions go back to 0, so the next play starts at
		// the beginning.
		StopPlaying();
		mSeekMs = 0;
		mStartSeekMs = 0;
	}

}
