package com.jalnovio.musicpa.helpers;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.R;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.TimeSignature;
import com.jalnovio.musicpa.data.TimedInstrumentKey;

import java.util.TreeSet;

/**
 * Songs made on the Library screen, as its tests share them.
 */
public abstract class LibraryTestBase extends AppTestBase {

    static NoteTrack notes(Song song, int channel) {
        return (NoteTrack) song.get(0).get(channel);
    }

    /** Each channel with notes as "note@start-stop ..." in beats (to 1/100), lyrics after a '/'. */
    static TreeSet<String> describe(Song song) {
        TreeSet<String> out = new TreeSet<>();
        for (SongChannel channel : song.getChannels()) {
            StringBuilder sb = new StringBuilder();
            for (NoteTrack track : channel.getTracks())
                for (TimedInstrumentKey k : track)
                    sb.append(String.format("%d@%.2f-%.2f%s ", k.Note, k.start, k.stop, k.Comment == null ? "" : "/" + k.Comment));
            if (sb.length() > 0)
                out.add(sb.toString());
        }
        return out;
    }

    /** Opens the Library on the active song at 100 bpm in 3/4, with notes on the piano and the bass. */
    Song songWithNotes() {
        click(R.id.home_song_library);
        Song song = library().getActiveSong();
        song.setBpm(100);
        song.setTimeSignature(0, new TimeSignature(3, 4));
        notes(song, 0).add(new TimedInstrumentKey(60, null, "Rock & <roll>", 0, 1));
        notes(song, 0).add(new TimedInstrumentKey(64, null, 1, 2));
        notes(song, 0).add(new TimedInstrumentKey(67, null, 3, 4));
        notes(song, 2).add(new TimedInstrumentKey(40, null, 0, 2));
        notes(song, 0).notifyChanged();
        idle();
        return song;
    }

    Song saved(String title) {
        songWithNotes().setTitle(title);
        click(R.id.library_detail_save);
        return library().getActiveSong();
    }
}
