/*
 * Drives the app menu as a user would: menu() fires an item through the options panel and then
 * runs the main looper, so the app's reaction has finished before anything is checked. Each test
 * then reads back what the item leaves behind. That can be a value in the Settings preferences,
 * whether a screen's view was rebuilt (a new object) or kept (the same one), or the toast, help
 * text, title, dialog or started intent that follows. AppTestBase supplies the starting state,
 * Home on a fresh library.
 */
package com.britevio.musicpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import com.britevio.musicpa.AssistantContent.AssistantIds;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.instruments.LeftyGuitar;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3-11: the app menu, picked through the activity's options panel. */
public class AppMenuTest extends AppTestBase {

    @Test
    public void useFlatsAndLeftHandedPersistAndRebuildTheScreen() {
        // Makes channel 1 the only active channel before the chord screen opens; the LeftyGuitar
        // check below depends on that instrument.
        helper(AssistantIds.Home).getLibrary().getActiveSong().setActiveChannels(1); // Guitar
        click(R.id.chords_detail);
        // The old view is kept so the flats switch can be shown to rebuild the screen:
        // assertNotSame compares object identity, not content.
        View screen = helper(AssistantIds.LookupChord).getView();

        menu(R.id.application_settings_useflats);
        assertTrue(prefs().getBoolean("UseFlats", false));
        assertNotSame(screen, helper(AssistantIds.LookupChord).getView());
        assertEquals("D\u266D", ((SimpleSpinner) view(R.id.chords_detail_basenote)).getItemAtPosition(1));

        menu(R.id.application_settings_lefthanded);
        assertTrue(prefs().getBoolean("LeftHanded", false));
        assertTrue(helper(AssistantIds.LookupChord).getInstrument() instanceof LeftyGuitar);
    }

    @Test
    public void instrumentSizeResizesTheInstrument() {
        // The keyboard's laid-out width before the change is the baseline for the resize.
        click(R.id.freeplay_detail);
        View keyboard = (View) helper(AssistantIds.FreePlay).getInstrument();
        int width = keyboard.getWidth();

        menu(R.id.application_settings_instrumentsize);
        // Drives the dialog's first SeekBar directly; the test expects progress 8 to be stored as
        // an InstrumentScaleX of 2.0.
        find(dialogView(), SeekBar.class).setProgress(8); // width 10 of 2..10
        idle();
        assertEquals(2.0f, prefs().getFloat("InstrumentScaleX", 0), 0);
        // Fetched again because the setting may replace the keyboard view, so the width is
        // compared, not the object.
        keyboard = (View) helper(AssistantIds.FreePlay).getInstrument();
        assertTrue(keyboard.getWidth() > width);
    }

    @Test
    public void glissandoAndNoteOnOnlyPersistOnly() {
        click(R.id.freeplay_detail);
        View screen = helper(AssistantIds.FreePlay).getView();
        menu(R.id.application_settings_glissando);
        menu(R.id.application_settings_midi_noteon_only);
        // Each default passed to getBoolean is the opposite of the asserted value, so an unwritten
        // key would fail the check.
        assertFalse(prefs().getBoolean("Glissando", true));
        assertTrue(prefs().getBoolean("MidiHasNoNoteOff", false));
        // Unlike flats, these two settings must leave the FreePlay screen's view in place.
        assertSame(screen, helper(AssistantIds.FreePlay).getView());
    }

    @Test
    public void midiStatusHelpAboutAndWhatsNew() {
        menu(R.id.application_settings_midi_on);
        // The expected toast text is read from the same MIDI engine rather than written out.
        assertEquals(AssistantContent.getSound().getMidiEngine().getStatus(), ShadowToast.getTextOfLatestToast());

        // Help shows the hint for the current screen, so the library screen is opened first and
        // help_library is expected.
        click(R.id.home_song_library);
        menu(R.id.application_settings_help);
        View overlay = view(R.id.assistant_detail_help);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay keeps its text in the private field mHelpText, read by reflection and
        // trimmed before the compare.
        assertEquals(activity.getString(R.string.help_library),
                ((String) ReflectionHelpers.getField(overlay, "mHelpText")).trim());

        menu(R.id.application_settings_about);
        assertEquals(activity.getString(R.string.activity_about), activity.getTitle());

        menu(R.id.application_settings_whatsnew);
        AlertDialog dialog = dialog();
        assertTrue(Shadows.shadowOf(dialog).getMessage().toString().contains(activity.getString(R.string.whatsnew_44_1)));
        assertEquals(activity.getString(R.string.close), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The positive button is expected to start an intent with a mailto scheme.
        ok();
        assertEquals("mailto", Shadows.shadowOf(activity).getNextStartedActivity().getData().getScheme());
        // Opened again so a fresh dialog is the latest one; its neutral button must start a market
        // link for this package.
        menu(R.id.application_settings_whatsnew);
        button(AlertDialog.BUTTON_NEUTRAL);
        Intent rate = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getData().toString());
    }

    /** Picks the item from the activity's options menu, as a tap on it would. */
    private void menu(int id) {
        // Runs the item's selection through the window without a visible menu; 0 passes no extra
        // flags.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        idle();
    }

    private SharedPreferences prefs() {
        // The app keeps its settings in the private preferences file named Settings, read here
        // directly.
        return activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }
}
