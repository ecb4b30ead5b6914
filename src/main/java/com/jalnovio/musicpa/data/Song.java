/*
 * Models a song as an ordered list of sections, each holding one track per channel, with a
 * parallel channel list that carries per-channel instruments and export. Sections can repeat by
 * sharing one instance, so several loops look sections up by identity to change a shared section
 * only once. Edits go through methods that end in onChanged, which clears the saved flag and
 * notifies the registered listener; active-section and active-channel changes use their own
 * listener calls. Songs are built from default tracks, an imported MIDI file or the app's own XML.
 * They are written back as that XML, MIDI, MusicXML, PDF sheets or rendered audio.
 */
package com.jalnovio.musicpa.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.widget.Toast;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.controls.MidiProgramAdapter;
import com.jalnovio.musicpa.controls.NoteDurationSpinner;
import com.jalnovio.musicpa.data.io.AudioFile;
import com.jalnovio.musicpa.data.io.WavFileOut;
import com.jalnovio.musicpa.interfaces.IGetSampleData;
import com.jalnovio.musicpa.interfaces.ITrack;
import com.jalnovio.musicpa.sheetview.DrumNotesBarView;
import com.jalnovio.musicpa.sheetview.SheetMusicUtil;
import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.TrackName;
import com.leff.midi.util.MidiUtil;
import com.leff.midi.util.SectionDef;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Contains all the tracks (split up into sections with different time signatures) needed to play a
 * song. Also implements the serialization code for a XML representation of the song.
 */
public class Song extends ArrayList<SongSection> implements SongSection.SectionChangedListener
{
	private static final long serialVersionUID = 3656747758379592764L;
	/**
	 * Channel i lines up with track i in every section: moveChannel and deleteChannel change both
	 * lists together, and toMidi uses i as the MIDI channel.
	 */
	private ArrayList<SongChannel> mChannels = new ArrayList<SongChannel>();

	private boolean mSaved = false;
	/**
	 * False only for songs from lazyFromXml, which read just the heading and hold no sections or
	 * tracks.
	 */
	boolean mFullyLoaded = true;
	public static String DRAFT = "Draft";
	private boolean mReadOnly = false;
	private int mActiveSectionIdx = 0;
	/**
	 * Channels that receive input; element 0 is the one getActiveChannel returns, so the array is
	 * expected to hold at least one valid index.
	 */
	private int[] mActiveChannelIndices = new int[] {0};

	private String mUID = null;
	private String mTitle = null;
	private String mComposer = null;
	private long mModified = 0;
	private float mBpm = 120;
	private SongChangedListener mListener;
	private int mProcessingProgress = 0;
	/**
	 * Polled by saveAudioFile between channels; setting it from another thread stops rendering
	 * before the next channel starts.
	 */
	public boolean CancelSave = false;
	
	public Song (String title, String composer, boolean addDefaultSectionAndTracks)
	{
		mTitle = title;
		mComposer = composer;
		reset(addDefaultSectionAndTracks);
	}
	
	/**
	 * Returns 0 to getChannelCount()-1, for callers that act on every channel.
	 */
	public ArrayList<Integer> allChannels()
	{
		ArrayList<Integer> channels = new ArrayList<Integer>();
		for(int i = 0; i < getChannelCount(); i++)
			channels.add(i);
		return channels;
	}
	
	/**
	 * Clears all sections, but not mChannels. With defaults, adds one auto-extending 4/4 verse,
	 * then one note track per default instrument on MIDI channels 0, 1, 2, the drum channel and,
	 * outside the free version, 3.
	 */
	public void reset(boolean addDefaultSectionAndTracks)
	{
		clear();
		mModified = new Date().getTime();
		if(addDefaultSectionAndTracks)
		{
			addSection(SongSection.SectionNames.Verse, SongSection.DEFAULT_NUMBARS, 4, 4, KeySignatures.Default(), true);
			addNoteTrack("Piano", NoteTrack.ClefType.All, InstrumentSound.create(Settings.Instrument.Keyboard, null, -1, 0));
			addNoteTrack("Guitar", NoteTrack.ClefType.All, InstrumentSound.create(Settings.Instrument.Guitar, null, -1, 1));
			addNoteTrack("Bass", NoteTrack.ClefType.All, InstrumentSound.create(Settings.Instrument.BassGuitar, null, -1, 2));
			addNoteTrack("Drums", NoteTrack.ClefType.Treble, InstrumentSound.create(Settings.Instrument.Drums, null, -1, MidiUtil.DRUM_CHANNEL));
			
			// Extra custom track only in the full version
			if(!Settings.isFreeVersion())
				addNoteTrack("Custom", NoteTrack.ClefType.All, InstrumentSound.create(Settings.Instrument.Custom1, null, -1, 3));
		}		
	}

	/**
	 * Converts raw MIDI note events to beat-based keys and spreads them over the sections. Drum
	 * notes that have no nearby drum sound (-1) are dropped. A track that ends up empty is not
	 * added and gets no channel.
	 */
	private void addNotes(NoteTrack noteTrack, ArrayList<MidiEvent> notes, int channel, int midiResolution)
	{
		ArrayList<TimedInstrumentKey> keys = MidiUtil.GetFallingNotes(notes);
		ArrayList<TimedInstrumentKey> newkeys = new ArrayList<TimedInstrumentKey>();
		for(TimedInstrumentKey e : keys)
		{
			if(channel == MidiUtil.DRUM_CHANNEL)
			{
				// DRUMS
				e.Note = MidiUtil.convertNoteToNearestDrumNote(e.Note);
				if(e.Note == -1) 
					continue;
			}

			// Get actual time in ms
			double mstart = MidiUtil.ticksToMs((long)e.start, getBpm(), midiResolution);
			double mstop = MidiUtil.ticksToMs((long)e.stop, getBpm(), midiResolution);
		
			// Express as (double) quarter notes; notes are mostly even multiple 8th notes, 
			// or triplets so 512 seems like a good denomitor to use (allows down to even multiples of 32nd
			// notes, also support as little as one third of a 32nd note)
			final double newResolution = 512;
			// Snaps to the nearest 1/512 beat: a start of 1.0013 beats gives round(512.67) = 513,
			// so 513/512, about 1.00195 beats.
			e.start = Math.round(newResolution * Utils.msToBeat(mstart, getBpm()))/newResolution;
			e.stop = Math.round(newResolution * Utils.msToBeat(mstop, getBpm()))/newResolution;
			newkeys.add(e);
		}
		noteTrack.addAll(newkeys);
		if(noteTrack.size() > 0)
			addConcatenatedTrack(noteTrack);
	}
	
