/*
 * Links one track id to the tracks with that id in each section of a song, and exports them as a
 * sheet image, as MIDI or as mixed wave samples. The song is iterated as its sections, and each
 * lookup goes through SongSection.getById with mId. MIDI export places each section's track at its
 * section start position. Wave export first joins every section into one track spanning the song,
 * then mixes one sample per note into a shared short buffer. The sheet image is drawn from every
 * channel of the song whose instrument type matches this one.
 */
package com.jalnovio.musicpa.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalnovio.musicpa.data.io.Audio;
import com.jalnovio.musicpa.data.io.LazyLoadWavData;
import com.jalnovio.musicpa.data.io.SampleInfo;
import com.jalnovio.musicpa.interfaces.IGetSampleData;
import com.jalnovio.musicpa.interfaces.ITrack;
import com.jalnovio.musicpa.sheetview.SheetMusicUtil;
import com.jalnovio.musicpa.sound.SampleData;
import com.jalnovio.musicpa.sound.SampleMap;
import com.leff.midi.util.MidiUtil;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SongChannel {
	/**
	 * Used as the cut-off by the exportToWavForm overload that takes no cutOffPoint.
	 */
	public static float DefaultCutOff = 0.80f; //How quickly to fade out and end a file
	public static enum ChannelType { Lead, Chords };	
	/**
	 * Key matched against track ids in each section; the id "Add" makes concatenateNoteTrack build
	 * an empty track instead of looking one up.
	 */
	String mId;
	InstrumentSound mInstrument;
	ChannelType mChannelType;	
	Song mSongRef;
	
	public SongChannel(String id, ChannelType channelType, InstrumentSound instrument, Song songRef) {
		mId = id;
		mInstrument = instrument;
		mChannelType = channelType;
		mSongRef = songRef;
	}
	
	/**
	 * Stores the instrument, then pushes it onto each section's track with this id, but only where
	 * that track's instrument is not already equal to it.
	 */
	public void setInstrument(InstrumentSound instrument) {
		mInstrument = instrument;
		for(SongSection section : mSongRef) {
			ITrack track = section.getById(mId);
			if(!track.getInstrument().equals(mInstrument))
				track.setInstrument(getInstrument());
		}
	}	
	
	public InstrumentSound getInstrument() {
		return mInstrument;
	}
	
	public ChannelType getChannelType() {
		return mChannelType;
	}
	
	public String getId() {
		return mId;
	}
	
	public File getSheetFile() {
		return new File(mSongRef.getDir(), mId + ".png");
	}

	/**
	 * Returns null when that section holds no track with this id, since getById returns null on no
	 * match.
	 */
	public ITrack getTrack(int sectionIdx) {
		return mSongRef.get(sectionIdx).getById(mId);
	}
	
	/**
	 * Sections without a track of this id are skipped, so the list can be shorter than the number
	 * of sections.
	 */
	public ArrayList<NoteTrack> getTracks() {
		ArrayList<NoteTrack> tracks = new ArrayList<NoteTrack>();		
		for(SongSection section : mSongRef) {
			ITrack track = section.getById(mId);
			if(track != null)
				tracks.add(track.toNoteTrack());
		}
		return tracks;
	}
	
	/**
	 * Also true when no section holds a track of this id, because the loop then has nothing to
	 * check.
	 */
	public boolean isEmpty() {
		ArrayList<NoteTrack> tracks = getTracks();
		for(ITrack track : tracks)
			if(!track.isEmpty())
				return false;
		return true;
	}
	
	public boolean saveSheet(Context context, Song song) {
		return saveSheetPng(context, song, getSheetFile());
	}
	
	/**
	 * Returns false when no bitmap is produced or the file cannot be opened or written. PNG is
	 * lossless, so Android ignores the quality value of 90.
	 */
	public boolean saveSheetPng(Context context, Song song, File file) {
		boolean saved = false;
		SongChannel[] channels = getChannelsByInstrument(song, getInstrument().getType());
		Bitmap bmp = SheetMusicUtil.createSheetImage(context, song, channels);
		if(bmp != null) {
			try {
				FileOutputStream out;
				out = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
				saved = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return saved;
	}
	/**
	 * Keeps the order of song.getChannels() and matches on instrument type only, so channels with
	 * different instruments of the same type share one sheet.
	 */
	private SongChannel[] getChannelsByInstrument(Song song, Settings.Instrument type) {
		ArrayList<SongChannel> retval = new ArrayList<SongChannel>();
		for(SongChannel channel : song.getChannels())
			if(channel.getInstrument().getType().equals(type))
				retval.add(channel);
		SongChannel[] retArr = new SongChannel[retval.size()];
		retval.toArray(retArr);
		return retArr;
	}

	/**
	 * Positions are in beats, turned into milliseconds with the track's bpm and then into ticks at
	 * MidiOut.MidiResolution. Each section is shifted by its start position and gets its own time
	 * signature event.
	 */
	public void ExportToMidiOut(MidiOut midiOut, int channel) {
		for(int i=0;i<mSongRef.size();i++) {
			NoteTrack noteTrack = getTrack(i).toNoteTrack();
			
			double sectionTimeOffset = mSongRef.getSectionStartPosition(i);
			
			//Add a time signature to this section
			long tickMs = (long)Utils.beatToMs(sectionTimeOffset, noteTrack.getBpm());
			midiOut.addTimeSignature(MidiUtil.convertTimeSignature(
					(long)MidiUtil.msToTicks(tickMs, noteTrack.getBpm(), MidiOut.MidiResolution), 
					mSongRef.get(i).getTimeSignature()));
			
			for(TimedInstrumentKey key : noteTrack) {
				long start = (long)Utils.beatToMs(key.start+sectionTimeOffset, noteTrack.getBpm());
				long stop = (long)Utils.beatToMs(key.stop+sectionTimeOffset, noteTrack.getBpm());
				midiOut.addNoteStart(channel, key.Note, (long)MidiUtil.msToTicks(
						start, noteTrack.getBpm(), MidiOut.MidiResolution));
				// Ends the note one millisecond before its stop, so a note that stops where the
				// next one starts ends before that start.
				midiOut.addNoteEnd(channel, key.Note, (long)MidiUtil.msToTicks(
						stop-1, noteTrack.getBpm(), MidiOut.MidiResolution));
			}
		}
	}
	/**
	 * Renders the whole song as one track joined by concatenateNoteTrack, using this channel's
	 * instrument.
	 */
	public float exportToWavForm(short[] wavTrack, int sampleRate, IGetSampleData sound, 
			float scaleFactor, float cutOffPoint, NoteTrack.TrackProcessingListener listener) {
		return exportToWavForm(concatenateNoteTrack(), mInstrument, wavTrack, sampleRate, sound, 
				scaleFactor, cutOffPoint, listener);
	}	
	
	public static float exportToWavForm(NoteTrack noteTrack, 
			InstrumentSound instrument, short[] wavTrack, int sampleRate, IGetSampleData sound, 
			float scaleFactor, NoteTrack.TrackProcessingListener listener) {
		return exportToWavForm(noteTrack, instrument, wavTrack, sampleRate, 
				sound, scaleFactor, DefaultCutOff, listener);		
	}
	
	/**
	 * Returns the scale factor as updated by each Audio.addWavForm call, so callers can pass it on
	 * when mixing further channels into the same buffer. An empty track returns the given factor
	 * unchanged. A null sound gives an empty sample map, so nothing is mixed, but progress is
	 * still reported.
	 */
	public static float exportToWavForm(NoteTrack noteTrack, 
			InstrumentSound instrument, short[] wavTrack, int sampleRate, IGetSampleData sound, 
			float scaleFactor, float cutOffPoint, NoteTrack.TrackProcessingListener listener) {		
		if(noteTrack.isEmpty())
			return scaleFactor;		

		SampleMap cache = new SampleMap();
		HashMap<Float,LazyLoadWavData> sampleData = 
			(sound == null) ? new HashMap<Float,LazyLoadWavData>() : 
				sound.getSampleData(instrument, sampleRate);

		
		int progress = 0;
		for(TimedInstrumentKey key : noteTrack) {
			short[] scaledSample = null;
			// Drum samples are looked up by the exact note number used as a float key and are
			// never pitch-shifted.
			if(instrument.getType() == Settings.Instrument.Drums) {
				LazyLoadWavData wavData = sampleData.get((float)key.Note);
				if(wavData != null)
					scaledSample = wavData.getSamples();
			}
			else {						
				float freq = (float)SetOfKeys.ToFrequency(key.Note);
				// Scaled samples are cached per frequency with a 0.01 tolerance, so repeated notes
				// of one pitch are scaled once.
				if(cache.contains(freq, 0.01f))
					scaledSample = cache.get(freq, 0.01f).Data;
				else {					
					SampleInfo nearestSample = getNearestSample(sampleData, freq);
					if(nearestSample != null) {
						// The ratio is recorded pitch over wanted pitch, for example 440 / 220 = 2
						// for a 440 Hz sample used for a 220 Hz note.
						scaledSample = Audio.scaleSample(nearestSample.Data, (nearestSample.Freq/freq));
						cache.put(freq, new SampleData(scaledSample, false, sampleRate));
					}
				}
			}			
				
			if(scaledSample != null) {
				// Beats become milliseconds, then a sample index: 500 ms at 44100 Hz gives 0.5 *
				// 44100 = 22050.
				int sampleStart = (int)(Utils.beatToMs(key.start, noteTrack.getBpm())/1000.0 * sampleRate);
				// The end gets an extra 150 ms, so the sample keeps sounding past the note's stop.
				int sampleEnd = (int)((Utils.beatToMs(key.stop, noteTrack.getBpm())+150)/1000.0 * sampleRate);
				scaleFactor = Audio.addWavForm(wavTrack, scaledSample, sampleStart, sampleEnd, 
						scaleFactor, cutOffPoint);
			}
			// Counts every key, including keys for which no sample was found.
			if(listener != null)
				listener.onProgress(++progress);
		}
		return scaleFactor;
	}
	
	/**
	 * Linear scan for the smallest absolute distance; on a tie the first key seen in map order
	 * wins. Only the winning entry's samples are loaded. Returns null for an empty map.
	 */
	private static SampleInfo getNearestSample(HashMap<Float,LazyLoadWavData> sampleData, float freq) {
		SampleInfo retval = null;
		float dist = Float.MAX_VALUE;
		for(Float f : sampleData.keySet())
			if(Math.abs(f - freq) < dist) {
				dist = Math.abs(f - freq);
				retval = new SampleInfo();
				retval.Freq = f;
			}
	
		if(retval != null)
			retval.Data = sampleData.get(retval.Freq).getSamples();
		
		return retval;		
	}

	/**
	 * For "Add", returns an empty track as long as the whole song: first section's beats per bar
	 * times the song's bar count, at the song's bpm. Otherwise copies section 0's track, then for
	 * each later section trims the copy from that section's start and appends that section's notes
	 * offset by its start.
	 */
	private NoteTrack concatenateNoteTrack() {
		NoteTrack noteTrack;
		if(mId.equals("Add")) {
			//If we need an addable track, just make one.
			noteTrack = new NoteTrack(mId, mInstrument,
					mSongRef.get(0).getTimeSignature().getBeatsPerBar(),
					mSongRef.get(0).getKeySignature());
			noteTrack.setBpm(mSongRef.getBpm());
			noteTrack.setPosition(noteTrack.getBeatsPerBar() * mSongRef.getNumBars());
		}
		else {
			SongSection section = mSongRef.get(0);
			noteTrack = new NoteTrack(section.getById(mId));
			for(int i=1;i<mSongRef.size();i++) {
				//Remove all notes after the start of this section.
				noteTrack.remove(mSongRef.getSectionStartPosition(i), Double.MAX_VALUE, false);
				NoteTrack track = mSongRef.get(i).getById(mId).toNoteTrack();				
				noteTrack.append(track, mSongRef.getSectionStartPosition(i), 
						false, false);
			}
		}
		return noteTrack;	
	}
	
	/**
	 * Each section's track with this id is cast to ChordSchema, so every section must hold a
	 * ChordSchema under this id.
	 */
	private ChordSchema concatenateChordSchema() {
		SongSection section = mSongRef.get(0);
		ChordSchema chordSchema = new ChordSchema((ChordSchema)(section.getById(mId)));
		for(int i=1;i<mSongRef.size();i++)
			chordSchema.append((ChordSchema)(mSongRef.get(i).getById(mId)), 
					mSongRef.getSectionStartPosition(i));
		return chordSchema;
	}
	
	/**
	 * The type of section 0's track decides the path; a missing track also takes the note path,
	 * which is the case for the "Add" channel.
	 */
	public ITrack concatenateTrack() {
		SongSection section = mSongRef.get(0);
		ITrack track = section.getById(mId);
		return (track == null || track instanceof NoteTrack) ? concatenateNoteTrack() : concatenateChordSchema();
	}
	
	/**
	 * The returned channel has id "Add", so its export produces an empty track spanning the song.
	 */
	public static SongChannel addableNoteTrack(Song song, InstrumentSound instrument) {
		SongChannel channel = new SongChannel(
				"Add", SongChannel.ChannelType.Lead, instrument, song);
		return channel;
	}
}
