/*
 * Edits a set of note tracks, one of them active, shown together in a note section view. A click
 * on a bar selects its track, plays that bar across all tracks and moves the track position into
 * it. A long click opens a menu to cut, clear, copy, paste, transpose or open a bar in a
 * full-screen sheet editor. setView must run before setSectionView, because it loads mAllTracks
 * and fixes mActiveNoteTrack, which the section view and every edit use. Each edit first pushes a
 * snapshot of the active track onto the undo stack, which is emptied when the helper goes
 * inactive.
 */
package com.jalnovio.musicpa.helpers;

import android.content.DialogInterface;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.jalnovio.base.controls.LayoutPage;
import com.jalnovio.base.controls.MultiViewPager;
import com.jalnovio.base.controls.NumberPickerPopup;
import com.jalnovio.base.controls.PopupMenuUtil;
import com.jalnovio.base.controls.SliderPopup;
import com.jalnovio.base.controls.SliderValue;
import com.jalnovio.musicpa.controls.ChordSchemaView;
import com.jalnovio.musicpa.controls.ChordViewStyle;
import com.jalnovio.musicpa.controls.NoteSectionView;
import com.jalnovio.musicpa.controls.ToolPopup;
import com.jalnovio.musicpa.data.ChordSchemaElement;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.VoicedTimedInstrumentKey;
import com.jalnovio.musicpa.sheetview.SchemaElementView;
import com.jalnovio.musicpa.sound.MidiInputListener;
import com.jalnovio.musicpa.sound.SoundEngineAudioTrack;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;
import java.util.Stack;

public class EditorBase extends HelperBase {

    /**
     * Undo history: each entry pairs a track index with a NoteTrack built from that track before
     * an edit. The only pop here is when the sheet editor closes with the track unchanged.
     */
    Stack<Pair<Integer, NoteTrack>> mUndoStack = new Stack<>();

    ArrayList<NoteTrack> mAllTracks;
    /**
     * -1 means no track chosen yet; setView turns it, or any index past the end of the list, into
     * 0.
     */
    int mActiveNoteTrack = -1;
    ChordViewStyle mNoteTrackStyle = ChordViewStyle.Sheet;
    NoteSectionView mNoteTrackView;
    private Button mTrackSheetViewButton;
    ArrayList<LayoutPage> mPages = new ArrayList<>();
    /**
     * When false, setView gives the pager an empty page list instead of mPages.
     */
    boolean mInstantiatePages = true;
    /**
     * The MIDI input listener a subclass installs, given back when the sheet editor popup, which
     * clears it, is closed.
     */
    MidiInputListener mMidiInputListener;

    @Override
    public void setView(View view) {
        super.setView(view);

        // Tracks are loaded again on every setView, and the saved index is kept only if it still
        // fits. For example, with 3 tracks an index of 5 becomes 0. With an empty list the index
        // is still 0, and getNoteTrack would then fail.
        mAllTracks = getAllTracks();
        if (mActiveNoteTrack == -1 || mActiveNoteTrack >= mAllTracks.size())
            mActiveNoteTrack = 0;

        MultiViewPager mvp = view.findViewById(R.id.noteeditor_detail_multiviewpager);
        // The pager's used space is the subclass's reported height plus a fixed 64.
        mvp.setUsedSpace(getUsedHeight() + 64);
        // Runs before setPages so that a subclass can fill or change mPages in time.
        lastChanceUpdatePages();
        if (mInstantiatePages)
            mvp.setPages(mPages);
        else
            mvp.setPages(new ArrayList<LayoutPage>());
    }

    @Override
    protected void onActiveChanged(boolean newValue) {
        super.onActiveChanged(newValue);

        // Deactivating the helper drops all undo entries, so undo history never outlives an
        // activation.
        if (!newValue)
            mUndoStack.clear();
    }

    /**
     * Subclasses override this to report how much height their own content takes; the base reports
     * none.
     */
    protected float getUsedHeight() {
        return 0;
    }

    void lastChanceUpdatePages() {
    }

    /**
     * Only valid after setView has loaded mAllTracks and clamped the index.
     */
    protected NoteTrack getNoteTrack() {
        return mAllTracks.get(mActiveNoteTrack);
    }

