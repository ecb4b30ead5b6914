/*
 * Provides a named, ordered list of instrument keys that can be read from and written to a small
 * XML fragment. The fragment has a name, a semicolon-separated keylist and a matching origins
 * list. parseXml consumes parser events up to the closing keys tag, and serializeToString writes
 * only the three inner elements. The list can also be reduced to a SetOfKeys or rendered as
 * readable note names.
 */
package com.jalnovio.musicpa.data;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InstrumentKeys extends ArrayList<InstrumentKey> {

    String mName;

    private static final long serialVersionUID = 1140754799521998105L;
    
    public InstrumentKeys(String name) {
        mName = name;
    }
    
    public InstrumentKeys(String name, InstrumentKey... keys) {
        this(name);
        for (InstrumentKey k : keys)
            add(k);
    }
    
    /**
     * The ArrayList copy constructor copies references, so the InstrumentKey objects are shared
     * with other, not cloned.
     */
    public InstrumentKeys(String name, ArrayList<InstrumentKey> other) {
        super(other);
        mName = name;
    }
    
    public InstrumentKeys(InstrumentKeys other) {
        this(other.mName, other);
    }

    public String getName() {
        return mName;
    }
    
    public void add(int note, String origin) {
        add(new InstrumentKey(note, origin));
    }

    public void add(int position, int note, String origin) {
        add(position, new InstrumentKey(note, origin));
    }

    public void set(int position, int note, String origin) {
        set(position, new InstrumentKey(note, origin));
    }

    public boolean containsNote(int note, String origin) {
        for (InstrumentKey key : this) {
            // Origins are compared null-safely, so a null origin matches only a null argument. The
            // overload below ignores origins entirely.
            if (key.Note == note && (key.Origin == null ? origin == null : key.Origin.equals(origin)))
                return true;
            }
        
        return false;
    }

    public boolean containsNote(int note) {
        for (InstrumentKey key : this) {
            if (key.Note == note)
                return true;
            }
        
        return false;
    }

    /**
     * Reading starts at the parser's current event. It returns null if the document ends before a
     * closing keys tag, or if name or keylist was never seen.
     */
    public static InstrumentKeys parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        String key = null;
        String name = null;
        String keyArray = null;
        String originArray = null;
        boolean done = false;

        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                key = parser.getName();
                
                // nextText leaves the parser on the element's own end tag, and the next() below
                // steps past it. Tags other than these three are passed over without reading their
                // text.
                if (key.equals("name"))
                    name = parser.nextText();
                else if (key.equals("keylist"))
                    keyArray = parser.nextText();
                else if (key.equals("origins"))
                    originArray = parser.nextText();
                
                break;
            case XmlPullParser.END_TAG:
                key = parser.getName();
                
                if (key.equals("keys"))
                    done = true;
                
                break;
            default:
                break;
            }
            
            // Once the closing keys tag is found the parser is not advanced again, so it is left
            // on that tag for the caller.
            if (!done)
                eventType = parser.next();
        }
        
        InstrumentKeys setOfKeys = null;
        if (done && name != null && keyArray != null) {
            String[] keyElems = keyArray.split(";");
            String[] originElems = new String[0];
            
            // If same number of elements, do a 1-1 correspondence.
            // Otherwise, set each origin to null.
            if (originArray != null)
                originElems = originArray.split(";");
            
            setOfKeys = new InstrumentKeys(name);
                
            // Keys and origins are paired by index only when the counts match. For example,
            // "60;64" with "a;b" gives origins a and b, but "60;64" with "a" sets both origins to
            // null. Entries that are not integers are dropped silently, and in the paired case the
            // matching origin is dropped with them.
            if (keyElems.length == originElems.length) {
                for (int i=0; i < keyElems.length; i++) {
                    try {
                        setOfKeys.add(Integer.parseInt(keyElems[i]), originElems[i]);
                    } catch (NumberFormatException ex) {
                    }
                }
            } 
            else {
                for (String k : keyElems) {
                    try {
                        setOfKeys.add(new InstrumentKey(Integer.parseInt(k), null));
                    } catch (NumberFormatException ex) {
                    }
                }
            }
        }

        return setOfKeys;
    }

    /**
     * Writes the name, keylist and origins elements without an enclosing keys element. A null
     * origin is written as the text null.
     */
    public String serializeToString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<name>");
        sb.append(getName());
        sb.append("</name>");
        
        sb.append("<keylist>");
        
        // An empty list produces an empty keylist; later entries are each prefixed by a semicolon.
        if (size() >= 1)
        sb.append(get(0).Note);
        for (int i=1; i < size(); i++) {
            sb.append(';');
            sb.append(get(i).Note);
        }

        sb.append("</keylist>");
        
        sb.append("<origins>");
        
        if (size() >= 1)
        sb.append(get(0).Origin);
        for (int i=1; i < size(); i++) {
            sb.append(';');
            sb.append(get(i).Origin);
        }

        sb.append("</origins>");
        
        return sb.toString();
    }

	/**
	 * Only note numbers are carried over; origins and comments are dropped.
	 */
	public SetOfKeys ToSetOfKeys() {

	    SetOfKeys keys = new SetOfKeys(mName);
		for (InstrumentKey key : this) {
			keys.add(key.Note);
		}
		
		return keys;
	}

    public String toReadableString(boolean useFlats, boolean addOctave, boolean addOrigin) {
        StringBuilder totalString = new StringBuilder();

        for (InstrumentKey key : this) {
            // Each note is followed by a space, so non-empty output ends with a trailing space.
            totalString.append(SetOfKeys.KeyToString(key.Note, useFlats, addOctave));
            totalString.append(" ");
            
            if (addOrigin && key.Origin != null) {
                totalString.append("(");
                totalString.append(key.Origin);
                totalString.append(") ");
            }
        }

        return totalString.toString();
    }

    /**
     * Matches on note number alone. As an overload, this method is used only when the argument's
     * static type is InstrumentKey; contains(Object) from ArrayList still applies otherwise.
     */
    public boolean contains(InstrumentKey otherKey) {
        for (InstrumentKey key : this) {
            if (key.Note == otherKey.Note)
                return true;
            }
        
        return false;
    }
}
