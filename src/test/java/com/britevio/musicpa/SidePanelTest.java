/*
 * Drives the song side panel that Home's section button opens, and checks the song-details dialog
 * and the section list against the library's active song. Before every step the tests call
 * openPanel again, which asserts that the panel is open, so each step starts from the same state.
 * Each change is checked twice: in the model through song(), and in the panel's own views after
 * the panel is reopened.
 */
package com.britevio.musicpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalnovio.base.controls.GlowButton;
import com.jalnovio.musicpa.controls.CircleOfFifths;
import com.jalnovio.musicpa.controls.SlidingSongInfoPanel;
import com.jalnovio.musicpa.controls.SongSectionView;
import com.jalnovio.musicpa.controls.TimeSignatureSpinner;
import com.jalnovio.musicpa.data.KeySignatures;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.TimeSignature;

import org.junit.Test;


/** Job 15: the side panel, opened by Home's section button. */
public class SidePanelTest extends AppTestBase {

    @Test
    public void editDetailsRefusesAnEmptyTitle() {
        openPanel();
        // Clicking the song text opens the details dialog, and OK is checked to be disabled before
        // anything is typed.
        click(R.id.songinfopanel_songtext);
        AlertDialog dialog = dialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText title = (EditText) dialog.findViewById(R.id.song_props_title_edit);
        assertFalse(ok.isEnabled());
        title.setText("Ode");
        // A title that becomes empty again after holding "Ode" has to disable OK once more.
        title.setText("");
        assertFalse(ok.isEnabled());
        title.setText("Ode");
        ((EditText) dialog.findViewById(R.id.song_props_composer_edit)).setText("Anna");
        ((NumberPicker) dialog.findViewById(R.id.song_props_bpm_picker)).setValue(90);
        // Title, composer and bpm are all set before OK is expected to be enabled.
        assertTrue(ok.isEnabled());
        click(ok);

        // A delta of 0 means the bpm from the picker has to reach the song exactly.
        assertEquals(90, song().getBpm(), 0);
        openPanel();
        // The panel text is the title, a newline, the localized "by" word with the composer, and a
        // final newline.
        assertEquals("Ode\n" + activity.getString(R.string.by) + " Anna\n",
                ((TextView) view(R.id.songinfopanel_songtext)).getText().toString());
    }

    @Test
    public void pickAndAddSectionsAndChangeTheirSignatures() {
        openPanel();
        // The first GlowButton inside the song-structure area opens the section picker dialog.
        click(find(view(R.id.songinfopanel_songstructure), GlowButton.class));
        AlertDialog dialog = dialog();
        // Tiles are matched by their text, and only the "Bridge" tile is selected.
        for (SongSectionView tile : views(dialog.getWindow().getDecorView(), SongSectionView.class))
            if (tile.getText().equals("Bridge"))
                tile.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(600) gives the app's delayed work time to run before the song is read.
        idle(600);
        // The song starts with one section, "Verse", at index 0, so the added Bridge becomes index
        // 1 and the size becomes 2.
        assertEquals(2, song().size());
        assertEquals("Bridge", song().get(1).getName().toString());

        openPanel();
        // Clicking the first tile makes section 0 active, and Home's section label then shows its
        // name.
        views(view(R.id.songinfopanel_songstructure), SongSectionView.class).get(0).performClick();
        idle(600);
        assertEquals(0, song().getActiveSectionIdx());
        assertEquals("Verse", ((TextView) view(R.id.home_track_section)).getText().toString());

        openPanel();
        TimeSignatureSpinner time = views(view(R.id.songinfopanel_songstructure), TimeSignatureSpinner.class).get(0);
        // The spinner is tapped at its centre, which opens a dialog of buttons.
        tap(time, time.getWidth() / 2f, time.getHeight() / 2f);
        views(dialogView(), Button.class).get(1).performClick(); // 3/4
        idle(600);

        openPanel();
        Button key = null;
        // The exact-class check skips Button subclasses, so only plain Buttons count, and the last
        // one found is taken as the key button.
        for (Button b : views(view(R.id.songinfopanel_songstructure), Button.class))
            if (b.getClass() == Button.class)
                key = b;
        click(key);
        dialog = dialog();
        CircleOfFifths circle = find(dialog.getWindow().getDecorView(), CircleOfFifths.class);
        // The tap lands 30 degrees clockwise from the top: x = centre + r*sin 30 (0.5) and y =
        // centre - r*cos 30 (0.866). For a width of 400, r = 400*0.49*0.83, which is about 162.7,
        // so the tap is about 81 px right of and 141 px above the centre.
        float r = circle.getWidth() * 0.49f * 0.83f; // segment 1 (G major), at 30 degrees
        tap(circle, circle.getWidth() / 2f + r * 0.5f, circle.getHeight() / 2f - r * 0.866f);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(600);

        assertEquals(new TimeSignature(3, 4), song().get(0).getTimeSignature());
        assertEquals(KeySignatures.get(KeySignatures.Signature.Gmajor), song().get(0).getKeySignature());
        openPanel();
        // The spinner found before the panel was reopened is still the one on screen, and it now
        // shows 3/4.
        assertEquals(new TimeSignature(3, 4), time.getTimeSignature());
        assertEquals(KeySignatures.get(KeySignatures.Signature.Gmajor).toString(), key.getText().toString());
    }

    /**
     * Reads the library's active song again on every call instead of keeping a reference to it.
     */
    private Song song() {
        return library().getActiveSong();
    }

    /**
     * Opens the panel from Home's section label and fails at once if it did not open.
     */
    private void openPanel() {
        click(R.id.home_track_section);
        idle(200);
        assertTrue(((SlidingSongInfoPanel) view(R.id.assistant_detail_sidepanel)).isOpen());
    }
}
