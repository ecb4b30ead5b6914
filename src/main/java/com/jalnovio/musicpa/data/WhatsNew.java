/*
 * Holds an ordered list of release notes and picks out those a user has not yet seen. The static
 * initialiser fills Versions once. Each WhatsNewVersion carries a label, two version codes and
 * items written as literal text or as string resource IDs. aggregateChanges compares the free or
 * the paid code of each entry against the last-run and current codes, then flattens the matches
 * into header-then-items order. getLastWhatsNew reports the newest entry's paid code.
 */
package com.jalnovio.musicpa.data;

import com.britevio.musicpa.R;

import java.util.ArrayList;

public class WhatsNew {
    /**
     * Only the static block below adds entries. aggregateChanges reads them in insertion order
     * without sorting, and getLastWhatsNew assumes the newest entry is last, so entries must be
     * appended with rising codes.
     */
    static ArrayList<WhatsNewVersion> Versions = new ArrayList<WhatsNewVersion>();

    static {
        // One variable is reused for every entry. Each assignment builds a new WhatsNewVersion, so
        // entries already in Versions are not touched by the next one.
        WhatsNewVersion temp;

        // Version history from when the what's new dialog was first introduced
        temp = new WhatsNewVersion("1.4", 36, 4);
        // The AppType travels with each item. aggregateChanges copies every item of a matching
        // entry without looking at its AppType.
        temp.add(WhatsNewVersion.AppType.Both, "Added a what's new popup on startup.");
        temp.add(WhatsNewVersion.AppType.Paid, "New Custom instrument (star symbol) to use as an instrument next to the piano.");
        temp.add(WhatsNewVersion.AppType.Both, "Better looking buttons on Home screen.");
        temp.add(WhatsNewVersion.AppType.Both, "Instrument in Write Notes and Free Play mode now only scroll using the dedicated scroll area.");
        temp.add(WhatsNewVersion.AppType.Both, "Replaced trash bin with undo button in Write Notes mode. Long press deletes all.");
        temp.add(WhatsNewVersion.AppType.Both, "Bug fixes");
        // An entry that is built but never added here is seen by neither aggregateChanges nor
        // getLastWhatsNew.
        Versions.add(temp);

        // Both codes rise with every entry (first 36, 37, 38 and so on; second 4, 5, 6 and so on),
        // so the list stays sorted whichever code is compared.
        temp = new WhatsNewVersion("1.5", 37, 5);
        temp.add(WhatsNewVersion.AppType.Both, "More robust transcription in Free Play mode.");
        temp.add(WhatsNewVersion.AppType.Both, "Added glissando piano mode (turn on and off via the menu button).");
        temp.add(WhatsNewVersion.AppType.Both, "Added export song button to Instruments tool.");
        temp.add(WhatsNewVersion.AppType.Paid, "Added export song as .wav file option.");
        temp.add(WhatsNewVersion.AppType.Both, "Added tool to trim your recorded samples.");
        temp.add(WhatsNewVersion.AppType.Paid, "Added real-time chord detection (for piano) to Detect Chord tool.");
        Versions.add(temp);

        temp = new WhatsNewVersion("1.6", 38, 6);
        temp.add(WhatsNewVersion.AppType.Both, "Glissando works in combination with multi-touch.");
        temp.add(WhatsNewVersion.AppType.Both, "The rhythm for each chord can be set to a few standard variants (long-short, long-short-short, 3rds and so on). Long press a chord after its added.");
        temp.add(WhatsNewVersion.AppType.Both, "The Metronome can be enabled and disabled while recording.");
        Versions.add(temp);

        temp = new WhatsNewVersion("1.7", 39, 7);
        temp.add(WhatsNewVersion.AppType.Both, "New icon.");
        temp.add(WhatsNewVersion.AppType.Both, "Home screen redesign. Instrument picker on the main screen and grouping of tools.");
        temp.add(WhatsNewVersion.AppType.Both, "Warning message when draft notes have not been added to the song yet.");
        temp.add(WhatsNewVersion.AppType.Both, "Minor bug fixes.");
        Versions.add(temp);

        temp = new WhatsNewVersion("1.8", 41, 8);
        temp.add(WhatsNewVersion.AppType.Both, "Replaced note duration text with icons.");
        temp.add(WhatsNewVersion.AppType.Both, "Added dotted note values (extend duration by half).");
        temp.add(WhatsNewVersion.AppType.Both, "Menu setting to swap press and long press behavior");
        temp.add(WhatsNewVersion.AppType.Paid, "Fixed .wav export issue for some devices.");
        temp.add(WhatsNewVersion.AppType.Both, "Bug fixes.");
        Versions.add(temp);

        // Codes need not be consecutive. Here the first code goes from 41 to 42 while the second
        // jumps from 8 to 10, and a skipped code simply matches no entry.
        temp = new WhatsNewVersion("1.85", 42, 10);
        temp.add(WhatsNewVersion.AppType.Both, "Much improved sheet music visualization.");
        temp.add(WhatsNewVersion.AppType.Both, "Resizable sheet music (long press the style button).");
        temp.add(WhatsNewVersion.AppType.Paid, "Progress bar for WAV export.");
        temp.add(WhatsNewVersion.AppType.Both, "Tweaks and fixes.");
        Versions.add(temp);

        temp = new WhatsNewVersion("1.9", 43, 11);
        temp.add(WhatsNewVersion.AppType.Both, "Songs can now be composed of different song sections (e.g. verse, chorus, bridge)");
        temp.add(WhatsNewVersion.AppType.Both, "Removed fragment for Write Notes tool. Write Notes now works on the active song section.");
        temp.add(WhatsNewVersion.AppType.Both, "Start up performance.");
        temp.add(WhatsNewVersion.AppType.Both, "Fixed sound samples issue and size calculation for home screen buttons.");
        Versions.add(temp);

        temp = new WhatsNewVersion("1.95", 44, 12);
        temp.add(WhatsNewVersion.AppType.Both, "Improved quantization and visualization of lead tracks.");
        temp.add(WhatsNewVersion.AppType.Both, "Improved guitar sound.");
        temp.add(WhatsNewVersion.AppType.Both, "Song title can be edited.");
        temp.add(WhatsNewVersion.AppType.Paid, "Improved .wav generation speed");
        temp.add(WhatsNewVersion.AppType.Both, "Drum track is cached for better playback performance.");
        temp.add(WhatsNewVersion.AppType.Both, "Removed instrument panel from Tracks and Sounds; just press a bar in the tracks tab to select that instrument.");
        temp.add(WhatsNewVersion.AppType.Both, "New interface for recording custom samples.");
        Versions.add(temp);

        temp = new WhatsNewVersion("2.0", 45, 13);
        temp.add(WhatsNewVersion.AppType.Both, "Redesigned Note Painter tool into Visual Sheet Editor tool");
        temp.add(WhatsNewVersion.AppType.Both, "Sound sustain improvements.");
        temp.add(WhatsNewVersion.AppType.Both, "Fixed crash for low tom in write notes tool.");
        temp.add(WhatsNewVersion.AppType.Both, "Other tweaks and fixes.");
        Versions.add(temp);

        temp = new WhatsNewVersion("2.1", 46, 14);
        temp.add(WhatsNewVersion.AppType.Both, "Export sheet music to Pdf for KitKat devices and up");
        temp.add(WhatsNewVersion.AppType.Both, "Sheet music visualization improvements");
        temp.add(WhatsNewVersion.AppType.Both, "Added gestures to sheet music editor");
        temp.add(WhatsNewVersion.AppType.Both, "Small fixes.");
        Versions.add(temp);

        temp = new WhatsNewVersion("2.2", 47, 15);
        temp.add(WhatsNewVersion.AppType.Both, "Added time signature per song section (3/4 and 4/4)");
        temp.add(WhatsNewVersion.AppType.Both, "Sheet music is now split up per song section");
        temp.add(WhatsNewVersion.AppType.Both, "Sheet music drawing improvements");
        temp.add(WhatsNewVersion.AppType.Both, "Nicer transition when opening a tool");
        temp.add(WhatsNewVersion.AppType.Both, "Midi export improvements.");
        temp.add(WhatsNewVersion.AppType.Both, "Bug fixes.");
        Versions.add(temp);

        temp = new WhatsNewVersion("2.3", 48, 16);
        temp.add(WhatsNewVersion.AppType.Both, "Redesigned the library tool. Play, Revert changes and Export directly from your library");
        temp.add(WhatsNewVersion.AppType.Both, "Added What's New (this popup) to the application menu.");
        temp.add(WhatsNewVersion.AppType.Both, "Added dedicated split section option");
        temp.add(WhatsNewVersion.AppType.Both, "Playback improvements");
        temp.add(WhatsNewVersion.AppType.Both, "Fixed side bar tool");
        Versions.add(temp);

        temp = new WhatsNewVersion("2.4", 49, 17);
        temp.add(WhatsNewVersion.AppType.Both, "Added basic MIDI import to paid version (first button in the library tool)");
        temp.add(WhatsNewVersion.AppType.Both, "Fixed crash when saving song from Tracks & Sounds tool");
        temp.add(WhatsNewVersion.AppType.Both, "Fixed crash for Android versions older than 4.0.4");
        Versions.add(temp);

        temp = new WhatsNewVersion("2.5", 50, 18);
        temp.add(WhatsNewVersion.AppType.Paid, "Fixed WAV export noise and octave");
        temp.add(WhatsNewVersion.AppType.Both, "Fixed home menu icon size when rotating screen");
        temp.add(WhatsNewVersion.AppType.Both, "New home menu layout");
        temp.add(WhatsNewVersion.AppType.Both, "Sheet music improvements");
        temp.add(WhatsNewVersion.AppType.Both, "Removed swap press/long press behavior");
        Versions.add(temp);

        temp = new WhatsNewVersion("2.51", 51, 19);
        temp.add(WhatsNewVersion.AppType.Both, "Added crash cymbal");
        temp.add(WhatsNewVersion.AppType.Both, "Highlight drums when in MIDI playback mode");
        Versions.add(temp);

        temp = new WhatsNewVersion("2.6", 52, 20);
        // The one item in the list tagged Free rather than Both or Paid.
        temp.add(WhatsNewVersion.AppType.Free, "Added 'derive chord from scales' feature from paid version");
        temp.add(WhatsNewVersion.AppType.Both, "Added slide out panel with song info and sections");
        temp.add(WhatsNewVersion.AppType.Both, "Added bar number");
        Versions.add(temp);

        temp = new WhatsNewVersion("2.7", 53, 21);
        temp.add(WhatsNewVersion.AppType.Both, "Added more time signatures");
        temp.add(WhatsNewVersion.AppType.Both, "Added key signature");
        temp.add(WhatsNewVersion.AppType.Both, "Fixed crash in side bar tool");
        Versions.add(temp);

        temp = new WhatsNewVersion("2.71", 54, 22);
        temp.add(WhatsNewVersion.AppType.Both, "Improved rendering of sharp, flat and natural at lower resolutions");
        Versions.add(temp);

        temp = new WhatsNewVersion("2.72", 55, 23);
        temp.add(WhatsNewVersion.AppType.Both, "Sound and startup fix for Sony Xperia devices (and others?)");
        Versions.add(temp);

        // Another gap: the first code goes from 55 to 58 while the second still steps by one to
        // 24.
        temp = new WhatsNewVersion("2.8", 58, 24);
        temp.add(WhatsNewVersion.AppType.Both, "Complete overhaul of the sound production with native sample processing.");
        temp.add(WhatsNewVersion.AppType.Both, "Metronome support for 6/8, 3/4 and 2/4.");
        temp.add(WhatsNewVersion.AppType.Paid, "Option to export your song to 120kbps M4A format (Android 4.3 and up).");
        Versions.add(temp);

        temp = new WhatsNewVersion("3.0", 60, 25);
        temp.add(WhatsNewVersion.AppType.Both, "Reshuffled main user interface.");
        temp.add(WhatsNewVersion.AppType.Both, "Sound synthesis.");
        temp.add(WhatsNewVersion.AppType.Both, "Many small fixes.");
        Versions.add(temp);

        temp = new WhatsNewVersion("3.1", 63, 26);
        temp.add(WhatsNewVersion.AppType.Both, "Support for Midi over USB (input and output).");
        Versions.add(temp);

        temp = new WhatsNewVersion("3.15", 65, 27);
        temp.add(WhatsNewVersion.AppType.Both, "Added cut/copy/paste and transpose functions to note editors (long press on a bar)");
        temp.add(WhatsNewVersion.AppType.Both, "Added permission request for Android Marshmallow");
        temp.add(WhatsNewVersion.AppType.Both, "Minor tweaks and fixes");
        Versions.add(temp);

        temp = new WhatsNewVersion("3.2", 66, 28);
        temp.add(WhatsNewVersion.AppType.Both, "Android Marshmallow MIDI support (jitter-free playback of MIDI over USB OTG!)");
        temp.add(WhatsNewVersion.AppType.Both, "Minor tweaks and fixes");
        Versions.add(temp);

        // From here on the two codes are equal, so free and paid comparisons select the same
        // entries. The second code jumps from 28 to 68 to meet the first. Before this point, the
        // same last-run and current codes can select different entries depending on freeVersion.
        temp = new WhatsNewVersion("3.3", 68, 68);
        temp.add(WhatsNewVersion.AppType.Both, "Low latency improvements in Free Play tool");
        temp.add(WhatsNewVersion.AppType.Both, "Note detection improvements in Dictate tool");
        temp.add(WhatsNewVersion.AppType.Both, "Advanced visualization for note detection (oscilloscope, FFT and cross-correlate)");
        temp.add(WhatsNewVersion.AppType.Paid, "Note detection can now be limited to a given scale");
        temp.add(WhatsNewVersion.AppType.Paid, "Imported MIDI files are now editable");
        temp.add(WhatsNewVersion.AppType.Both, "Bugfix for side panel items");
        Versions.add(temp);

        temp = new WhatsNewVersion("3.4", 71, 71);
        temp.add(WhatsNewVersion.AppType.Both, "Rest symbols (quaver, crotchet, minim, semi-breve)");
        temp.add(WhatsNewVersion.AppType.Both, "Sample decoding speed-up (improves startup speed and playing songs)");
        Versions.add(temp);

        temp = new WhatsNewVersion("3.5", 76, 76);
        temp.add(WhatsNewVersion.AppType.Paid, "Add and remove tracks from your song");
        temp.add(WhatsNewVersion.AppType.Both, "Turn on/off auto-correction of note positions in Free Play");
        Versions.add(temp);

        temp = new WhatsNewVersion("3.55", 78, 78);
        temp.add(WhatsNewVersion.AppType.Both, "Added more time signatures");
        temp.add(WhatsNewVersion.AppType.Both, "Added eighth dotted and eighth triplet");
        temp.add(WhatsNewVersion.AppType.Both, "Workaround for bug in Android (missing headers)");
        Versions.add(temp);

        temp = new WhatsNewVersion("3.6", 79, 79);
        temp.add(WhatsNewVersion.AppType.Both, "Unfinished songs are automatically saved on exit.");
        temp.add(WhatsNewVersion.AppType.Both, "Simplified user interface for Free Play and Dictate tool.");
        temp.add(WhatsNewVersion.AppType.Both, "More efficient use of screen space.");
        Versions.add(temp);

        temp = new WhatsNewVersion("3.7", 80, 80);
        // From here on, items are string resource IDs from R passed to another add overload, so
        // their text lives in the app's string resources instead of this file.
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_37_1);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_37_2);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_37_3);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_37_4);
        Versions.add(temp);

        temp = new WhatsNewVersion("3.8", 85, 85);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_38_1);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_38_2);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_38_3);
        Versions.add(temp);

        temp = new WhatsNewVersion("3.9", 91, 91);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_39_1);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_39_2);
        Versions.add(temp);

        temp = new WhatsNewVersion("4.0", 94, 94);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_40_1);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_40_2);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_40_3);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_40_4);
        Versions.add(temp);

        temp = new WhatsNewVersion("4.1", 98, 98);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_41_1);
        Versions.add(temp);

        temp = new WhatsNewVersion("4.2", 103, 103);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_42_1);
        Versions.add(temp);

        temp = new WhatsNewVersion("4.3", 106, 106);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_43_1);
        Versions.add(temp);

        temp = new WhatsNewVersion("4.31", 107, 107);
        // A general resource, not one named after a release like the IDs above.
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_bugfixes);
        Versions.add(temp);

        // As the last entry, its paid code of 108 is what getLastWhatsNew returns. A newer entry
        // must be appended after this one to change that value.
        temp = new WhatsNewVersion("4.4", 108, 108);
        temp.add(WhatsNewVersion.AppType.Both, R.string.whatsnew_44_1);
        Versions.add(temp);
    }

    /**
     * Collects notes for every entry whose selected code is above lastRunVersion and at most
     * curVersion. With either freeVersion value, lastRunVersion 94 and curVersion 108 select 4.1,
     * 4.2, 4.3, 4.31 and 4.4 (codes 98, 103, 106, 107, 108): 94 is excluded and 108 included.
     * Returns an empty list when lastRunVersion is at or above curVersion.
     */
    public static ArrayList<WhatsNewVersion.WhatsNewElement> aggregateChanges(int lastRunVersion, int curVersion, boolean freeVersion)
    {
        // A new list on each call, so the caller owns the result and changing it leaves Versions
        // alone.
        ArrayList<WhatsNewVersion.WhatsNewElement> list = new ArrayList<WhatsNewVersion.WhatsNewElement>();

        for (WhatsNewVersion version : Versions) {
            int comparisonValue;
            // Before the codes converge they differ widely. The 1.4 entry carries 36 and 4, so
            // with a last-run code of 10 it is included under the field holding 36 (when
            // curVersion is at least 36) and excluded under the field holding 4.
            if (freeVersion) comparisonValue = version.FreeVersionCode;
            else comparisonValue = version.PaidVersionCode;

            // The strict lower bound keeps notes already shown on the last run from repeating. The
            // inclusive upper bound lets the current release's own notes appear.
            if (comparisonValue > lastRunVersion && comparisonValue <= curVersion) {
                // Each matching entry adds its header and then its items, so the flat list reads
                // as labelled groups in Versions order.
                list.add(version.getHeader());
                list.addAll(version.Items);
            }
        }

        return list;
    }

    /**
     * Always reads the paid code, whatever the app type. For the present last entry both codes are
     * 108, so the result is the same either way.
     */
    public static int getLastWhatsNew() {
        // Versions.get throws IndexOutOfBoundsException if the list is empty, since the index
        // would be -1.
        return Versions.get(Versions.size() - 1).PaidVersionCode;
    }
}
