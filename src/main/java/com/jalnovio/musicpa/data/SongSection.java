/*
 * Holds the tracks of one song section and keeps them in step with the section's bpm, time
 * signature, key signature and bar limit. add merges tracks that share an id, pushes these
 * settings into the track and registers the section as its change listener; changes are then
 * forwarded to a single SectionChangedListener. Each setter stores its value and then applies it
 * to every track already held. parseXml and serializeToString read and write the section's child
 * elements, but not its bpm.
 */
package com.jalnovio.musicpa.data;

import com.jalnovio.musicpa.interfaces.ITrack;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SongSection extends ArrayList<ITrack> implements ITrack.TrackChangedListener {
	private static final long serialVersionUID = -8236254539094817373L;
	public static enum SectionNames{Unknown, Verse,Chorus,Bridge,Solo,Intro,Coda}
	public static final int DEFAULT_NUMBARS = 8;
	
	private SectionNames mName = SectionNames.Unknown;
	private int mNumBars = Integer.MAX_VALUE;
	private SectionChangedListener mListener;
	private TimeSignature mTimeSignature = TimeSignature.Default;
	private boolean mAutoExtends = false;
	/**
	 * Not serialized; parseXml always builds new sections at 120.
	 */
	private float mBpm;
	private KeySignature mKeySignature;
	
	public interface SectionChangedListener {
		public void onTrackChanged(ITrack track);
	}
	
	public SongSection(SectionNames name, int numBars, TimeSignature timeSig, float bpm, KeySignature keySignature) {
		mName = name;
		mNumBars = numBars;
		mTimeSignature = timeSig;
		mBpm = bpm;
		mKeySignature = keySignature;
	}		
	
	/**
	 * When the id already exists, an empty track is replaced and a non-empty one absorbs the new
	 * track by merge. Either way the passed track is given the section's settings and listener,
	 * even when it is not itself stored. Always returns true.
	 */
	@Override
	public boolean add(ITrack track) {
		boolean found = false;
		for(int i=0;i<size();i++) {
			if(get(i).getId().equals(track.getId())) {
				found = true;
				if(get(i).isEmpty())
					set(i,track);
				else
					get(i).merge(track);
				break;
			}
		}
		if(!found)
			super.add(track);
		track.setBpm(mBpm);	
		track.setBeatsPerBar(mTimeSignature.getBeatsPerBar());
		track.setKeySignature(mKeySignature);
		track.setChangedListener(this);
		track.setMaxBars(mNumBars);
		return true;
	}
	
	public void setChangedListener(SectionChangedListener listener) {
		mListener = listener;
		
	}
	
	public boolean autoExtends(){
		return mAutoExtends;
	}
	
	public float getBpm() {
		return mBpm;
	}
	
	public void setBpm(float bpm) {
		mBpm = bpm;
		for(ITrack track:this)
			track.setBpm(bpm);
	}
	
	public void setTimeSignature(TimeSignature sig) {
		// A null current signature always accepts the new one; an equal signature leaves the
		// tracks untouched.
		if(mTimeSignature == null || !mTimeSignature.equals(sig)) {
			mTimeSignature = sig;
			for(ITrack track : this)
				track.setBeatsPerBar(mTimeSignature.getBeatsPerBar());
		}
	}
	
	public void setNumBars(int nBars, boolean keepAutoExtends) {
		mNumBars = nBars;
		// Clears auto-extend unless the caller asks to keep it.
		if(!keepAutoExtends)
			mAutoExtends = false;
		for(ITrack track : this)
			track.setMaxBars(nBars);			
	}
	
	public void setName(SectionNames name) {
		mName = name;
	}

	public SectionNames getName() {
		return mName;
	}	

	public int getNumBars() {
		return mNumBars;
	}
	
	/**
	 * Largest used bar count over all tracks, each capped at the section length. With 8 bars and
	 * tracks using 5 and 12, the result is 8; with no tracks it is 0.
	 */
	public int getUsedBars() {
		int bars = 0;
		for(ITrack track : this) {
			int usedBars = Math.min(getNumBars(), track.getUsedBars());
			if(usedBars > bars)
				bars = usedBars;
		}
		return bars;
	}

	@Override
	public void Changed(ITrack track) {
		if(mListener != null)
			mListener.onTrackChanged(track);
	}
	
	/**
	 * First track with a matching id, or null.
	 */
	public ITrack getById(String id) {
		for(ITrack track : this)
			if(track.getId().equals(id))
				return track;
		return null;
	}

	/**
	 * Reads child elements until the closing section tag. Returns null if that tag is never
	 * reached or name or numbars is missing. A time signature needs both parts, otherwise 4/4 is
	 * used. An unknown key signature falls back to the default without error. An unknown section
	 * name makes valueOf throw.
	 */
	public static SongSection parseXml(XmlPullParser parser, ArrayList<SongSection> existingSections) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		String name = null;
		String timeSigDen = null;
		String timeSigNum = null;
		String keySig = null;
		String numBars = null;
		SongSection section = null;
		int duplicateOf = -1;
		boolean done = false;

		while (eventType != XmlPullParser.END_DOCUMENT && !done){
			switch (eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String key = parser.getName();
					if (key.equals("name"))
						name = parser.nextText();
					else if (key.equals("timesignaturenumerator"))
						timeSigNum= parser.nextText();
					else if (key.equals("timesignaturedenominator"))
						timeSigDen= parser.nextText();
					else if (key.equals("keysignature"))
						keySig = parser.nextText();
					else if (key.equals("numbars"))
						numBars = parser.nextText();
					else if (key.equals("duplicateof"))
						duplicateOf = Integer.parseInt(parser.nextText());
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("section"))
						done = true;
					break;
			}
			if(!done)
				eventType = parser.next();
		}                    		
		if(done && name != null && numBars != null) {
			TimeSignature sig = TimeSignature.Default;
			if(timeSigDen != null && timeSigNum != null) 
				sig = new TimeSignature(Integer.parseInt(timeSigNum), Integer.parseInt(timeSigDen));
			KeySignature ks = KeySignatures.Default();
			if(keySig != null)
				try {
					ks = KeySignatures.get(KeySignatures.Signature.valueOf(keySig));
				}
				catch (Exception e) {
				}				
			// duplicateof is an index into existingSections and returns that same section object,
			// so both positions share one instance and its tracks.
			if(duplicateOf != -1)
				section = existingSections.get(duplicateOf);
			else
				section = new SongSection(SectionNames.valueOf(name),
							Integer.parseInt(numBars), sig, 120, ks);
		}
		return section;
	}
	
	/**
	 * Writes only the child elements without an enclosing section tag, and leaves out duplicateof
	 * and bpm.
	 */
	public String serializeToString() {
		return "<name>" +
				this.getName().toString() + "</name>" +
				"<numbars>" + this.getNumBars()+ "</numbars>" +
				"<timesignaturenumerator>" +
				this.getTimeSignature().Numerator + "</timesignaturenumerator>" +
				"<timesignaturedenominator>" +
				this.getTimeSignature().Denominator + "</timesignaturedenominator>" +
				"<keysignature>" +
				this.getKeySignature().getSignature().toString() + "</keysignature>";
	}

	public void setAutoExtends(boolean autoExtends) {
		mAutoExtends = autoExtends;
	}

	public TimeSignature getTimeSignature() {
		return mTimeSignature;
	}	

	public KeySignature getKeySignature() {
		return mKeySignature;
	}
	
	public void setKeySignature(KeySignature keySignature) {
		mKeySignature = keySignature;
		for(ITrack track : this)
			track.setKeySignature(keySignature);
	}
}
