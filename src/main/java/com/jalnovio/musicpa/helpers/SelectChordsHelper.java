/*
 * Highlights a chosen chord on the current instrument, built from a base-note spinner and a chord
 * spinner, and lets long presses on keys set anchors that shape how the chord is laid out. Spinner
 * picks and popup-menu picks change the fields or the instrument's anchors, and each such change
 * ends in UpdateKeyboard. UpdateKeyboard looks up the chord by name, transposes it to the base
 * note and passes the resulting keys both to highlighting and to updateChord.
 * handleInstrumentChange wires a press to play notes and a long press to the anchor popup, then
 * redraws.
 */
package com.jalnovio.musicpa.helpers;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.data.Chords;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.instruments.Guitar;
import com.jalnovio.musicpa.instruments.Keyboard;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.R;

import java.util.ArrayList;

public class SelectChordsHelper extends ChordHelperBase {

    /**
     * Base note index, used both as the transposition offset and as the argument to KeyToString
     * for the chord label.
     */
    int mBaseNoteIdx = 0;
    /**
     * Index into R.array.chord_array; a value of -1 makes UpdateKeyboard return without drawing
     * anything.
     */
    int mSelectedChordIdx = 0;
    boolean mSettingAnchor = false;
    String mProgression = "major";
    Chords mChords = new Chords();

    public SelectChordsHelper() {
    }

