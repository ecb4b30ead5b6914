/*
 * Drives a chord-finder screen where the user picks a base note, a scale, a scale degree and then
 * one chord from a candidate list, and the result is highlighted on a keyboard or guitar. Each
 * spinner listener calls a setter that stores its index and, only when the index changed, calls
 * UpdateKeyboard. UpdateKeyboard transposes the scale, builds the triad on the chosen degree,
 * matches it against the chord library, refills the candidate spinner and highlights the chosen
 * chord. UpdateKeyboard does nothing until setView has loaded the scales and an instrument exists.
 * Long-pressing a key opens a menu that changes the instrument's anchors and redraws.
 */
package com.jalnovio.musicpa.helpers;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.data.BaseScales;
import com.jalnovio.musicpa.data.Chords;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentKeys;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.instruments.Guitar;
import com.jalnovio.musicpa.instruments.Keyboard;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.R;

import java.util.ArrayList;
import java.util.Arrays;

public class DeriveChordHelper extends ChordHelperBase implements KeyPressedCallback  {

    /**
     * The list of possible scales.
     */
    String Scales[] = null;
    /**
     * Roman numerals for the scale degrees, looked up at progression index minus one, because
     * progression index 0 means the whole scale; for example index 5 reads Progressions.get(4),
     * "V".
     */
    static ArrayList<String> Progressions = new ArrayList<String>(Arrays.asList("I", "II", "III", "IV", "V", "VI", "VII"));

    /**
     * Loaded once in setView and indexed by mSelectedScaleIdx.
     */
    ArrayList<SetOfKeys> mBaseScales;
    /**
     * Candidate labels, each "<key> <chord name>", shown in mPossibleChordsSpinner; mChordIdx
     * indexes this list.
     */
    ArrayList<String> mPossibleChords = new ArrayList<String>();

    /**
     * The spinner that allows the user to select a scale.
     */
    SimpleSpinner mScaleSpinner;
    SimpleSpinner mProgressionSpinner;
    SimpleSpinner mPossibleChordsSpinner;
    /**
     * These indexes outlive the view, so setView can restore each spinner's selection from them
     * when a new view is attached.
     */
    int mBaseNoteIdx = 0;
    int mSelectedScaleIdx = 0;
    int mProgressionIdx = 0;
    int mChordIdx = 0;
    boolean mSettingAnchor = false;
    /**
     * Chord library scanned by DetectChord and DetectPartialChord and queried by name in getKeys.
     */
    Chords mChords;


    /**
     * Constructor.
     */
    public DeriveChordHelper() {
        mChords = new Chords();
    }

    @Override
    protected void addHelpItems(ArrayList<HelpInfo> items) {
        items.add(new HelpInfo(R.string.help_derivechord, new int[] {0}));
        items.add(new HelpInfo(R.string.help_derivechord_basescale, new int[] {R.id.scales_detail_basenote,R.id.scales_detail_scale}));
        items.add(new HelpInfo(R.string.help_derivechord_progression, new int[] {R.id.scales_detail_progression}));
        items.add(new HelpInfo(R.string.help_derivechord_chords, new int[] {R.id.scales_detail_possiblechords}));
        items.add(new HelpInfo(R.string.help_derivechord_instrument, new int[] {R.id.scales_detail_basenote,R.id.scales_detail_keyboard}));
        super.addHelpItems(items);
    }

