/*
 * Builds a track object from the XML of one track element, read through an XmlPullParser that is
 * positioned inside it. parseXml walks the child tags and stores simple values as text. It hands
 * the elements and keys blocks to parseElements and parseNotes, which return lists. After the
 * closing track tag it builds an InstrumentSound and either a ChordSchema, converted to a note
 * track, or a NoteTrack filled with the keys. Any exception in that build step gives null.
 */
package com.jalnovio.musicpa.data;

import com.jalnovio.musicpa.interfaces.ITrack;
import com.britevio.musicpa.Settings;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackFactory {

    /**
     * Reads from the parser's current event up to the END_TAG named track and does not advance
     * past it. Unknown tags are skipped. Returns null if the document ends first, if trackid,
     * tracktype or instrument is missing, or if tracktype is neither ChordSchema nor NoteTrack.
     */
    public static ITrack parseXml(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int event = parser.getEventType();
        boolean done = false;
        String id = null
                , tracktype = null
                , instrument = null
                , soundid = null
                , clefType = null
                ;
        // -1 marks an absent midiprogram or midichannel tag and is passed unchanged to
        // InstrumentSound.create.
        int midiProgram = -1
                , midiChannel = -1
                ;
        ArrayList<ChordSchemaElement> elements = null;
        ArrayList<TimedInstrumentKey> keys = null;

        while (event != XmlPullParser.END_DOCUMENT && !done) {
            String name = null;
            switch (event) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    // nextText leaves the parser on the element's END_TAG, which the loop then
                    // steps over. Non-numeric midiprogram or midichannel text makes
                    // Integer.parseInt throw NumberFormatException here, outside the try below, so
                    // it reaches the caller.
                    if (name.equals("trackid"))
                        id = parser.nextText();
                    else if (name.equals("tracktype"))
                        tracktype = parser.nextText();
                    else if (name.equals("instrument"))
                        instrument = parser.nextText();
                    else if (name.equals("clef"))
                        clefType = parser.nextText();
                    else if (name.equals("elements"))
                        elements = parseElements(parser);
                    else if (name.equals("keys"))
                        keys = parseNotes(parser);
                    else if (name.equals("soundid"))
                        soundid = parser.nextText();
                    else if (name.equals("midiprogram"))
                        midiProgram = Integer.parseInt(parser.nextText());
                    else if (name.equals("midichannel"))
                        midiChannel = Integer.parseInt(parser.nextText());
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("track")) {
                        done = true;
                    }
                    break;
            }

            // Once done, the parser stays on the track END_TAG, so the caller resumes from there
            // without losing an event.
            if (!done)
                event = parser.next();
        }

        try {
            // done is still false when END_DOCUMENT came before the closing track tag, so a
            // cut-off track gives null.
            if (done && id != null && tracktype != null && instrument != null) {
                // valueOf throws IllegalArgumentException for a name with no matching constant,
                // and the catch turns that into a null result.
                InstrumentSound baseSound = InstrumentSound.create(Settings.Instrument.valueOf(instrument), soundid, midiProgram, midiChannel);

                if (tracktype.equals("ChordSchema")) {
                    // Beats per bar and key signature always come from the defaults, since this
                    // method reads neither from the XML. The clef tag is not used on this branch.
                    ChordSchema track = new ChordSchema(id, baseSound, TimeSignature.Default.getBeatsPerBar(), KeySignatures.Default());
                    if (elements != null) {
                        for (ChordSchemaElement elem : elements)
                            track.AddElement(elem);
                    }
                    return track.toNoteTrack();
                } else if (tracktype.equals("NoteTrack")) {
                    NoteTrack track = new NoteTrack(id, baseSound, TimeSignature.Default.getBeatsPerBar(), KeySignatures.Default());
                    // With no clef tag the clef is ClefType.All. An unknown clef name throws, and
                    // the whole track becomes null.
                    track.setClefType(clefType == null ? NoteTrack.ClefType.All : NoteTrack.ClefType.valueOf(clefType));
                    if (keys != null) {
                        track.addTimedKeys(keys, true);
                    }
                    return track;
                }
            }
        } catch (Exception ex) {
            // Invalid track data yields no track
        }
        return null;
    }

    /**
     * Called with the parser on the elements START_TAG, which the first pass ignores because its
     * name is not element. Stops on the closing elements tag without advancing, so parseXml's own
     * next call steps past it. An empty block gives an empty list.
     */
    private static ArrayList<ChordSchemaElement> parseElements(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int event = parser.getEventType();
        boolean done = false;
        ArrayList<ChordSchemaElement> elements = new ArrayList<ChordSchemaElement>();

        while (event != XmlPullParser.END_DOCUMENT && !done) {
            String name = null;
            switch (event) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("element")) {
                        elements.add(ChordSchemaElement.parseXml(parser));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("elements")) {
                        done = true;
                    }
                    break;
            }

            if (!done)
                event = parser.next();
        }

        return elements;
    }

    /**
     * Same walk as parseElements, for key children of a keys block, ending on the closing keys
     * tag.
     */
    private static ArrayList<TimedInstrumentKey> parseNotes(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.getEventType();
        boolean done = false;
        ArrayList<TimedInstrumentKey> keys = new ArrayList<TimedInstrumentKey>();

        while (event != XmlPullParser.END_DOCUMENT && !done) {
            String name = null;
            switch (event) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("key")) {
                        keys.add(TimedInstrumentKey.parseXml(parser));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("keys")) {
                        done = true;
                    }
                    break;
            }

            if (!done)
                event = parser.next();
        }

        return keys;
    }
}