    protected void setSectionView(View view) {

        mNoteTrackView = view.findViewById(R.id.writenotes_detail_notesection);
        mNoteTrackView.setStyle(mNoteTrackStyle);
        mNoteTrackView.setAddOneBarEvenIfCurrentBarIsEmpty(true);
        mNoteTrackView.setElementScale(Settings.getSheetMusicScale());
        // Element buttons are cast to SchemaElementView. A long click opens the bar menu, and a
        // plain click selects the bar and plays it.
        mNoteTrackView.setOnElementClickListener(new ChordSchemaView.SchemaElementClickListener() {
            @Override
            public void onElementLongClicked(View sender, Button btn) {
                OnNoteSectionBarLongClicked((SchemaElementView)btn);
            }

            @Override
            public void onElementClicked(View sender, Button btn) {
                onNoteSectionBarClicked((SchemaElementView)btn);
            }
        });
        // The view gets the full track list plus the active index, so all tracks are drawn and one
        // is marked active.
        mNoteTrackView.setTracks(mAllTracks, mActiveNoteTrack);

        mTrackSheetViewButton = view.findViewById(R.id.writenotes_detail_sheetview);
        mTrackSheetViewButton.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {
                                                         PopupMenu popupMenu = new PopupMenu(getView().getContext(), mTrackSheetViewButton);
                                                         MenuInflater mi = popupMenu.getMenuInflater();
                                                         mi.inflate(R.menu.sheet_view_menu, popupMenu.getMenu());
                                                         popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                             @Override
                                                             public boolean onMenuItemClick(MenuItem menuItem) {
                                                                 if (menuItem.getItemId() == R.id.application_settings_sheet_view_style) {
                                                                     // Toggles between the two styles; any style other
                                                                     // than Text switches to Text.
                                                                     if (mNoteTrackStyle == ChordViewStyle.Text)
                                                                         mNoteTrackStyle = ChordViewStyle.Sheet;
                                                                     else
                                                                         mNoteTrackStyle = ChordViewStyle.Text;
                                                                     mNoteTrackView.setStyle(mNoteTrackStyle);
                                                                 }
                                                                 else if (menuItem.getItemId() == R.id.application_settings_sheet_view_size) {
                                                                     SliderValue sv = new SliderValue(1, Settings.getSheetMusicScale(), 8, 1);
                                                                     // Each slider move is saved to Settings and applied
                                                                     // to the view at once, which is why the OK handler
                                                                     // below is empty.
                                                                     sv.Listener = new SliderValue.OnValueChangedListener() {
                                                                         @Override
                                                                         public void OnValueChanged(int value) {
                                                                             Settings.setSheetMusicScale(value);
                                                                             mNoteTrackView.setElementScale(value);
                                                                         }
                                                                     };
                                                                     SliderPopup sliderPopup = new SliderPopup(getView().getContext(),
                                                                             getView().getContext().getString(R.string.sheet_view_size), getView().getContext().getString(R.string.sheet_view_size_message),
                                                                             sv);
                                                                     sliderPopup.setOnOkListener(new DialogInterface.OnClickListener() {
                                                                         @Override
                                                                         public void onClick(DialogInterface dialogInterface, int i) {
                                                                         }
                                                                     });
                                                                     sliderPopup.show(Gravity.BOTTOM);
                                                                 }
                                                                 // Every item counts as handled, including ones this
                                                                 // listener does not check.
                                                                 return true;
                                                             }
                                                         });
                                                         PopupMenuUtil.showWithIcons(popupMenu);
                                                     }
                                                 }
        );
    }

    protected void onNoteSectionBarClicked(SchemaElementView btn) {

        int trackIdx = btn.getTrackIdx();
        // Selecting a bar in another track first makes that track active, so the position check
        // below applies to the clicked track.
        if (trackIdx != mActiveNoteTrack) {
            setActiveNoteTrack(trackIdx);
        }

        int barIdx = btn.getIndex();
        PlayBar(barIdx);

        NoteTrack noteTrack = getNoteTrack();

        // The position is moved to the bar start only if it lies outside the bar. With 4 beats per
        // bar and bar 2, the range is [8, 12): a position of 5 becomes 8, while 9 is kept.
        double trackStart = noteTrack.getBeatsPerBar() * barIdx;
        double trackEnd = noteTrack.getBeatsPerBar() * (barIdx + 1);
        if (noteTrack.getPosition() < trackStart || noteTrack.getPosition() >= trackEnd)
            noteTrack.setPosition(trackStart);
    }

    protected void setActiveNoteTrack(int idx) {
        // Switching tracks also switches the scrollable instrument, if one exists, to the new
        // track's instrument type, and then updates the highlighted track in the view.
        if (mActiveNoteTrack != idx) {
            mActiveNoteTrack = idx;
            NoteTrack trackNotes = mAllTracks.get(idx);
            if (mScrollableInstrument != null)
                setInstrument(trackNotes.getInstrument().getType(), false);
            mNoteTrackView.setActiveTrack(idx);
        }
    }

    protected void OnNoteSectionBarLongClicked(SchemaElementView view) {
        setActiveNoteTrack(view.getTrackIdx());
        PopupMenu popupMenu = new PopupMenu(getView().getContext(), view);

        // The element's tag holds the beat range of the bar; every action below works on Start to
        // Start + Duration.
        final ChordSchemaElement elem = (ChordSchemaElement)view.getTag();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // The return value reports the click as handled: true for the four immediate
                // edits, false for transpose and sheet editor, which open a further popup.
                boolean closeParent = false;

                if (menuItem.getItemId() == R.id.notetrackview_cut) {
                    addToUndoStack();
                    NoteTrack notes = getNoteTrack();

                    // The bar is copied to the clipboard before it is cut. The cut, unlike the
                    // copy, passes true as its last argument.
                    mClipboard.setNoteBar((NoteTrack)notes.subset(elem.Start, elem.Start + elem.Duration, false));
                    notes.cut(elem.Start, elem.Start + elem.Duration, true);
                    closeParent = true;
                } else if (menuItem.getItemId() == R.id.notetrackview_clearbar) {
                    addToUndoStack();
                    NoteTrack notes = getNoteTrack();
                    notes.remove(elem.Start, elem.Start + elem.Duration, true);
                    closeParent = true;
                } else if (menuItem.getItemId() == R.id.notetrackview_copy_to_clipboard) {
                    // Copy leaves the track untouched, so it pushes no undo entry.
                    NoteTrack notes = getNoteTrack();
                    mClipboard.setNoteBar((NoteTrack)notes.subset(elem.Start, elem.Start + elem.Duration, false));
                    closeParent = true;
                } else if (menuItem.getItemId() == R.id.notetrackview_paste_from_clipboard) {
                    addToUndoStack();
                    // Origins are fixed on the NoteTrack built from the clipboard bar, never on
                    // the clipboard's own bar, and only when the source and target instrument
                    // types differ.
                    NoteTrack copy = new NoteTrack(mClipboard.getNoteBar());
                    NoteTrack notes = getNoteTrack();

                    // Lets check if we are pasting from a different instrument
                    if (notes.getInstrument().getType() != mClipboard.getNoteBar().getInstrument().getType()) {
                        // we have to set origins for the entire set of notes
                        copy.fixOrigins(0, Double.MAX_VALUE, getInstrument(), true);
                    }
                    notes.copyFrom(copy, elem.Start);
                    closeParent = true;
                } else if (menuItem.getItemId() == R.id.notetrackview_transpose) {
                    // Ask for number of steps to transpose
                    final NumberPickerPopup popup = new NumberPickerPopup(getView().getContext(), getView().getResources().getString(R.string.chordschemaview_transpose), null, 0, -12, 12);
                    popup.setOnCancelListener(getView().getResources().getString(R.string.chordschemaview_transpose_bar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int steps = popup.getValue();
                            if (steps != 0) {
                                addToUndoStack();
                                NoteTrack track = mAllTracks.get(mActiveNoteTrack);
                                track.transpose(elem.Start, elem.Start + elem.Duration, getInstrument(), steps);
                                // Origins are fixed over the same range that was just transposed.
                                track.fixOrigins(elem.Start, elem.Start + elem.Duration, getInstrument(), true);
                            }
                        }
                    });
                    popup.setOnOkListener(getView().getResources().getString(R.string.chordschemaview_transpose_section), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int steps = popup.getValue();
                            if (steps != 0) {
                                addToUndoStack();
                                NoteTrack track = mAllTracks.get(mActiveNoteTrack);
                                track.transpose(0, Double.MAX_VALUE, getInstrument(), steps);
                                track.fixOrigins(0, Double.MAX_VALUE, getInstrument(), true);
                            }
                        }
                    });
                    popup.show();
                } else if (menuItem.getItemId() == R.id.notetrackview_sheet_editor) {
                    // open up a full screen popup with the sheet editor

                    NoteTrack track = getNoteTrack();
                    // The track position is saved before the editor opens and restored when it
                    // closes, so browsing in the editor does not move the position here.
                    final double position = track.getPosition();

                    // The undo entry is pushed before editing starts. The close handler removes it
                    // again if the track still equals the snapshot, relying on NoteTrack.equals.
                    addToUndoStack();

                    ToolPopup popup = new ToolPopup(getView().getContext(), AssistantContent.AssistantIds.SheetEditor);
                    popup.setModal(true);
                    NotePainterHelper helper = (NotePainterHelper) popup.getHelper();
                    helper.setPainting(false);
                    helper.setActiveNoteTrack(mActiveNoteTrack);
                    // The bar index is Start divided by beats per bar, truncated. For example,
                    // Start 12 with 4 beats per bar gives bar 3.
                    helper.setSelectedBar((int)(elem.Start / track.getBeatsPerBar()));
                    popup.setOnCancelListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // drop the undo entry if the track was left unchanged
                            NoteTrack track = mAllTracks.get(mActiveNoteTrack);
                            Pair<Integer, NoteTrack> item = mUndoStack.peek();
                            if (track.equals(item.second))
                                mUndoStack.pop();
                            track.setPosition(position);
                            // The editor takes over MIDI input, so the subclass's listener is
                            // installed again on close.
                            mSound.getMidiEngine().setMidiInputListener(mMidiInputListener);
                        }
                    }, android.R.string.yes);
                    popup.showFullScreen(true, false);
                }
                return closeParent;
            }
        });

        NoteTrack noteTrack = getNoteTrack();
        // Menu items are shown or hidden using the bar's contents. Cut is shown whenever the track
        // ends after the bar starts, even for an empty bar. Copy, transpose, sheet editor and
        // clear need a non-empty bar, and transpose is also hidden for drums. Paste depends on
        // whether the clipboard fits this instrument type.
        NoteTrack thisBar = (NoteTrack)noteTrack.subset(elem.Start , elem.Start + elem.Duration, false);
        boolean isEmpty = thisBar.isEmpty();
        boolean canPaste = mClipboard.canPasteTo(noteTrack.getInstrument().getType());
        boolean canTranspose = noteTrack.getInstrument().getType() != Settings.Instrument.Drums;
        boolean canClear = true;

        popupMenu.getMenuInflater().inflate(R.menu.notetrackview_element_menu, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.notetrackview_cut).setVisible(noteTrack.getEndPosition() > elem.Start);
        popupMenu.getMenu().findItem(R.id.notetrackview_copy_to_clipboard).setVisible(!isEmpty);
        popupMenu.getMenu().findItem(R.id.notetrackview_paste_from_clipboard).setVisible(canPaste);
        popupMenu.getMenu().findItem(R.id.notetrackview_transpose).setVisible(canTranspose && !isEmpty);
        popupMenu.getMenu().findItem(R.id.notetrackview_sheet_editor).setVisible(!isEmpty);
        popupMenu.getMenu().findItem(R.id.notetrackview_clearbar).setVisible(isEmpty ? false : canClear);
        // A non-zero menu resource on the element adds its own items after the standard ones.
        if (view.getMenuResource() != 0)
            popupMenu.getMenuInflater().inflate(view.getMenuResource(), popupMenu.getMenu());

        PopupMenuUtil.showWithIcons(popupMenu);
    }

    @Override
    public HelperType getHelperType() {
        return HelperType.Lead;
    }

    @Override
    public boolean refreshNeeded(String property) {
        // Refresh is requested for every property, whatever its name.
        return true;
    }

    /**
     * Plays one bar of all tracks together. The beat range and the tempo both come from track 0.
     * For example, with 4 beats per bar, bar 2 slices beats 8 to 12 from every track. An index of
     * -1 is ignored. Reading track 0 requires the list to be non-empty.
     */
    protected void PlayBar(int barIdx) {

        if (barIdx == -1)
            return;

        ArrayList<NoteTrack> allTracks = NoteTrack.sliceTracks(mAllTracks, barIdx * mAllTracks.get(0).getBeatsPerBar(), mAllTracks.get(0).getBeatsPerBar() * (barIdx + 1));
        ArrayList<VoicedTimedInstrumentKey> notes = SoundEngineAudioTrack.toVoicedNotes(allTracks);
        mSound.PlayNotes(notes, true, mAllTracks.get(0).getBpm());
    }

    protected void addToUndoStack() {
        // The index is stored alongside the snapshot so that an undo can tell which track the copy
        // belongs to.
        mUndoStack.add(new Pair<>(Integer.valueOf(mActiveNoteTrack), new NoteTrack(getNoteTrack())));
    }


}
