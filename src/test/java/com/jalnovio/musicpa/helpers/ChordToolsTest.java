package com.jalnovio.musicpa.helpers;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.britevio.musicpa.R;
import com.jalnovio.musicpa.instruments.IInstrument;
import com.jalnovio.musicpa.instruments.Keyboard;
import com.jalnovio.musicpa.instruments.ScrollableInstrument;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

/** LookupChord, DeriveChord and DetectChord, each opened from Home's tool buttons. */
public class ChordToolsTest extends ToolTestBase {

    IInstrument instrument(int id) {
        return ((ScrollableInstrument) view(id)).getInstrument();
    }

    View key(int id, int note) {
        return ((Keyboard) instrument(id)).getOctaveByIndex(note / 12).getKey(note % 12);
    }

    /** Long-presses a key and picks this item of the menu it opens. */
    void anchor(View key, int item) {
        touch(key, MotionEvent.ACTION_DOWN);
        idle(1001);
        touch(key, MotionEvent.ACTION_UP);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    @Test
    public void lookupChord() {
        open(R.id.chords_detail);
        IInstrument kb = instrument(R.id.chords_detail_keyboard);
        System.out.println("start " + notes(kb.getAllPressedKeys()));
        pick(R.id.chords_detail_basenote, "D");
        pick(R.id.chords_detail_chord, "minor");
        System.out.println("dm " + notes(kb.getAllPressedKeys()));
        tap(key(R.id.chords_detail_keyboard, 50));
        waitFor(() -> midi.size() >= 3);
        System.out.println("midi " + midi + " sound " + sounding.get() + " pressed " + notes(kb.getAllPressedKeys()));
        anchor(key(R.id.chords_detail_keyboard, 62), R.id.keyboardkey_chords_makebasenote);
        System.out.println("aligned " + notes(kb.getAllPressedKeys()));
        click(R.id.writechords_detail_add);
        System.out.println("track " + ((ChordHelperBase) com.britevio.musicpa.AssistantContent.getItemById(com.britevio.musicpa.AssistantContent.AssistantIds.LookupChord).helper).getNoteTrack());
    }

    @Test
    public void lookupChordOnGuitar() {
        click(R.id.home_track_instrument);
        find(activity.getWindow().getDecorView(), "Guitar").performClick();
        idle();
        open(R.id.chords_detail);
        com.jalnovio.musicpa.instruments.Guitar g = (com.jalnovio.musicpa.instruments.Guitar) instrument(R.id.chords_detail_keyboard);
        System.out.println("guitar " + g.getAllPressedKeys() + " midi " + midi);
        tap(g.getStrings().get(0).getFret(3));
        waitFor(() -> midi.size() >= 3);
        System.out.println("midi " + midi);
        anchor(g.getStrings().get(4).getFret(3), R.id.guitarfret_chords_dontplay);
        System.out.println("guitar " + g.getAllPressedKeys());
        anchor(g.getStrings().get(4).getFret(3), R.id.guitarfret_chords_pickfret);
        System.out.println("guitar " + g.getAllPressedKeys());
    }

    @Test
    public void deriveChord() {
        open(R.id.scales_detail);
        IInstrument kb = instrument(R.id.scales_detail_keyboard);
        System.out.println("first open " + notes(kb.getAllPressedKeys()));
        click(R.id.writechords_detail_add);
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        pick(R.id.scales_detail_progression, "IV");
        com.jalnovio.base.controls.SimpleSpinner sp = view(R.id.scales_detail_possiblechords);
        System.out.println("entries " + Arrays.toString(sp.getEntries()) + " " + notes(kb.getAllPressedKeys()));
        pick(R.id.scales_detail_possiblechords, sp.getEntries()[1]);
        System.out.println("chosen " + sp.getSelectedItem() + " " + notes(kb.getAllPressedKeys()));
        tap(key(R.id.scales_detail_keyboard, 40));
        waitFor(() -> midi.size() >= 3);
        System.out.println("midi " + midi);
        click(R.id.writechords_detail_add);
        System.out.println("track " + ((ChordHelperBase) com.britevio.musicpa.AssistantContent.getItemById(com.britevio.musicpa.AssistantContent.AssistantIds.DeriveChord).helper).getNoteTrack());
    }
}
