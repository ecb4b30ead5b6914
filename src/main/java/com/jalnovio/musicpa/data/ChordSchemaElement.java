/*
 * One chord entry of a ChordSchema: a start and duration in beats, the keys that sound, the
 * ChordComponent slices that split those keys in time, and two optional label strings. Entries can
 * be deep-copied and round-tripped through an XML-like text. serializeToString writes the child
 * tags, and parseXml reads them back from a pull parser positioned inside an element tag.
 */
package com.jalnovio.musicpa.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChordSchemaElement {
	public double Start;
	public double Duration;
	public InstrumentKeys Keys;
    public ChordComponent[] Intervals;
    public String Meta;
    public String MetaShort;
	
	/**
	 * Keys stay null, so callers must set them before serializing or exporting.
	 */
	public ChordSchemaElement() { this(0.0, 0.0); }

    public ChordSchemaElement(double start, double duration) {
        Start = start;
        Duration = duration;
        // The default is one component that starts at 0, spans the whole element and uses all
        // keys.
        Intervals = new ChordComponent[]{new ChordComponent()};
    }

    /**
     * Keys and components are copied, so edits to the copy do not reach the source.
     */
    public ChordSchemaElement(ChordSchemaElement elem) {
		Start = elem.Start;
		Duration = elem.Duration;
        Keys = elem.Keys == null ? null : new InstrumentKeys(elem.Keys);
        Meta = elem.Meta;
        MetaShort = elem.MetaShort;
        if (elem.Intervals == null) {
            Intervals = null;
        } else {
            Intervals = new ChordComponent[elem.Intervals.length];
            for (int i=0; i < elem.Intervals.length; ++i) {
                Intervals[i] = new ChordComponent(elem.Intervals[i]);
            }
        }
	}

    /**
     * Reads child tags until the closing element tag, leaving the parser on that tag without
     * calling next. It returns null if the document ends first or if start, duration or keys are
     * missing; the order of the tags does not matter.
     */
    public static ChordSchemaElement parseXml(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType = xpp.getEventType();
        String meta = null;
        String metaShort = null;
        String startString = null;
        String durationString = null;
        String intervalsString = null;
        InstrumentKeys keys = null;
        boolean finished = false;
        while (eventType != XmlPullParser.END_DOCUMENT && !finished) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = xpp.getName();
                    if (tag.equals("start")) startString = xpp.nextText();
                    else if (tag.equals("duration")) durationString = xpp.nextText();
                    else if (tag.equals("meta")) meta = xpp.nextText();
                    else if (tag.equals("metashort")) metaShort = xpp.nextText();
                    else if (tag.equals("keys")) keys = InstrumentKeys.parseXml(xpp);
                    else if (tag.equals("intervals")) intervalsString = xpp.nextText();
                    break;
                case XmlPullParser.END_TAG:
                    if (xpp.getName().equals("element")) finished = true;
                    break;
            }
            if (!finished)
                eventType = xpp.next();
        }
        ChordSchemaElement retval = null;
        if (finished && durationString != null && startString != null && keys != null) {
            retval = new ChordSchemaElement();
            retval.Start = Double.parseDouble(startString);
            retval.Duration = Double.parseDouble(durationString);
            retval.Meta = meta;
            retval.MetaShort = metaShort;
            retval.Keys = keys;
            retval.Intervals = parseIntervals(intervalsString);
        }
        return retval;
    }

    private static ChordComponent[] parseIntervals(String toParse) {
        ChordComponent[] retval;
        if (toParse == null) {
            // Without an intervals tag, the element gets the default single full-length component.
            retval = new ChordComponent[] {new ChordComponent()};
        } else {
            String[] items = toParse.split(";");
            if (items.length == 0) {
                retval = new ChordComponent[] {new ChordComponent()};
            } else {
                retval = new ChordComponent[items.length];
                for (int i=0; i < items.length; ++i) {
                    // Items are separated by ";" and their fields by ":". For example,
                    // "0.0:0.5:0:1;0.5:0.5;" yields two components, the second using all keys.
                    retval[i] = ChordComponent.parse(items[i], ":");
                }
            }
        }
        return retval;
    }

    /**
     * A null Meta or MetaShort is written as an empty tag; Keys must be non-null here.
     */
    public String serializeToString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<start>").append(Start).append("</start>");
        sb.append("<duration>").append(Duration).append("</duration>");
        sb.append("<meta>");
        if (Meta != null) sb.append(Meta);
        sb.append("</meta>");
        sb.append("<metashort>");
        if (MetaShort != null) sb.append(MetaShort);
        sb.append("</metashort>");
        sb.append("<keys>").append(Keys.serializeToString()).append("</keys>");
        sb.append("<intervals>");
        if (Intervals != null) sb.append(intervalsToString(Intervals));
        sb.append("</intervals>");
        return sb.toString();
    }

    private String intervalsToString(ChordComponent[] intervals) {
        StringBuilder sb = new StringBuilder();
        for (ChordComponent ic : intervals) {
            // Every component is followed by ';'; split in parseIntervals drops the trailing one.
            sb.append(ic.toString(":")).append(';');
        }
        return sb.toString();
    }
}