	/**
	 * Builds a song from a MIDI file. The title comes from the first TrackName event, and the
	 * tempo comes from the first Tempo event only; later tempo changes are ignored. Sections
	 * follow the time signature changes, and each bar count is rounded up to a whole bar.
	 * Throws IOException when no track ends up with notes.
	 */
	public Song (MidiFile midi) throws IOException
	{
		ArrayList<MidiTrack> tracks = midi.getTracks();
		ArrayList<MidiEvent> trackNames = MidiUtil.getEventsOfType(midi, TrackName.class);
		ArrayList<MidiEvent> tempoChanges = MidiUtil.getEventsOfType(midi, Tempo.class);
		ArrayList<MidiEvent> timeSignatures = MidiUtil.getEventsOfType(midi, com.leff.midi.event.meta.TimeSignature.class);
		// The first TrackName event anywhere in the file becomes the title, or "Untitled" if there
		// is none.
		setTitle(trackNames.size() == 0 ? "Untitled" : ((TrackName)trackNames.get(0)).getTrackName());
		mModified = new Date().getTime();
		
		// Take the tempo from the first tempo change
		if(tempoChanges.size() > 0)
		{		
			Tempo t = (Tempo) tempoChanges.get(0);
			setBpm(t.getBpm());
		}
	
		// Create sections
		ArrayList<SectionDef> sections = MidiUtil.getSectionsFromTimeSignatures(timeSignatures, (int)midi.getLengthInTicks());
		for(int i = 0; i < sections.size(); i++)
		{
			SectionDef sec = sections.get(i);
			int durationInTicks = sec.StopTick - sec.StartTick;
			double durationInSec = MidiUtil.ticksToMs(durationInTicks, getBpm(), midi.getResolution()) / 1000.0;
			// Duration in seconds times beats per second. For example, 10 beats with 4 beats per
			// bar gives ceil(2.5) = 3 bars, so a partial bar becomes a whole one.
			double numBeats = durationInSec * (getBpm() / 60.0);
			float quarterNotesInSection = sec.TimeSignature.getBeatsPerBar();
			int nBars = (int)Math.ceil(numBeats / quarterNotesInSection);
			// The constructor adds no sections before this loop, so each SectionDef with a
			// non-zero bar count becomes a new Chorus section through addSection.
			if(i < size())
			{
				resizeSection(i, nBars, false);
				get(i).setTimeSignature(sec.TimeSignature);
			}
			else
				addSection(SongSection.SectionNames.Chorus, nBars, sec.TimeSignature.Numerator, sec.TimeSignature.Denominator, KeySignatures.Default(), false);
		}

		// There could be multiple instruments on a given channel.
		HashMap<Integer,ArrayList<Integer>> channelsByProgram = MidiUtil.getChannelsByProgram(midi);
		for(MidiTrack track : tracks)
		{
			// There may be more than one instrument on a given track, all with unique
			// instruments
			for(Integer insId : channelsByProgram.keySet()) 
			{
				for(int channel :  channelsByProgram.get(insId))
				{
					// Skip drums
					if(channel == MidiUtil.DRUM_CHANNEL)
						continue;
						
					InstrumentSound sound = MidiUtil.InstrumentSoundFromProgram(insId, false, channel);
					// Named after the 1-based MIDI channel, e.g. channel 0 becomes "Track 1".
					// Tracks with the same name merge into one channel in addChannel.
					NoteTrack noteTrack = new NoteTrack("Track " + Integer.valueOf(channel + 1).toString(), sound, getBpm(), KeySignatures.Default());
					ArrayList<MidiEvent> mevents = MidiUtil.getNotesByChannel(track, new int[] { channel }, false);
					addNotes(noteTrack, mevents, channel, midi.getResolution());
				}
			}
				
			// Drums will be on a single separate channel, note there can be only one
			// set of drums in General MidiSynth
			InstrumentSound sound = InstrumentSound.create(Settings.Instrument.Drums, null, -1, MidiUtil.DRUM_CHANNEL);
			ArrayList<MidiEvent> mevents = MidiUtil.getNotesByChannel(track, new int[] {MidiUtil.DRUM_CHANNEL}, false);
			NoteTrack noteTrack = new NoteTrack("Track " + Integer.valueOf(MidiUtil.DRUM_CHANNEL + 1).toString(), sound, getBpm(), KeySignatures.Default());
			addNotes(noteTrack, mevents, MidiUtil.DRUM_CHANNEL, midi.getResolution());
		}
		
		// A file with no notes at all is treated as an import failure rather than an empty song.
		if(!hasNotes())
			throw new IOException("No notes found");
	}

	@Override
	public String toString()
	{
		return getUID() + ": " + getTitle();
	}
	
	public boolean isEditable()
	{
		return !mReadOnly;
	}

	/**
	 * Every section added to the song gets the song as change listener and the song tempo. This
	 * holds for the indexed add too, so onTrackChanged and tempo changes reach every section.
	 */
	@Override
	public boolean add(SongSection item)
	{
		item.setChangedListener(this);
		item.setBpm(getBpm());
		return super.add(item);
	}
	
	@Override
	public void add(int idx, SongSection item)
	{
		item.setChangedListener(this);
		item.setBpm(getBpm());
		super.add(idx, item);
	}
	
	/**
	 * A zero bar count adds nothing and sends no change. The new section copies the track list of
	 * the active section as empty clones, so channel indices stay aligned. It then becomes the
	 * active section.
	 */
	public void addSection(SongSection.SectionNames name, int numBars, int tsNumerator, int tsDenominator, KeySignature keySignature, boolean autoExtends)
	{
		// Only add a section if there are bars
		if(numBars != 0)
		{
			SongSection newSection = new SongSection(name, numBars, new TimeSignature(tsNumerator, tsDenominator), getBpm(), keySignature);
			newSection.setAutoExtends(autoExtends);
			
			if (size() != 0)
			{
				// Copy the track listing of the active section as empty tracks
				for(ITrack track : get(mActiveSectionIdx))
				{
					newSection.add(track.cloneEmpty());
				}
			}

			// The empty tracks are copied before this add, while mActiveSectionIdx still points at
			// the old active section.
			add(newSection);
			
			// When changing length be sure to
			// turn off section autoextend if there is more than one section
			// this makes it easy to place more data in the section
			// without it splitting off and creating a new section
			if(!autoExtends)
			{
				// Adding a section that does not auto-extend switches auto-extend off in every
				// section, so notes past the end no longer grow any section.
				for(int i = 0; i < size(); i++)
					get(i).setAutoExtends(false);
			}

			onChanged(this);
			setActiveSection(size()-1);
		}
		
	}
	