    @Override
    public void setView(final View view) {
        super.setView(view);
        // Loaded only when still null, so attaching a new view keeps the same scale list.
        if (mBaseScales == null)
            mBaseScales = BaseScales.fromContext(view.getContext());

        if (Scales == null) {
            Scales = view.getContext().getResources().getStringArray(R.array.scale_array);
        }
        final SimpleSpinner baseNoteSpinner = (SimpleSpinner)view.findViewById(R.id.scales_detail_basenote);
        // Restoring the selection before the listener is attached is harmless even if the listener
        // fires later, because SetBaseNote ignores an index equal to the stored one.
        baseNoteSpinner.setSelection(mBaseNoteIdx);
        baseNoteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {

                SetBaseNote(baseNoteSpinner.getSelectedItemPosition());
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        mScaleSpinner = (SimpleSpinner)view.findViewById(R.id.scales_detail_scale);
        mScaleSpinner.setSelection(mSelectedScaleIdx);
        mScaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {

                SetSelectedScale(mScaleSpinner.getSelectedItemPosition());
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        mProgressionSpinner = (SimpleSpinner)view.findViewById(R.id.scales_detail_progression);
        mProgressionSpinner.setSelection(mProgressionIdx);
        mProgressionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {

                SetProgression(mProgressionSpinner.getSelectedItemPosition());
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        mPossibleChordsSpinner = (SimpleSpinner)view.findViewById(R.id.scales_detail_possiblechords);
        // The keyboard is drawn now that the scales are loaded, and the entries are filled before
        // the saved chord index is restored, so that index exists in the spinner.
        UpdateKeyboard();
        mPossibleChordsSpinner.setSelection(mChordIdx);
        mPossibleChordsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                SetChord(mPossibleChordsSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
    }

    @Override
    protected int getTextIfNoChord() {
        return R.string.toast_nochordselected_select_progression;
    }

    @Override
    protected void handleInstrumentChange() {
        // Listeners are added on each instrument change; a tap replays the notes and a long press
        // opens the anchor menu. The redraw that follows shows the current selection on the new
        // instrument.
        getInstrument().addOnKeyPressedListener(new KeyPressedCallback() {
            @Override
            public void OnPressed(View v, InstrumentKey Key, boolean bDown) {
                OnPlayNotes();
            }
        });

        getInstrument().addOnKeyLongPressedListener(new KeyPressedCallback() {
            @Override
            public void OnPressed(View v, InstrumentKey Key, boolean pressedState) {
                showKeyPopupMenu(v, Key);
            }
        });
        UpdateKeyboard();
    }

    /**
     * A null argument yields one blank entry, so the candidate spinner always has at least one
     * item.
     */
    private ArrayList<String> GetPossibleChords(final SetOfKeys chordKeys) {
        ArrayList<String> possibleChords;
        if (chordKeys != null) {
            possibleChords = new ArrayList<String>();
            SetOfKeys modChord = chordKeys.Modulo();
            SetOfKeys scale = mBaseScales.get(mSelectedScaleIdx);
            SetOfKeys transpose = scale.Transpose(mBaseNoteIdx);
            // Callers pass keys only when mProgressionIdx is above zero, so the minus one picks
            // the degree's note. The modulo folds it into one octave: a note value of 14 gives
            // label key 2.
            int chordLabelKeyIdx = transpose.get(mProgressionIdx - 1) % 12;

            // First look for exact matches.
            possibleChords.addAll(DetectChord(chordLabelKeyIdx, modChord));

            // Next look for subchords - i.e. where we have notes missing.
            possibleChords.addAll(DetectPartialChord(chordLabelKeyIdx, modChord, possibleChords));
        } else {
            // No progression selected: a single blank entry.
            possibleChords = new ArrayList<String>();
            possibleChords.add(" ");
        }
        return possibleChords;
    }

    protected void showKeyPopupMenu(View v, final InstrumentKey Key) {
        // No menu while the chord origin contains "All", which is the origin UpdateKeyboard passes
        // to updateChord when the whole scale is shown.
        if (mChordOrigin != null && mChordOrigin.contains("All"))
            return;

        final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        // For an instrument that is neither a Keyboard nor a Guitar, no menu resource is inflated,
        // so the popup shown has no items.
        if (getInstrument() instanceof Keyboard)
            showKeyboardKeyPopupMenu(popupMenu, Key);
        else if (getInstrument() instanceof Guitar)
            showGuitarFretPopupMenu(popupMenu, Key);
        popupMenu.show();
    }

    private void showGuitarFretPopupMenu(final PopupMenu popupMenu, final InstrumentKey Key) {
        // Each action changes the anchors and redraws; returning false leaves the click
        // unconsumed.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.guitarfret_chords_pickfret) {
                    ((Guitar)getInstrument()).setStringAnchor(Key.Origin, Key.Note);
                    UpdateKeyboard();
                } else if (item.getItemId() == R.id.guitarfret_chords_dontplay) {
                    ((Guitar)getInstrument()).setStringAnchor(Key.Origin, -2);
                    UpdateKeyboard();
                } else if (item.getItemId() == R.id.guitarfret_chords_reset) {
                    // Reset sets all six anchor entries to -1.
                    getInstrument().setAnchors(new int[] { -1, -1, -1, -1, -1, -1});
                    UpdateKeyboard();
                }
                return false;
            }
        });

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.guitarfret_chordsmenu, popupMenu.getMenu());
    }

    private void showKeyboardKeyPopupMenu(final PopupMenu popupMenu, final InstrumentKey Key) {
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Keyboard anchors hold three values: slot 0 is the align-right note, slot 1 the
                // base note, and slot 2 is 0 for "make base note" or 1 for "duplicate base note";
                // reset sets -1, -1, 0.
                if (item.getItemId() == R.id.keyboardkey_chords_alignright) {
                    int[] anchors = getInstrument().getAnchors();
                    anchors[0] = Key.Note;
                    getInstrument().setAnchors(anchors);
                    UpdateKeyboard();
                }

                if (item.getItemId() == R.id.keyboardkey_chords_makebasenote) {
                    int[] anchors = getInstrument().getAnchors();
                    getInstrument().setAnchors(new int[] { anchors[0], Key.Note, 0});
                    UpdateKeyboard();
                }
                if (item.getItemId() == R.id.keyboardkey_chords_duplicatebasenote) {
                    int[] anchors = getInstrument().getAnchors();
                    getInstrument().setAnchors(new int[] { anchors[0], Key.Note, 1});
                    UpdateKeyboard();
                }
                else if (item.getItemId() == R.id.keyboardkey_chords_reset) {
                    getInstrument().setAnchors(new int[] { -1, -1, 0});
                    UpdateKeyboard();
                }

                return false;
            }
        });

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.keyboardkey_chordsmenu, popupMenu.getMenu());
    }


    /**
     * Entries are replaced only when the list differs from what the spinner already holds, so
     * redraws that yield the same candidates leave the spinner untouched.
     */
    private void UpdatePossibleChordsSpinner() {
        // See if we need to update the spinner
        if (Equal(mPossibleChords, mPossibleChordsSpinner))
            return;
        String[] chords = new String[mPossibleChords.size()];
        mPossibleChords.toArray(chords);
        mPossibleChordsSpinner.setEntries(chords);
    }

    /**
     * Equal only when counts match and each position's item equals the list string at that
     * position.
     */
    private boolean Equal(ArrayList<String> toCheck, SimpleSpinner spinner) {
        if (spinner.getCount() != toCheck.size())
            return false;
        for (int i = 0; i < toCheck.size(); ++i) {
            if (!spinner.getItemAtPosition(i).equals(toCheck.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Finds library chords whose notes properly contain the given notes, that is, chords of which
     * the triad is a part with notes missing. Names found in excludeThese are skipped.
     */
    private ArrayList<String> DetectPartialChord(final int keyOffset, final SetOfKeys chord, final ArrayList<String> excludeThese) {
        ArrayList<String> possibleChords = new ArrayList<String>();
        for (SetOfKeys c : mChords) {
            // Each library chord is moved to the label key and folded into one octave before
            // comparing, so octave position does not matter.
            SetOfKeys modC = c.Transpose(keyOffset).Modulo();
            if (chord.IsSubsetOf(modC) && !chord.HasSameNotes(modC)) {
                boolean skip = false;
                String toFind = c.getName();
                for (String e : excludeThese) {
                    if (e.equals(toFind)) {
                        skip = true;
                        break;
                    }
                }
                if (!skip)
                    possibleChords.add(SetOfKeys.KeyToString(keyOffset, false) + " " + toFind);
            }
        }
        return possibleChords;
    }

    /**
     * Lists library chords that, moved to keyOffset and folded into one octave, have exactly the
     * given notes, each labelled with the key name and chord name.
     */
    private ArrayList<String> DetectChord(final int keyOffset, final SetOfKeys chord) {
        ArrayList<String> possibleChords = new ArrayList<String>();
        for (SetOfKeys c : mChords) {
            SetOfKeys modC = c.Transpose(keyOffset).Modulo();
            if (modC.HasSameNotes(chord)) {
                possibleChords.add(SetOfKeys.KeyToString(keyOffset, false) + " " + c.getName());
            }
        }
        return possibleChords;
    }


    private SetOfKeys getKeys(final String KeyChordName) {
        // Expects "<key> <chord>"; anything else yields null.
        String[] elems = KeyChordName.split(" ");
        SetOfKeys k = null;
        if (elems.length == 2) {
            String keySt = elems[0];
            String chordSt = elems[1];
            int idx = SetOfKeys.GetKeyIdxByString(keySt);
            // The key token gives the transposition index and the chord token selects the library
            // chord; the transposed set is named with the full label. A label with a different
            // number of space-separated tokens returns null.
            k = mChords.GetChord(chordSt).Transpose(idx, KeyChordName);
        }
        return k;
    }


    @Override
    protected void SetSelectedScale(int idx) {
        // Setters redraw only on a real change, so a listener echoing the stored position causes
        // no redraw.
        if (mSelectedScaleIdx != idx) {
            mSelectedScaleIdx = idx;
            UpdateKeyboard();
        }
    }


    @Override
    protected void SetBaseNote(int BaseNoteIdx) {
        if (mBaseNoteIdx != BaseNoteIdx) {
            mBaseNoteIdx = BaseNoteIdx;
            UpdateKeyboard();
        }
    }

    protected void SetProgression(int progressionIdx) {
        if (mProgressionIdx != progressionIdx) {
            mProgressionIdx = progressionIdx;
            // A new degree yields a new candidate list, so the chord choice restarts at its first
            // entry.
            mChordIdx = 0;
            UpdateKeyboard();
        }
    }


    private void SetChord(int chordIdx) {
        if (mChordIdx != chordIdx) {
            mChordIdx = chordIdx;
            UpdateKeyboard();
        }
    }

    private void UpdateKeyboard() {
        // setView and handleInstrumentChange both call this, so whichever runs last with both
        // pieces present does the first draw.
        if (getInstrument() == null || mBaseScales == null)
            return;

        SetOfKeys baseScale = mBaseScales.get(mSelectedScaleIdx);
        SetOfKeys transposedScale = baseScale.Transpose(mBaseNoteIdx);
        // Degree 0 highlights the whole transposed scale, shows the single blank candidate and
        // reports the keys with origin "All".
        if (mProgressionIdx == 0) {
            InstrumentKeys Keys = getInstrument().ScaleToKeys(transposedScale);
            getInstrument().clearHighlightedKeys();
            getInstrument().HighlightKeys(Keys);
            mPossibleChords = GetPossibleChords(null);
            UpdatePossibleChordsSpinner();
            updateChord(Keys, "All", null);
        } else {
            mPossibleChords = GetPossibleChords(GetProgressionKeys(transposedScale));
            UpdatePossibleChordsSpinner();
            // A stale chord index falls back to 0; SetChord redraws only if the index was not
            // already 0. With an empty candidate list and index 0, nothing is redrawn and current
            // highlights stay.
            if (mChordIdx >= mPossibleChords.size()) {
                SetChord(0);
            } else {
                SetOfKeys chordKeys = getKeys(mPossibleChords.get(mChordIdx));
                getInstrument().clearHighlightedKeys();
                if (chordKeys != null) {
                    // Keys are computed from the chord's first note and the instrument anchors,
                    // first with the flag true for the alternate highlight and then with false for
                    // the main highlight. The false result also goes to updateChord, labelled
                    // "<base key> <scale name> <numeral>".
                    getInstrument().HighlightKeysAlt(getInstrument().ChordToKeys(chordKeys.get(0), chordKeys, getInstrument().getAnchors(), true));
                    getInstrument().HighlightKeys(getInstrument().ChordToKeys(chordKeys.get(0), chordKeys, getInstrument().getAnchors(), false));
                    updateChord(getInstrument().ChordToKeys(chordKeys.get(0), chordKeys, getInstrument().getAnchors(), false),
                            SetOfKeys.KeyToString(mBaseNoteIdx, false) + " " + baseScale.getName() + " " + Progressions.get(mProgressionIdx - 1),
                            Progressions.get(mProgressionIdx - 1));
                }
            }
        }
    }

    /**
     * Indexes wrap at size minus one. For an eight-entry scale and degree V (adj 4), the notes
     * come from indexes 4, 6 and 8 % 7 = 1.
     */
    private SetOfKeys GetProgressionKeys(SetOfKeys transposedScale) {
        // Triad built on the selected degree: root, third and fifth of the scale.
        int adj = mProgressionIdx - 1;
        return new SetOfKeys(transposedScale.getName() + " " + Progressions.get(adj),
            transposedScale.get((adj + 0) % (transposedScale.size() - 1)),
            transposedScale.get((adj + 2) % (transposedScale.size() - 1)),
            transposedScale.get((adj + 4) % (transposedScale.size() - 1)));
    }

    /**
     * Highlights the key while it is held down and removes the highlight when it is released.
     */
    @Override
    public void OnPressed(View v, InstrumentKey Key, boolean bDown) {

        if (bDown)
            getInstrument().HighlightKey(Key);
        else
            getInstrument().UnhighlightKey(Key);
    }
}
