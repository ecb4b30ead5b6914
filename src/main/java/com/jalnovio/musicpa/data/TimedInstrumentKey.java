/*
 * A note with start and stop positions, which SongChannel converts from beats with Utils.beatToMs.
 * Both positions are rounded to five decimals on construction and compared within that step. Keys
 * are written as XML child elements and read back by parseXml, which rounds again through the
 * constructor.
 */
package com.jalnovio.musicpa.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimedInstrumentKey extends InstrumentKey {
	/**
	 * 10^5, so 1.234567 becomes round(123456.7) / 100000 = 1.23457.
	 */
	private static int Resolution = (int)Math.pow(10,5);
	public double start;
	public double stop; 
	
	public TimedInstrumentKey(int note, String origin, double startMs, double stopMs) {
		this(note, origin, null, startMs, stopMs);
	}
	
	public TimedInstrumentKey(int note, String origin, String comment, double startMs, double stopMs) {
		super(note, origin, comment);
		start = (double)Math.round(Resolution * startMs) / (double)Resolution;
		stop = (double)Math.round(Resolution * stopMs) / (double)Resolution;
	}

	public TimedInstrumentKey(InstrumentKey key, double startMs, double stopMs) {
		super(key);
		start = (double)Math.round(Resolution * startMs) / (double)Resolution;
		stop = (double)Math.round(Resolution * stopMs) / (double)Resolution;
	}
	
	public TimedInstrumentKey(TimedInstrumentKey key) {
		this(key, key.start, key.stop);
	}
	
	public double getDuration() {
		return stop-start; 
	}
	
	/**
	 * True when the notes match, start and stop each differ by at most 1/100000, and the origins
	 * are both null or equal. A null key gives false.
	 */
	public boolean compare(TimedInstrumentKey key) {
		if(key == null)
			return false;
		
		return Note == key.Note && 
				!(Math.abs(start - key.start) > (1.0/Resolution)) && 
				!(Math.abs(stop - key.stop) > (1.0/Resolution)) &&				
				(Origin == null && key.Origin == null ? true :
					(Origin == null && key.Origin != null) || 
					(Origin != null && key.Origin == null) ? false :
					Origin.equals(key.Origin));
	}
	
	/**
	 * Origin and comment are left out when null or empty. Only the comment is XML-escaped. No
	 * enclosing key tag is written.
	 */
	public String serializeToString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<note>");
		sb.append(this.Note);
		sb.append("</note>");
		sb.append("<start>");
		sb.append(this.start);
		sb.append("</start>");
		sb.append("<stop>");
		sb.append(this.stop);
		sb.append("</stop>");
		if(this.Origin != null && this.Origin.length() > 0) {
			sb.append("<origin>");
			sb.append(this.Origin);				
			sb.append("</origin>");
		}
		if(this.Comment != null && this.Comment.length() > 0) {
			sb.append("<comment>");
			sb.append(Song.escapeXml(this.Comment));				
			sb.append("</comment>");
		}
		return sb.toString();
	}

	/**
	 * Reads child elements until the closing key tag. Returns null if that tag is not reached or
	 * note, start or stop is missing. Malformed numbers throw NumberFormatException.
	 */
	public static TimedInstrumentKey parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		String start = null;
		String stop = null;
		String note = null;
		String origin = null;
		String comment = null;
		boolean done = false;

		while (eventType != XmlPullParser.END_DOCUMENT && !done){
			switch (eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("start"))
						start = parser.nextText();
					else if (name.equals("stop"))
						stop = parser.nextText();
					else if (name.equals("note"))
						note = parser.nextText();
					else if (name.equals("origin"))
						origin = parser.nextText();
					else if (name.equals("comment"))
						comment = parser.nextText();
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("key"))
						done = true;
					break;
			}
			if(!done)
				eventType = parser.next();
		}                    		
		if(done && stop != null && start != null && note != null) 
			return new TimedInstrumentKey(Integer.parseInt(note), origin, comment, 
					Double.parseDouble(start), Double.parseDouble(stop));
		else
			return null;
	}	
	
	/**
	 * Moves both ends by the same amount and does not round again, so the duration stays the same.
	 */
	public void shift(double shiftPoints) {
		start += shiftPoints;
		stop += shiftPoints;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof TimedInstrumentKey)
			return this.compare((TimedInstrumentKey)obj);
		else
			return false;
	}
	/**
	 * Like compare, but ignores origin; the key must not be null.
	 */
	public boolean equalNote(TimedInstrumentKey key) {
		return Note == key.Note && 
				!(Math.abs(start - key.start) > (1.0/Resolution)) && 
				!(Math.abs(stop - key.stop) > (1.0/Resolution)) ;
	}
	
	public String toString() {
		return start + " - " + stop + ": " + super.toString();
	}
}