	/**
	 * Cuts the active section after numBars bars. For example, 8 bars split at 3, with 4 beats per
	 * bar, keep 3 bars, and beats 12 to 32 of each track go into a new 5-bar section placed right
	 * after. The new section then becomes active.
	 */
	public void splitSection(SongSection.SectionNames name, int numBars, boolean autoExtends)
	{
		// Only add a section if there are bars
		if(numBars != 0)
		{
			SongSection activeSection = get(mActiveSectionIdx);
			SongSection newSection = new SongSection(name, 
					activeSection.getNumBars() - numBars, 
					activeSection.getTimeSignature(), 
					activeSection.getBpm(), 
					activeSection.getKeySignature()
				);
			newSection.setAutoExtends(autoExtends);
			
			if (size() != 0)
			{
				// Move the part of each track after the split point into the new section
				for(ITrack track : activeSection)
				{
					newSection.add(track.subset(
							numBars * newSection.getTimeSignature().getBeatsPerBar(), 
							activeSection.getNumBars() * newSection.getTimeSignature().getBeatsPerBar(),
							false));
				}
			}

			// Do not allow any more auto extend when putting notes into sections
			if(!autoExtends)
			{
				for(int i = 0; i < size(); i++)
					get(i).setAutoExtends(false);
			}

			// The active section is shortened only after its tracks have been copied into the new
			// section, so the subset calls still see the full length.
			activeSection.setNumBars(numBars, false);
			add(mActiveSectionIdx+1, newSection);

			onChanged(this);
			setActiveSection(getActiveSectionIdx() + 1);
		}		
	}

	/**
	 * Exchanges two sections and makes idx2 active, so the active section follows the section that
	 * was at idx1. Equal indices or a shared instance only send the change and move the active
	 * index.
	 */
	public void swapSections(int idx1, int idx2)
	{
		SongSection item1 = get(idx1);
		SongSection item2 = get(idx2);
		if(item1 != item2)
		{
			set(idx2, item1);
			set(idx1, item2);
		}
		onChanged(this);
		setActiveSection(idx2);
	}

	/**
	 * Only sends a change when the signature actually differs.
	 */
	public void setTimeSignature(int sectionIdx, TimeSignature timeSig)
	{
		SongSection c = get(sectionIdx);
		if(!c.getTimeSignature().equals(timeSig))
		{
			c.setTimeSignature(timeSig);
			
			// Sections that do not auto extend keep their number of bars
			if(!c.autoExtends())
				c.setNumBars(c.getNumBars(), false); 
			
			onChanged(this);
		}
	}
		
	public void setKeySignature(int sectionIdx, KeySignature keySignature)
	{
		SongSection c = get(sectionIdx);
		if(!c.getKeySignature().equals(keySignature))
		{
			c.setKeySignature(keySignature);
			onChanged(this);
		}
	}
	
	public void renameSection(int sectionIdx, SongSection.SectionNames name)
	{
		if(!get(sectionIdx).getName().equals(name))
		{
			get(sectionIdx).setName(name);
			onChanged(this);
		}
	}
	
	/**
	 * keepAutoExtends is passed through to the section; MIDI import passes false, while
	 * onTrackChanged passes the section's current flag.
	 */
	public void resizeSection(int sectionIdx, int newSize, boolean keepAutoExtends)
	{
		if(get(sectionIdx).getNumBars() != newSize)
		{
			get(sectionIdx).setNumBars(newSize, keepAutoExtends);
			onChanged(this);
		}
	}

	/**
	 * Appends an independent copy: each track is cloned, so later edits to the copy do not reach
	 * the original, unlike duplicateSection.
	 */
	public void copySection(int sectionIdx)
	{
		SongSection curSection = get(sectionIdx);
		SongSection newSection = new SongSection(
				curSection.getName(), 
				curSection.getNumBars(),
				curSection.getTimeSignature(), 
				curSection.getBpm(),
				curSection.getKeySignature());
		newSection.setBpm(curSection.getBpm());
		
		// Duplicate tracks but adopt same NoteTrack or ChordSchema
		for(ITrack item : get(sectionIdx))
			newSection.add(item.clone());
		
		// Add duplicate to end
		add(newSection);
		
		onChanged(this);
		setActiveSection(size()-1);
	}
	
	/**
	 * Appends the same SongSection instance again, so edits in either place show in both.
	 * Auto-extend is switched off everywhere so the shared section cannot grow.
	 */
	public void duplicateSection(int sectionIdx)
	{
		// Duplicate the section a duplicate only
		// differs in that it will share the same instance of 
		// NoteTrack or ChordSchema, this means a track can be appended
		// to both sections even though it is the same.		
		add(get(sectionIdx));
		for(int i = 0; i < size(); i++)
			get(i).setAutoExtends(false);
		
		onChanged(this);
		setActiveSection(size()-1);
	}

	/**
	 * Does nothing when only one section is left. Removing the last section first moves the active
	 * index back one, and any index left past the end is clamped to the new last section.
	 */
	public void deleteSection(int sectionIdx)
	{
		// You can't delete the last section		
		if(size() > 1)
		{
			if(sectionIdx == size() - 1)
			{
				// back up a section
				setActiveSection(sectionIdx-1);
			}
			remove(sectionIdx);
			if(mActiveSectionIdx >= size())
				setActiveSection(size() - 1);
			onChanged(this);
		}
	}

	/**
	 * Adds a track with the same name and instrument to every section, using that section's beats
	 * per bar and key, then registers or updates the channel with that name.
	 */
	public void addNoteTrack(String trackName, NoteTrack.ClefType clefType, InstrumentSound sound)
	{
		for(SongSection section : this)
		{
			// Take the time signature from this section into account, sections 
			// can have different time signatures, so the note editor must know for
			// each different section what the current time signature is.
			NoteTrack newNoteTrack = new NoteTrack(trackName, 
					sound, 
					section.getTimeSignature().getBeatsPerBar(), 
					section.getKeySignature());
			newNoteTrack.setClefType(clefType);
			section.add(newNoteTrack);
		}
		
		addChannel(trackName, SongChannel.ChannelType.Lead, sound);
	}

	/**
	 * Moves a track within every section and the channel list together. Moving index 0 to 3 among
	 * four tracks removes index 0 first and inserts at 2. The indexOf test skips later repeats of
	 * a shared section so it is moved only once.
	 */
	public void moveChannel(int fromIdx, int toIdx)
	{
		if(toIdx == fromIdx)
			return;
		
		// Inserting on top is really inserting after the deleted track
		if(toIdx > fromIdx)
			toIdx--;
			
		// Move track on all sections, a duplicate (shared) section only once.
		for(int i = 0; i < size(); i++)
			if(indexOf(get(i)) == i)
				get(i).add(toIdx, get(i).remove(fromIdx));

		// Move the channel too
		mChannels.add(toIdx, mChannels.remove(fromIdx));
	}