    @Override
    protected void addHelpItems(ArrayList<HelpInfo> items) {
        items.add(new HelpInfo(R.string.help_lookupchord, new int[]{0}));
        items.add(new HelpInfo(
                R.string.help_lookupchord_basenote,
                new int[]{
                        R.id.chords_detail_basenote,
                        R.id.chords_detail_chord
                }));
        items.add(new HelpInfo(
                R.string.help_lookupchord_instrument,
                new int[]{
                        R.id.chords_detail_basenote,
                        R.id.chords_detail_keyboard
                }));
        // The base items are appended after the three added here, so the chord-lookup entries come
        // first in the list.
        super.addHelpItems(items);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        final SimpleSpinner baseNoteSpinner = (SimpleSpinner) view.findViewById(R.id.chords_detail_basenote);
        // The remembered index is applied before the listener is attached, so a recreated view
        // shows the previous base note.
        baseNoteSpinner.setSelection(mBaseNoteIdx);
        baseNoteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Reads the spinner's own position rather than the position argument; SetBaseNote
                // ignores an index equal to the current one.
                SetBaseNote(baseNoteSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        final SimpleSpinner chordSpinner = (SimpleSpinner) view.findViewById(R.id.chords_detail_chord);
        chordSpinner.setSelection(mSelectedChordIdx);
        chordSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Unlike SetBaseNote, SetSelectedChord redraws even when the same chord index is
                // chosen again.
                SetSelectedChord(chordSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    @Override
    protected void handleInstrumentChange() {
        // Play sound when a key is pressed.
        getInstrument().addOnKeyPressedListener(new KeyPressedCallback() {
            @Override
            public void OnPressed(View v, InstrumentKey k, boolean pressed) {
                OnPlayNotes();
            }
        });

        // Show the anchor menu on a long press.
        getInstrument().addOnKeyLongPressedListener(new KeyPressedCallback() {
            @Override
            public void OnPressed(View v, InstrumentKey k, boolean pressed) {
                showKeyPopupMenu(v, k);
            }
        });

        // Redraws after the listeners are added, so a newly attached instrument immediately shows
        // the current chord.
        UpdateKeyboard();
    }

    /**
     * The menu is picked by instrument type; for any other type the popup is still shown, but with
     * no items inflated.
     */
    protected void showKeyPopupMenu(View anchor, final InstrumentKey key) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);

        if (getInstrument() instanceof Keyboard) {
            showKeyboardKeyPopupMenu(popup, key);

        } else if (getInstrument() instanceof Guitar) {
            showGuitarFretPopupMenu(popup, key);
        }

        popup.show();
    }


    private void showGuitarFretPopupMenu(PopupMenu popup, final InstrumentKey key) {
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.guitarfret_chords_pickfret) {
                    ((Guitar) getInstrument()).setStringAnchor(key.Origin, key.Note);
                    UpdateKeyboard();

                } else if (item.getItemId() == R.id.guitarfret_chords_dontplay) {
                    ((Guitar) getInstrument()).setStringAnchor(key.Origin, -2); // -2 means don't play this string.
                    UpdateKeyboard();

                } else if (item.getItemId() == R.id.guitarfret_chords_reset) {
                    // Six -1 entries clear every string's anchor; the keyboard reset uses a
                    // three-entry layout instead.
                    getInstrument().setAnchors(new int[]{-1, -1, -1, -1, -1, -1});
                    UpdateKeyboard();
                }
                // Returning false for every item, including the ones handled above.
                return false;
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.guitarfret_chordsmenu, popup.getMenu());
    }

    private void showKeyboardKeyPopupMenu(PopupMenu popup, final InstrumentKey key) {
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.keyboardkey_chords_alignright) {
                    int[] anchors = getInstrument().getAnchors();
                    // Only the first slot, the right-alignment note, changes; the base-note slot
                    // and the flag are kept.
                    anchors[0] = key.Note;
                    getInstrument().setAnchors(anchors);
                    UpdateKeyboard();
                }
                if (item.getItemId() == R.id.keyboardkey_chords_makebasenote) {
                    int[] anchors = getInstrument().getAnchors();
                    // The keyboard anchor layout is {alignment note, base note, duplicate flag};
                    // for example {12, -1, 0} with key.Note 5 becomes {12, 5, 0}, while the
                    // duplicate item below gives {12, 5, 1}.
                    getInstrument().setAnchors(new int[]{anchors[0], key.Note, 0});
                    UpdateKeyboard();
                }
                if (item.getItemId() == R.id.keyboardkey_chords_duplicatebasenote) {
                    int[] anchors = getInstrument().getAnchors();
                    getInstrument().setAnchors(new int[]{anchors[0], key.Note, 1});
                    UpdateKeyboard();
                }
                if (item.getItemId() == R.id.keyboardkey_chords_reset) {
                    // Clears both notes and resets the duplicate flag to 0.
                    getInstrument().setAnchors(new int[]{-1, -1, 0});
                    UpdateKeyboard();
                }
                return false;
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.keyboardkey_chordsmenu, popup.getMenu());
    }

    protected void SetSelectedChord(int idx) {
        mSelectedChordIdx = idx;
        UpdateKeyboard();
    }

    @Override
    protected void SetBaseNote(int idx) {
        // Only redraws on a real change, which avoids repeated redraws when the spinner re-reports
        // the same position.
        if (mBaseNoteIdx != idx) {
            mBaseNoteIdx = idx;
            UpdateKeyboard();
        }
    }

    private void UpdateKeyboard() {
        // Both guards make redraws harmless before an instrument is attached or while no chord is
        // selected.
        if (getInstrument() == null) return;
        if (mSelectedChordIdx == -1) return;

        // The display name from the resource array doubles as the lookup key for mChords and as
        // part of the transposed chord's label.
        String[] chords = getView().getResources().getStringArray(R.array.chord_array);
        String chordName = chords[mSelectedChordIdx];

        // A name with no matching chord leaves the current highlights untouched.
        SetOfKeys chord = mChords.GetChord(chordName);
        if (chord != null) {
            // The label is the base note's name, a space, then the chord name.
            SetOfKeys transposedChord = chord.Transpose(mBaseNoteIdx,
                    SetOfKeys.KeyToString(mBaseNoteIdx, false) + " " + chordName);

            // Clears first so keys from the previous chord do not stay lit.
            getInstrument().clearHighlightedKeys();

            // ChordToKeys is evaluated with true for the alternate highlight, then twice with
            // false: once for the main highlight and once for updateChord.
            getInstrument().HighlightKeysAlt(getInstrument().ChordToKeys(mBaseNoteIdx, transposedChord, getInstrument().getAnchors(), true));
            getInstrument().HighlightKeys(getInstrument().ChordToKeys(mBaseNoteIdx, transposedChord, getInstrument().getAnchors(), false));

            updateChord(getInstrument().ChordToKeys(mBaseNoteIdx, transposedChord, getInstrument().getAnchors(), false), null, null);
        }
    }
}