	/**
	 * Channel ids are unique: a track whose id is already present only replaces that channel's
	 * instrument, so tracks with the same id share one channel.
	 */
	private void addChannel(String id, SongChannel.ChannelType channelType, InstrumentSound instrument)
	{
		// If not already have a channel with exact same name then add the channel
		boolean found = false;
		for(SongChannel channel : mChannels)
		{
			if(channel.getId().equals(id))
			{
				found = true;
				channel.setInstrument(instrument);
				break;
			}
		}
			
		if(!found)
			mChannels.add(new SongChannel(id, channelType, instrument, this));
	}
	
	/**
	 * Removes track channelIdx from each distinct section and the channel itself. If that channel
	 * was active, input moves to the previous channel, or to 0. Indices above the removed one then
	 * shift down, e.g. active {3} after deleting 1 becomes {2}.
	 */
	public void deleteChannel(int channelIdx)
	{
		// A duplicate (shared) section loses the track only once.
		for(int i = 0; i < size(); i++)
			if(indexOf(get(i)) == i)
				get(i).remove(channelIdx);
			
		mChannels.remove(channelIdx);
		
		// If the channel deleted is receiving input, then move back one channel
		// unless first channel.
		if(getActiveChannelIndexList().contains(channelIdx))
		{
			int newChannelIdx = channelIdx - 1;
			if(newChannelIdx < 0)
				newChannelIdx = 0;
			setActiveChannels(newChannelIdx);
		}
		
		// Bump up active channels if after the our deleted track
		for(int i = 0; i < mActiveChannelIndices.length; i++)
			if(mActiveChannelIndices[i] > channelIdx)
				mActiveChannelIndices[i]--;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public long getLastModified()
	{
		return mModified;
	}

	/**
	 * Only a real change clears the saved flag, and it does not notify the listener.
	 */
	public void setTitle(String title)
	{
		if(!BaseUtils.StringEquals(mTitle, title))
		{
			mTitle = title;
			setSaved(false);
		}
	}

	public void setComposer(String composer)
	{
		if(!BaseUtils.StringEquals(mComposer, composer))
		{
			mComposer = composer;
			setSaved(false);
		}
	}
	
	public String getComposer()
	{
		return mComposer;
	}

	/**
	 * The new tempo is pushed to every section, since sections keep their own copy that timing and
	 * rendering read.
	 */
	public void setBpm(float bpm)
	{
		if(mBpm != bpm)
		{
			mBpm = bpm;
			for(SongSection section : this)
				section.setBpm(bpm);
			onChanged(this);
		}
	}

	public int getNumBars()
	{
		if(size() == 0)
			return 0;

		int numBars = 0;
		for(int i = 0; i < size(); i++)
			numBars += get(i).getNumBars();
		
		return numBars;
	}

	/**
	 * Counts every bar of the earlier sections but only the used bars of the last one, e.g.
	 * sections of 4 and 8 bars with 5 used in the last give 9.
	 */
	public int getUsedBars()
	{
		if(size() == 0)
			return 0;

		int priorSectionsNumBars = 0;
		for(int i = 0; i < size()-1; i++)
			priorSectionsNumBars += get(i).getNumBars();
		
		return priorSectionsNumBars + get(size()-1).getUsedBars();
	}
	
	/**
	 * Counts notes over all section tracks, so a shared section is counted once for each time it
	 * appears. It sizes the progress bar in saveAudioFile.
	 */
	private int getNumNotes()
	{
		int numNotes = 0;
		for(SongSection section : this)
			for(ITrack track : section)
			{
				NoteTrack nt = track.toNoteTrack();
				numNotes += nt.size();
			}
		return numNotes;
	}
	
	public float getBpm() { return mBpm; }

	/**
	 * Reads only the song heading and stops at the first sections or tracks tag, for fast listing.
	 * Returns null on a parse or IO error or a missing title. The result is marked saved and not
	 * fully loaded.
	 */
	static Song lazyFromXml(File file, String uid)
	{
		try 
		{
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			InputStream in_s;
			in_s = new FileInputStream(file);
			Song song;
			try
			{
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in_s, null);
				song = parseXml(parser, true);
			}
			finally
			{
				// The stream is closed even when parsing throws; the catch blocks below then log
				// and fall through to null.
				in_s.close();
			}
			if (song != null)
			{
				// The file time, not the time at load, becomes the modified time, so listings keep
				// the on-disk date.
				song.mModified = file.lastModified();
				song.setUID(uid);
				song.setFullyLoaded(false);
				song.setSaved(true);
				return song;
			}
		} catch (XmlPullParserException e) 
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	private void setFullyLoaded(boolean b) {
		mFullyLoaded = b;
	}
	
	boolean isFullyLoaded() {
		return mFullyLoaded;
	}
	
	/**
	 * Full load: needs both a title and a tracks block, otherwise returns null.
	 */
	static Song fromXml(File file, String uid)
	{
		try 
		{
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			InputStream in_s;
			in_s = new FileInputStream(file);
			Song song;
			try
			{
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in_s, null);
				song = parseXml(parser, false);
			}
			finally
			{
				in_s.close();
			}
			if (song != null)
			{
				song.mModified = file.lastModified();
				song.setUID(uid);
				song.setSaved(true);
				return song;
			}
		} catch (XmlPullParserException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public ArrayList<SongChannel> getChannels()
	{
		return mChannels;
	}
	
	/**
	 * Writes the song XML to file, then a MIDI copy named from the cleaned title and each
	 * channel's sheet into the same folder. An IO failure at any step shows a toast and returns
	 * false.
	 */
	public boolean save(Context context, String uid, File file)
	{
		setUID(uid);
		try
		{
			// Save Song's meta-data
			OutputStream fout = new FileOutputStream(file);
			OutputStreamWriter  myOutWriter = new OutputStreamWriter(fout);
			try
			{
				myOutWriter.write(serializeToPaSharpXml());
			}
			finally
			{
				myOutWriter.close();
				fout.close();
			}
			// Marked saved as soon as the XML is written, before the MIDI and sheet exports run.
			setSaved(true);
			
			// Save a Midi version of the song
			String safeFileName = BaseUtils.safeSanitize(getTitle(), "song");
			toMidi().save(new File(file.getParentFile(), safeFileName + ".mid"));

			// Save a Sheet music version of each track
            for(SongChannel channel : mChannels)
            	channel.saveSheet(context, this);
            
            return true;
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}

		Toast.makeText(context, "Failed to save song", Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * PrintedPdfDocument needs API 19. The page is US Letter at 150 dpi with no margins, and each
	 * channel's sheet is appended starting at the page id returned for the channel before it.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean saveSheetPdf(Context context, File file)
	{
		int dpi = 150;
		PrintAttributes printAttrs = new PrintAttributes.Builder()
			.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
			.setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
			.setResolution(new PrintAttributes.Resolution("res1", "Print", dpi, dpi))
			.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
			.build();

		// Create a printed PDF document
		PdfDocument document = new PrintedPdfDocument(context, printAttrs);
		
        // Convert to sheet music and add as a page
        int pageId = 0;
        for(SongChannel channel : mChannels)
        	pageId = SheetMusicUtil.appendSheetPdf(context, this, channel, document, pageId);
		
        // Write to file
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                document.writeTo(fos);
            } finally {
                fos.close();
            }
        } catch (IOException ioe)  {
        	ioe.printStackTrace();
        	// The document is closed on both the failure and success paths so its resources are
        	// released.
        	document.close();
        	return false;
        }
        
        // Close document
        document.close();
        
        return true;
	}

	public MidiOut toMidi()
	{
		// Tempo, title with composer, and the first section's time signature make the header, so
		// at least one section must exist. Later sections' signatures are not written here.
		MidiOut midi = new MidiOut(mBpm, mTitle + (mComposer != null ? " (by " + mComposer + ")" : ""), get(0).getTimeSignature().Numerator, get(0).getTimeSignature().Denominator);
		for(int i = 0; i < mChannels.size(); i++)
		{
			SongChannel channel = mChannels.get(i);
			// Channel index i is used as the MIDI channel, except that drum instruments go to the
			// drum channel.
			int midiChannel = i;
			// Put drums on channel 9 in GM midi synth
			if(channel.getInstrument().getType() == Settings.Instrument.Drums)
				midiChannel = MidiUtil.DRUM_CHANNEL; 
			midi.setInstrumentSound(channel.getInstrument(), midiChannel);
			channel.ExportToMidiOut(midi, midiChannel);
		}
		return midi;
	}
	
	public boolean saveAudioFile(File file, IGetSampleData sound, String mimeType, NoteTrack.TrackProcessingListener listener)
	{
		return saveAudioFile(file, sound, mimeType, SongChannel.DefaultCutOff, listener);
	}
	
	/**
	 * Renders every channel into one mono buffer and then encodes it. Returns false when cancelled
	 * or when encoding throws.
	 */
	boolean saveAudioFile(File file, IGetSampleData sound, String mimeType, float cutOffPoint, NoteTrack.TrackProcessingListener listener)
	{
		CancelSave = false;
		// The buffer holds whole seconds of audio: a 10.2 s song rounds up to 11 s, or 11 * 22050
		// = 242550 samples.
		int totalSize = (int)Math.ceil(getSectionTime(size()));
		int samplingRate = 22050;

		short[] wavForm = new short[(samplingRate * totalSize)];
		
		float maxValue = 1;
		mProcessingProgress = 0; // start of processing
		if(listener != null)
			listener.onNewTask("Creating audio data", getNumNotes());
		for(SongChannel channel : mChannels)
		{
			if(CancelSave)
				return false;
			
			// maxValue is carried from channel to channel, so each export sees the largest value
			// so far, which it can use to scale the mix.
			maxValue = channel.exportToWavForm(wavForm, samplingRate, sound, maxValue, cutOffPoint, new NoteTrack.TrackProcessingListener() {
				
				@Override
				public void onProgress(int progress) {
					// Progress counts up over all channels against the total note count, not per
					// channel.
					if(listener != null)
						listener.onProgress(++mProcessingProgress);
				}

				@Override
				public void onNewTask(String task, int maxProgress) {
					// Progress is counted cumulatively over all channels
				}
			});
		}
		
		try {
			if(listener != null)
				listener.onNewTask("Encoding audio file", wavForm.length);

			// The MP4 AAC MIME type is encoded through AudioFile; any other type is written as an
			// uncompressed WAV file.
			if(mimeType.equals(AudioFile.MimeTypeMp4A_LATM))
			{
				AudioFile audio = AudioFile.create(wavForm, 1, samplingRate);
				audio.encodeToFile(file, mimeType, listener);
			} else
			{
				// Write as uncompressed wave file
				WavFileOut.write(file, false, samplingRate, wavForm, wavForm.length);
				if(listener != null)
					listener.onProgress(wavForm.length);
			}
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}

	private void setUID(String uid)
	{
		mUID = uid;
	}

	public String getUID()
	{
		return mUID;
	}
	
	private void setSaved(boolean saved) {
		mSaved = saved;
	}
	
	public boolean isSaved() {
		return mSaved;
	}
	
    /**
     * Walks the top-level tags of a song document. With headingIsEnough it stops at the first
     * sections or tracks tag and builds an empty song from the title. Without it, a song is built
     * only when both title and tracks were read, and null is returned otherwise.
     */
    private static Song parseXml(XmlPullParser parser, boolean headingIsEnough) throws XmlPullParserException, IOException
    {
        int event = parser.getEventType();

        // Defaults
        String title = null, composer = null, bpms = null, readonly = null;
        ArrayList<SongSection> sections = null;
        ArrayList<ITrack> tracks = null;
        boolean done = false;
        
        while (event != XmlPullParser.END_DOCUMENT && !done)
        { 
             switch (event)
             {
                case XmlPullParser.START_TAG:
            	{
             		String name = parser.getName();
             		if (name.equals("title"))
             			title = parser.nextText();
             		else if (name.equals("composer"))
             			composer = parser.nextText();
             		else if (name.equals("bpm"))
             			bpms = parser.nextText();
             		else if (name.equals("readonly"))
             			readonly = parser.nextText();
             		else if (name.equals("sections"))
             		{
             			if(headingIsEnough)
             				done = true;
             			else
             				sections = parseSections(parser);
             		}
            		else if (name.equals("tracks"))
             		{
             			if(headingIsEnough)
             				done = true;
             			else
             				tracks = parseTracks(parser);
             		}
            	}
            	break;
             }
             
             // Tags not listed above are skipped one event at a time, so their inner tags are also
             // checked by name here.
             event = parser.next();
        }
        
        Song song = null;
        if(headingIsEnough && title != null)
        {
        	song = new Song(title, composer, false);
        }
        else if (title != null && tracks != null)
        {
        	song = new Song(title, composer, false);
        	// Only the exact text TRUE makes the song read-only.
        	song.mReadOnly = (readonly != null && readonly.equals("TRUE"));
    		if(bpms != null)
    			song.setBpm(Float.parseFloat(bpms));
    		if(sections != null && sections.size() > 0)
    		{
    			// clobbers any added sections
    			song.clear();
    			
    			// A single section of the default length keeps auto extending
    			for(SongSection section : sections)
    			{
    				section.setBpm(song.getBpm());
    				// A song with a single section of the default length keeps growing as notes
    				// are added, matching a newly created song.
    				if(sections.size() == 1 && section.getNumBars() == SongSection.DEFAULT_NUMBARS)
    					section.setAutoExtends(true);
    				song.add(section);
    			}
    		}
    		else
    		{
    			// Compute number of bars in steps of four to fit all tracks
    			int correctNumBars = 4;
    			for(ITrack track : tracks)
    			{
    				int numBars = track.getUsedBars();
    				while(true)
    				{
    					if(numBars > correctNumBars)
    						correctNumBars = correctNumBars + 4;
    					else
    						break;
    				}
    			}
    			
				song.clear();
    			SongSection newSec = new SongSection(SongSection.SectionNames.Verse, 
    					correctNumBars, 
    					TimeSignature.Default, 
    					song.getBpm(), 
    					KeySignatures.Default());
    			newSec.setAutoExtends(true);
    			song.add(newSec);
    		}
    		
    		// Each saved track holds the whole song, so it is cut back into per-section pieces,
    		// and this also rebuilds the channel list.
    		for(ITrack track : tracks)
    			song.addConcatenatedTrack(track);
        }
        return song;
    }

    /**
     * Reads section elements up to the closing sections tag. Each section's parser gets the
     * sections read so far, so a duplicate can be resolved against an earlier section.
     */
    private static ArrayList<SongSection> parseSections(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int event = parser.getEventType();
        ArrayList<SongSection> sections = new ArrayList<SongSection>();
        
        boolean done = false;
        while (event != XmlPullParser.END_DOCUMENT  && !done)
        { 
             String name = null;

             switch (event)
             {
                case XmlPullParser.START_TAG:
                	name = parser.getName();
             		if (name.equals("section"))
             		{
             			SongSection section = SongSection.parseXml(parser, sections);
             			sections.add(section);
             		}
            		break;
                case XmlPullParser.END_TAG:
                	name = parser.getName();
            		if (name.equals("sections"))                  	
            			done = true;
                    break;
             }
             
             // The parser stays on the closing tag, and the caller's next() moves past it.
             if(!done)
            	 event = parser.next();
        }
        
        return sections;
    }

    /**
     * Cuts a whole-song track into per-section pieces by beat range: sections of 16 and 12 beats
     * get [0,16) and [16,28). A section already filled earlier, by contains and so by
     * SongSection.equals, is skipped, but its beats still advance the position.
     */
    void addConcatenatedTrack(ITrack track)
    {
		// Split track over the sections according to their lengths
		double beatCount = 0;
		ArrayList<SongSection> addedSections = new ArrayList<SongSection>();
		for(SongSection section : this)
		{
			// Note time could be different for this section
			double totalSectionBeats = section.getNumBars()*section.getTimeSignature().getBeatsPerBar();
			
			// Adopt same NoteTrack or ChordSchema as needed
			// if it is a duplicate of a previous section.
			if(!addedSections.contains(section))
			{
				section.add(track.subset(beatCount, beatCount + totalSectionBeats, false));
				addedSections.add(section);
			}
			beatCount += totalSectionBeats;
		}
		// Chord schemas become chord channels; every other track becomes a lead channel.
		addChannel(track.getId(), track instanceof ChordSchema ? SongChannel.ChannelType.Chords : SongChannel.ChannelType.Lead, track.getInstrument());
    }
    
    /**
     * Reads track elements up to the closing tracks tag in the same way as parseSections. A track
     * whose instrument has MIDI channel -1 gets the default channel for its instrument type.
     */
    private static ArrayList<ITrack> parseTracks(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int event = parser.getEventType();

        ArrayList<ITrack> tracks = new ArrayList<ITrack>();
        boolean done = false;

        while(event != XmlPullParser.END_DOCUMENT && !done)
        { 
             String name = null;
             switch (event)
             {
                case XmlPullParser.START_TAG:
                	name = parser.getName();
                	
             		if (name.equals("track"))
             		{
             			ITrack newTrack = TrackFactory.parseXml(parser);
             			
             			// Fix instruments if needed
             			if(newTrack.getInstrument().getMidiChannel() == -1)
             				newTrack.setInstrument(newTrack.getInstrument().changeMidiChannel(MidiUtil.defaultMidiChannel(newTrack.getInstrument().getType())));
             			
             			tracks.add(newTrack);
             		}
            		break;
                case XmlPullParser.END_TAG:
                	name = parser.getName();
            		if (name.equals("tracks"))                  	
            			done = true;
                    break;
             }
             
             if(!done)
            	 event = parser.next();
        }
        return tracks;
    }

    /**
     * Builds a MusicXML partwise score with one part per non-empty channel, one measure per bar of
     * each section, and the time signature on each section's first measure. Empty channels are
     * skipped but keep their index, so part ids can jump, e.g. P1 then P3.
     */
    public String serializeToMusicXml()
    {
    	// Use flats for this format, then give the app its own setting back
    	boolean useFlats = Settings.UseFlats();
    	// The flats setting is forced on while building and restored before returning, so sharps
    	// never appear in this output.
    	Settings.setUseFlats(true);
    	
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");

        xml.append("<score-partwise>");
        
		xml.append("<work>");
		xml.append("<work-title>");
		xml.append(escapeXml(getTitle() + (getComposer() != null ? "(by " + getComposer() + ")" : "")));
		xml.append("</work-title>");
		xml.append("</work>");
        
		xml.append("<credit page=\"1\">");
		xml.append("<credit-words>");
		xml.append(escapeXml(getTitle() + (getComposer() != null ? "(by " + getComposer() + ")" : "")));
		xml.append("</credit-words>");
		xml.append("</credit>");

		xml.append("<part-list>");
		for(int t = 0; t < getChannels().size(); t++)
		{
			SongChannel channel = getChannels().get(t);
			String displayName = channel.getInstrument().getType() == Settings.Instrument.Drums ? "Percussion (8)" : MidiProgramAdapter.toPascalCase(channel.getInstrument().getProgram().toString());
			if(!channel.isEmpty())
			{
				xml.append("<score-part id=\"P" + (t+1) + "\">");
				xml.append("<part-name>");
				xml.append(displayName);
				xml.append("</part-name>");
				xml.append("<score-instrument id=\"P" + (t+1) + "-I1\">");
				xml.append("<instrument-name>");
				xml.append(displayName);
				xml.append("</instrument-name>");
				xml.append("</score-instrument>");
				xml.append("</score-part>");
			}
		}
		xml.append("</part-list>");
		
		for(int t = 0; t < getChannels().size(); t++)
		{
			SongChannel channel = getChannels().get(t);
			if(!channel.isEmpty())
			{
				xml.append("<part id=\"P" + (t+1) + "\">");
				for(int s = 0; s < size(); s++)
				{
					NoteTrack track = channel.getTrack(s).toNoteTrack();
					int barStart = getBarStartForSection(s);

					for(int x = 0; x < track.getNumBars(); x++)
					{
						// Measure numbers are global across sections: bar 2 of a section that
						// starts after 8 bars is measure 10.
						xml.append("<measure number=\"" + Integer.valueOf(barStart + x+1).toString() + "\">");
						xml.append("<attributes>");
						if(x==0)
						{
							xml.append("<time>");
							xml.append("<beats>");
							xml.append(get(s).getTimeSignature().Numerator);
							xml.append("</beats>");
							xml.append("<beat-type>");
							xml.append(get(s).getTimeSignature().Denominator);
							xml.append("</beat-type>");
							xml.append("</time>");
						}
						if(channel.getInstrument().getType() == Settings.Instrument.Drums)
						{
							xml.append("<clef><sign>percussion</sign></clef>");
						}							
						xml.append("</attributes>");

						// Export bar by bar
						NoteTrack bar = (NoteTrack)track.subset(x*track.getBeatsPerBar(), (x+1)*track.getBeatsPerBar(), false);
						double lastStart = -1;
						
						// Deal with any rests in the beginning
						if(bar.size() > 0 && bar.get(0).start != 0)
							addRest(xml, bar.get(0).start);

						for(int i = 0; i < bar.size(); i++)
						{
							TimedInstrumentKey tik = bar.get(i);
							double gapToNextTime = findTimeToNextNote(bar, i);
							
							xml.append("<note>");
							
							// Notes starting on the same time become a chord
							if(tik.start == lastStart)
								xml.append("<chord />");

							String accidental = SetOfKeys.PrefixToMusicXml(SetOfKeys.Prefix(tik.Note, Settings.UseFlats()));
							
							// Note pitch or unpitched percussion sound
							if(channel.getInstrument().getType() == Settings.Instrument.Drums)
							{
								// DRUMS: Unpitched percussion sounds
								int gclef = DrumNotesBarView.GClefFromMidi(tik.Note);
								xml.append("<unpitched>");
								xml.append("<display-step>");
								xml.append(SetOfKeys.KeyName(gclef, Settings.UseFlats()));
								xml.append("</display-step>");
								xml.append("<display-octave>");
								xml.append(SetOfKeys.Octave(gclef));
								xml.append("</display-octave>");
								xml.append("</unpitched>");
							}
							else
							{
								// Melodic
								xml.append("<pitch>");
								xml.append("<step>");
								xml.append(SetOfKeys.KeyName(tik.Note, Settings.UseFlats()));
								xml.append("</step>");
								if(accidental.length() > 0)
								{
									xml.append("<alter>");
									// A non-empty accidental other than flat is written as +1, a
									// sharp.
									xml.append(accidental.equals("flat") ? -1 : 1);
									xml.append("</alter>");
								}
								xml.append("<octave>");
								xml.append(SetOfKeys.Octave(tik.Note));
								xml.append("</octave>");							
								xml.append("</pitch>");
							}
							xml.append("<duration>");
							// Duration in sixteenth notes
							xml.append((int)(tik.getDuration() / 0.25));
							xml.append("</duration>");
							xml.append("<type>");
							NoteDuration no = NoteDurationSpinner.DurationToDurationStyle(tik.getDuration());
							xml.append(NoteDurationSpinner.MusicXmlTypeFromDurationStyle(no));
							xml.append("</type>");
							// Add accidentals
							if(accidental.length() > 0)
							{
								xml.append("<accidental>");
								xml.append(accidental);
								xml.append("</accidental>");
							}
							xml.append("</note>");
							lastStart = tik.start;
							
							// Note that silent space is sometimes shared between notes
							if(gapToNextTime > tik.getDuration())
								addRest(xml, gapToNextTime - tik.getDuration());
						}
						
						xml.append("</measure>");
					}
				}
				xml.append("</part>");
			}
		}
        xml.append("</score-partwise>");
        Settings.setUseFlats(useFlats);
        return xml.toString();
    }
    
    /**
     * Writes a rest of the given length in beats, with its duration in sixteenths and a note type
     * chosen from that length.
     */
    private void addRest(StringBuilder xml, double duration)
    {
		xml.append("<note>");
		xml.append("<rest />");
		// Duration in sixteenth notes
		xml.append("<duration>");
		xml.append((int)(duration / 0.25));
		xml.append("</duration>");
		xml.append("<type>");
		NoteDuration dur = NoteDurationSpinner.DurationToDurationStyle(duration);
		xml.append(NoteDurationSpinner.MusicXmlTypeFromDurationStyle(dur));
		xml.append("</type>");
		xml.append("</note>");
    }
    
    /**
     * Returns the beats until the first later note with a greater start, skipping notes in the
     * same chord. When there is none it returns the note's own length, so no trailing rest is
     * added.
     */
    private double findTimeToNextNote(NoteTrack bar, int myIdx)
	{
		TimedInstrumentKey tik = bar.get(myIdx);
		for(int i = myIdx+1; i < bar.size(); i++)
			if(bar.get(i).start > tik.start)
				return bar.get(i).start - tik.start;
		// No next note time same as note duration
		return tik.getDuration();
	}

	// Escapes text for use as XML element content
	static String escapeXml(String text)
	{
		if(text == null)
			return null;
		// Ampersands are replaced first, so the entities added for angle brackets are not escaped
		// a second time. Quotes are left as they are, which is enough for element text.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The app's own song format: the heading fields, then sections, then one whole-song track per
	 * channel, as read back by parseXml.
	 */
	public String serializeToPaSharpXml()
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" +
        		"<song>" +
        		serializeToPaSharpXmlAttribs() + 
        		"</song>";
    }
    
    private String serializeToPaSharpXmlAttribs()
    {
        StringBuilder xml = new StringBuilder();
        xml.append("<version>");
        xml.append(1);
        xml.append("</version>");
        xml.append("<title>");
        xml.append(escapeXml(getTitle()));
        xml.append("</title>");
        
        xml.append("<readonly>");
        xml.append(mReadOnly ? "TRUE" : "FALSE");
        xml.append("</readonly>");

        if(getComposer() != null)
        {
        	xml.append("<composer>");
        	xml.append(escapeXml(getComposer()));
        	xml.append("</composer>");
        }
        
        // Tempo
        xml.append("<bpm>");
        xml.append(mBpm);
        xml.append("</bpm>");
  
        // Id of the active track, always 0
        xml.append("<activetrackid>");
        xml.append("0");
        xml.append("</activetrackid>");
        
        // Sections
        xml.append("<sections>");
        for(int i = 0; i < size(); i++)
        {
        	SongSection t = get(i);
        	xml.append("<section>");
        	// The section writes its own inner elements; a repeat of an earlier instance adds the
        	// index of its first occurrence.
        	xml.append(t.serializeToString());
        	// Mark sections sharing their instance with an earlier section
        	for(int j = 0; j < i; j++)
        		if(t == get(j))
        		{
		        	xml.append("<duplicateof>");
		        	xml.append(j);
		        	xml.append("</duplicateof>");
		        	break;
        		}
        	xml.append("</section>");
        }
        xml.append("</sections>");

        // Notes on each track
        xml.append("<tracks>");
        for(SongChannel channel : mChannels)
        {
        	// Paste of xml as-is, must be finished with closing tags
        	xml.append("<track>");
        	// Each channel's tracks are joined into one whole-song track, which
        	// addConcatenatedTrack splits again on load.
        	xml.append(channel.concatenateTrack().serializeToString());
        	xml.append("</track>");
        }
        xml.append("</tracks>");
        
        return xml.toString();
    }

	public File getDir()
	{
		// Songs without a UID have not been saved, so they have no folder.
		return getUID() != null ? new File(Library.SavePath, getUID()) : null;
	}

	void setSongChangedListener(SongChangedListener listener)
	{
		mListener = listener;
	}

	// Makes sure everything is notified when a track changes
	@Override
	public void onTrackChanged(ITrack track)
	{
		SongSection activeSection = get(mActiveSectionIdx);
		if(activeSection.autoExtends() && track.getUsedBars() > activeSection.getNumBars())
		{
			// Add four bars of extra empty space
			resizeSection(mActiveSectionIdx, activeSection.getNumBars() + 4, activeSection.autoExtends());
		}
		onChanged(this);
	}
	
	/**
	 * Every structural edit ends here: the saved flag is cleared and the listener, if set, is
	 * told.
	 */
	private void onChanged(Song song)
	{
		Log.d("Song", song != null ? song.getTitle() + " changed" : "null song changed");
		mSaved = false;
		if(mListener != null)
			mListener.onChanged(this);
	}
	
	private void onActiveSectionChanged(int sectionIdx)
	{
		mSaved = false;
		if(mListener != null)
			mListener.onActiveSectionChanged(sectionIdx);
	}
	
	/**
	 * Adds up the play time in seconds of the first numSections sections, each with its own beats
	 * per bar and tempo.
	 */
	private double getSectionTime(int numSections)
	{
		// Convert number of sections to time in seconds
		double time = 0;
		for(int i = 0; i < numSections; i++)
		{
			double oneBarTimeSec = Utils.beatToMs(get(i).getTimeSignature().getBeatsPerBar(), get(i).getBpm()) / 1000.0;
			time += get(i).getNumBars() * oneBarTimeSec;
		}
		return time;
	}
	
	/**
	 * The beat offset where section sectionIdx starts, summing each earlier section's bars times
	 * beats per bar.
	 */
	double getSectionStartPosition(int sectionIdx)
	{
		double beatPos = 0;
		for(int i = 0; i < sectionIdx; i++)
			beatPos += get(i).getNumBars() * get(i).getTimeSignature().getBeatsPerBar();
		return beatPos;
	}

	/**
	 * Matches by reference, so a repeated shared section always gives the index of its first
	 * occurrence, as the shared-section loops expect.
	 */
	public int indexOf(SongSection sec)
	{
		// Compares by identity rather than equals
		int idx = -1;
		for(int i = 0; i < size(); i++)
		{
			if (get(i) == sec)
			{
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Only a real change notifies, and it also clears the saved flag.
	 */
	public void setActiveSection(int idx)
	{
		if(mActiveSectionIdx != idx)
		{
			mActiveSectionIdx = idx;
			onActiveSectionChanged(mActiveSectionIdx);
		}
	}

	/**
	 * Bars before the section: with sections of 4 and 8 bars, section 2 starts at bar 12.
	 */
	public int getBarStartForSection(int sectionIdx)
	{
		int barStart = 0;
		for(int i = 0; i < sectionIdx; i++)
			barStart += get(i).getNumBars();
		return barStart;
	}
	
	/**
	 * Finds the section holding a 0-based bar: with sections of 4 and 8 bars, bar 5 is in section
	 * 1. Bars past the end return section 0.
	 */
	public int getSectionForBarIndex(int barIdx)
	{
		int barStart = 0;
		for(int i = 0; i < size(); i++)
		{
			if(barIdx < barStart + get(i).getNumBars())
				return i;
			barStart += get(i).getNumBars();
		}
		return 0;
	}
	
	public int getActiveSectionIdx()
	{
		return mActiveSectionIdx;
	}
	
	public SongSection getActiveSection()
	{
		return get(mActiveSectionIdx);
	}
	
	interface SongChangedListener
	{
		void onChanged(Song song);
		void onActiveSectionChanged(int sectionIdx);
		void onActiveChannelChanged(int[] indices);
	}

	/**
	 * Songs with a UID compare by UID, and unsaved songs compare by title.
	 */
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof Song))
			return false;
		
		Song otherSong = (Song)other;
		if(getUID() == null)
			return BaseUtils.StringEquals(getTitle(), otherSong.getTitle());
		else
			return BaseUtils.StringEquals(getUID(), otherSong.getUID());
	}

	public boolean hasNotes()
	{
		for(SongSection section : this)
		{
			for(ITrack track : section)
				if(!track.isEmpty())
					return true;
		}
		return false;
	}

	public int[] getActiveChannelIndices()
	{
		return mActiveChannelIndices;
	}
	
	public ArrayList<Integer> getActiveChannelIndexList()
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		for(int i : mActiveChannelIndices)
			list.add(i);
		return list;
	}

	public SongChannel getActiveChannel()
	{
		return getChannels().get(getActiveChannelIndices()[0]);
	}

	public int getChannelCount()
	{
		return getChannels().size();
	}

	/**
	 * Stores the given array itself and notifies only when the contents differ.
	 */
	public void setActiveChannels(int... indices)
	{
		if(!BaseUtils.arrayEquals(mActiveChannelIndices, indices))
		{
			mActiveChannelIndices = indices;
			if(mListener != null)
				mListener.onActiveChannelChanged(indices);
		}
	}

	/**
	 * Searches 1 to 126 for a MIDI channel no instrument uses, skipping the drum channel; returns
	 * 0 when all are taken.
	 */
	public int firstEmptyMidiChannel()
	{
		for(int i = 1; i < 127; i++)
		{
			if(i != MidiUtil.DRUM_CHANNEL) // Don't allow use of drums channel
			{
				boolean isFree = true;
				for(SongChannel channel : mChannels)
				{
					if(channel.getInstrument().getMidiChannel() == i)
					{
						isFree = false;
						break;
					}
				}
				if(isFree)
					return i;
			}
		}
		return 0;
	}
}
