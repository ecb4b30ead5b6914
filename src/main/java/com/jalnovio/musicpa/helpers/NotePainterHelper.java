/*
 * Runs an on-screen editor for one bar at a time of the active note track. Notes drawn or gestured
 * on a DrawableSheet become undoable actions on a working copy of that bar, and the copy is then
 * written back into the track. setView must run first: it loads the track list, picks the active
 * track and binds the sheet and toolbar. setSectionView later wires the bar overview, whose clicks
 * choose the track and bar to edit. UpdateSelectedBar copies the chosen bar into mBarNotes,
 * DoAction snapshots the whole track onto mUndoStack before changing and writing back the bar, and
 * onUndo restores those snapshots.
 */
package com.jalnovio.musicpa.helpers;

import android.content.DialogInterface;
import android.graphics.Point;
import android.text.InputType;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import com.jalnovio.base.controls.EditTextPopup;
import com.jalnovio.base.controls.LayoutPage;
import com.jalnovio.base.controls.MultiViewPager;
import com.jalnovio.base.controls.NumberPickerPopup;
import com.jalnovio.base.controls.PopupMenuUtil;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.base.controls.SliderPopup;
import com.jalnovio.base.controls.SliderValue;
import com.jalnovio.base.controls.YesNoPopup;
import com.jalnovio.musicpa.controls.ChordSchemaView;
import com.jalnovio.musicpa.controls.ChordViewStyle;
import com.jalnovio.musicpa.controls.DrawableSheet;
import com.jalnovio.musicpa.controls.NoteDurationSpinner;
import com.jalnovio.musicpa.controls.NoteSectionView;
import com.jalnovio.musicpa.data.BaseScales;
import com.jalnovio.musicpa.data.ChordSchemaElement;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.NoteDuration;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.data.UndoRedo.AddAction;
import com.jalnovio.musicpa.data.UndoRedo.AnnotateAction;
import com.jalnovio.musicpa.data.UndoRedo.ChangePitchAction;
import com.jalnovio.musicpa.data.UndoRedo.DeleteAction;
import com.jalnovio.musicpa.data.UndoRedo.MoveNoteAction;
import com.jalnovio.musicpa.data.UndoRedo.NoteTrackAction;
import com.jalnovio.musicpa.data.UndoRedo.ResizeAction;
import com.jalnovio.musicpa.data.VoicedTimedInstrumentKey;
import com.jalnovio.musicpa.sheetview.SchemaElementView;
import com.jalnovio.musicpa.sound.SoundEngineAudioTrack;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;
import java.util.Stack;

public class NotePainterHelper extends HelperBase {
    Button mAnnotateButton;
    /**
     * Separate bar buffers for keyboard tracks and for all other tracks. setActiveNoteTrack picks
     * one by instrument type, and the getters rebuild a buffer only when the track's beats per bar
     * differ, so switching between tracks of the same kind reuses the same object.
     */
    NoteTrack mBarNotesDrums=null;
    NoteTrack mBarNotesKeyboard=null;
    ToggleButton mPaintOnOffButton;
    Button mRemoveNoteButton;
    Button mPrevNoteButton;
    Button mNextNoteButton;
    NoteDurationSpinner mDurationSpinner;
    DrawableSheet mBarSheet;
    BaseScales mBaseScales;
    ChordViewStyle mNoteTrackStyle;
    /**
     * Index chosen in the base-note spinner of the scale-lock popup, passed to SetOfKeys.Transpose
     * as the shift applied to the selected scale.
     */
    int mBaseNoteIdx=0;
    /**
     * Index into mBaseScales; getNearestNote uses entry 0 instead when the scale lock is off.
     */
    int mSelectedScaleIdx=0;
    /**
     * Length in beats given to newly drawn notes. Only the duration spinner changes it, and only
     * while painting; it is also mapped to a spinner ordinal and a sheet step count.
     */
    double mDuration=0.5;
    ArrayList<LayoutPage> mPages=new ArrayList<>();
    /**
     * Working copy of the selected bar, positioned from beat 0. Every edit action runs on it, and
     * DoAction copies it back into the track at mBarIndex * beatsPerBar.
     */
    NoteTrack mBarNotes;
    int mBarIndex=0;
    /**
     * Selected note inside mBarNotes; setNoteIndex keeps it within 0..size-1, or at 0 for an empty
     * bar.
     */
    int mNoteIndex=0;
    private ArrayList<NoteTrack> mAllTracks;
    /**
     * Index into mAllTracks; it is -1 until setView, which also resets it to 0 when it is out of
     * range for the current list.
     */
    private int mActiveNoteTrack=-1;
    NoteSectionView mNoteTrackView;

    /**
     * When true, getNearestNote and transposeInScale accept only notes whose pitch class is in the
     * selected, shifted scale.
     */
    boolean mEnableScale;

    /**
     * Each entry holds a track index and a full copy of that track taken before a DoAction. The
     * stack is cleared on track or bar switches, bar-level menu edits and deactivation, so a later
     * undo does not copy back a snapshot taken before those changes.
     */
    Stack<Pair<Integer,NoteTrack>> mUndoStack;

    public NotePainterHelper() {
        super();
        // The bar overview page takes its title from getSectionTitle, and setSectionView wires its
        // controls when the pager inflates the layout.
        LayoutPage sectionPage = new LayoutPage(new LayoutPage.LayoutTitleCallback() {
            @Override
            public String getTitle() {
                return getSectionTitle();
            }
        }, R.layout.fragment_activity_drawnotes_section, new LayoutPage.LayoutInstantiated() {
            @Override
            public void OnLayoutInstantiated(View parentView) {
                setSectionView(parentView);
            }
        });
        // Inserted at position 0, so it is the first page handed to the MultiViewPager in setView.
        mPages.add(0, sectionPage);
        mUndoStack=new Stack<>();
    }

    /**
     * Each help entry pairs a string with the view ids it describes; the first entry uses 0
     * instead of a view id.
     */
    protected void addHelpItems(ArrayList<HelpInfo> helpInfo) {
        super.addHelpItems(helpInfo);
        helpInfo.add(new HelpInfo(R.string.help_sheeteditor, new int[]{0}));
        helpInfo.add(new HelpInfo(R.string.help_sheeteditor_paint, new int[]{R.id.drawnotes_detail_paint_onoff}));
        helpInfo.add(new HelpInfo(R.string.help_sheeteditor_duration, new int[]{R.id.drawnotes_detail_duration}));
        helpInfo.add(new HelpInfo(R.string.help_sheeteditor_select, new int[]{R.id.drawnotes_button_prev, R.id.drawnotes_button_next}));
        helpInfo.add(new HelpInfo(R.string.help_sheeteditor_remove, new int[]{R.id.drawnotes_button_delete}));
        helpInfo.add(new HelpInfo(R.string.help_sheeteditor_undo, new int[]{R.id.drawnotes_detail_backspace}));
        helpInfo.add(new HelpInfo(R.string.help_sheeteditor_scalelock, new int[]{R.id.drawnotes_button_enablescale}));
        helpInfo.add(new HelpInfo(R.string.help_sheeteditor_sheet, new int[]{R.id.drawnotes_detail_drawablesheet}));
        helpInfo.add(new HelpInfo(R.string.help_sheeteditor_sheet2, new int[]{R.id.drawnotes_detail_drawablesheet}));
        helpInfo.add(new HelpInfo(R.string.help_sheeteditor_copy, new int[]{R.id.drawnotes_detail_addbar}));
        helpInfo.add(new HelpInfo(R.string.help_notetrack_visualization, new int[]{R.id.drawnotes_detail_nextstyle}));
        helpInfo.add(new HelpInfo(R.string.help_sheeteditor_deleteall, new int[]{R.id.drawnotes_detail_discard}));
    }

    @Override
    protected void onActiveChanged(boolean active) {
        super.onActiveChanged(active);
        if (!active) {
            mUndoStack.clear();
        }
    }

    public void setView(final View view) {
        super.setView(view);

        // Scales are loaded once per helper and kept across later setView calls.
        if (mBaseScales==null) {
            mBaseScales= BaseScales.fromContext(view.getContext());
        }
        // The scale lock starts enabled unless Settings.isFreeVersion reports true, and this is
        // reset on every setView.
        mEnableScale=!Settings.isFreeVersion(view.getContext());

        // The track list is re-read on each setView. An unset or stale active index falls back to
        // track 0 before any getNoteTrack call, because that method indexes mAllTracks directly.
        mAllTracks = getAllTracks();
        if (mActiveNoteTrack == - 1 || mActiveNoteTrack >= mAllTracks.size()) {
            mActiveNoteTrack = 0;
        }
        setActiveNoteTrack(mActiveNoteTrack);

        MultiViewPager sectionMultiViewPager = (MultiViewPager)view.findViewById(R.id.drawnotes_detail_multiviewpager);
        // Space value handed to the pager; drum tracks use 330 instead of 414.
        float usedSpace = 414;
        if (getNoteTrack().getInstrument().getType().equals(Settings.Instrument.Drums)) {
            usedSpace=330;
        }
        sectionMultiViewPager.setUsedSpace(usedSpace);


        // mInstantiatePages comes from HelperBase. When it is false the pager gets an empty list,
        // so the overview page and its setSectionView wiring are never created.
        if (mInstantiatePages){
            sectionMultiViewPager.setPages(mPages);
        }
        else {
            sectionMultiViewPager.setPages(new ArrayList<LayoutPage>());
        }

        // Every setView resets the overview notation to the staff style.
        mNoteTrackStyle=ChordViewStyle.Sheet;

        Button backspace = (Button) view.findViewById(R.id.drawnotes_detail_backspace);

        // A tap undoes the last DoAction.
        backspace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onUndo();
            }
        });
        // A long press empties the whole selected bar: the local copy, the sheet, and the track
        // range from mBarIndex*beatsPerBar up to (mBarIndex+1)*beatsPerBar, e.g. beats 8 to 12 for
        // bar 2 of a 4-beat bar. The undo stack is cleared, so this cannot be undone, and the
        // sheet switches to painting so the bar can be redrawn.
        backspace.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NoteTrack currentTrack=getNoteTrack();
                setNoteIndex(0);
                mBarNotes.clear();
                mUndoStack.clear();
                mBarSheet.setNotes(mBarNotes);
                currentTrack.remove(mBarIndex*currentTrack.getBeatsPerBar(), (mBarIndex+1)*currentTrack.getBeatsPerBar(), true);
                if (!mBarSheet.isPainting()) {
                    setPainting(true);
                }
                return true;
            }
        });

        final ToggleButton enableScaleButton=(ToggleButton)view.findViewById(R.id.drawnotes_button_enablescale);
        if (enableScaleButton!=null){
            NoteTrack noteTrack=getNoteTrack();

            // The scale-lock row is hidden when Settings.isFreeVersion is true and for drum
            // tracks, whose pitch lookup ignores the scale.
            if (Settings.isFreeVersion(view.getContext()) || noteTrack.getInstrument().getType().equals(Settings.Instrument.Drums)) {
                View parent = (View) enableScaleButton.getParent();
                parent.setVisibility(View.GONE);
            }

            enableScaleButton.setChecked(mEnableScale);

            enableScaleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the lock off only clears the flag. Turning it on opens a popup whose
                    // spinners update the base note and scale as soon as an item is selected, so
                    // the OK handler has nothing left to do.
                    mEnableScale=enableScaleButton.isChecked();
                    if (mEnableScale) {
                        final YesNoPopup popup=new YesNoPopup(v.getContext(), R.string.scales_detail_scale, 0);

                        LayoutInflater inflater = LayoutInflater.from(v.getContext());
                        View popupView = inflater.inflate(R.layout.popup_scale_lock, (ViewGroup) view, false);
                        final SimpleSpinner baseNotes = (SimpleSpinner)popupView.findViewById(R.id.popup_scale_lock_basenote);
                        baseNotes.setSelection(mBaseNoteIdx);
                        baseNotes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                SetBaseNote(baseNotes.getSelectedItemPosition());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parentView) {
                            }
                        });

                        final SimpleSpinner scaleNotes = (SimpleSpinner)popupView.findViewById(R.id.popup_scale_lock_scale);
                        scaleNotes.setSelection(mSelectedScaleIdx);
                        scaleNotes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                SetSelectedScale(scaleNotes.getSelectedItemPosition());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parentView) {
                            }
                        });

                        popup.setView(popupView);

                        popup.setOnOkListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

                        popup.show();
                    }
                }
            });
        }

        mPrevNoteButton = (Button) view.findViewById(R.id.drawnotes_button_prev);
        mPrevNoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Previous and next move the selection by one note, stopping at the bar ends;
                // setNoteIndex clamps again and ignores changes that leave the index the same.
                setNoteIndex(Math.max(0, mNoteIndex-1));
            }
        });

        mNextNoteButton = (Button) view.findViewById(R.id.drawnotes_button_next);
        mNextNoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setNoteIndex(Math.min(mBarNotes.size()-1, mNoteIndex+1));
            }
        });

        mAnnotateButton=(Button)view.findViewById(R.id.drawnotes_button_annotate);
        mAnnotateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onShowAnnotatePopup();
            }
        });


        mRemoveNoteButton = (Button) view.findViewById(R.id.drawnotes_button_delete);
        mRemoveNoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Deletes the currently selected note through DoAction, so the deletion can be
                // undone.
                onRemoveNote(mBarNotes.get(mNoteIndex));
            }
        });

        mPaintOnOffButton = (ToggleButton)view.findViewById(R.id.drawnotes_detail_paint_onoff);
        // The toggle is inverted: checked means not painting, so painting mode follows !isChecked.
        // updatePaintToolbar writes the same inverted value back, and because a CompoundButton
        // notifies only on an actual change, that write does not loop.
        mPaintOnOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPainting(!isChecked);
            }
        });
        updatePaintToolbar();


        mDurationSpinner = (NoteDurationSpinner)view.findViewById(R.id.drawnotes_detail_duration);
        // The spinner starts on the ordinal for mDuration, which defaults to 0.5 beats.
        int defaultPosition = NoteDurationSpinner.DurationToOrdinal(mDuration);
        mDurationSpinner.setSelection(defaultPosition);
        mDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Selections count only in painting mode. A new duration also changes how many
                // columns the sheet snaps to, via getTimeStepsFor.
                if (mBarSheet.isPainting()) {
                    mDuration = NoteDurationSpinner.DurationFromOrdinal(mDurationSpinner.getSelectedItemPosition());
                    mBarSheet.setNumTimeSteps(getTimeStepsFor(mDuration));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Loads the current bar into the sheet only after every toolbar control exists, since
        // UpdateSelectedBar ends in updatePaintToolbar.
        UpdateSelectedBar();
    }

    /**
     * Switches the editor to track activeNoteTrack. It uses the keyboard buffer for Keyboard
     * instruments and the other buffer for every other type, syncs the buffer's instrument, clef
     * and key signature, and rebinds the sheet. Bar contents are not reloaded here: callers follow
     * with UpdateSelectedBar, or in onUndo copy the bar themselves.
     */
    public void setActiveNoteTrack(int activeNoteTrack) {
        mActiveNoteTrack = activeNoteTrack;
        NoteTrack noteTrack=getNoteTrack();

        if (noteTrack.getInstrument().getType()== Settings.Instrument.Keyboard){
            mBarNotes=getBarNotesKeyboard();
        }
        else {
            mBarNotes=getBarNotesDrums();
        }
        mBarNotes.setInstrument(noteTrack.getInstrument());
        mBarNotes.setClefType(noteTrack.getClefType());
        mBarNotes.setKeySignature(noteTrack.getKeySignature());
        // The sheet is looked up again from the view, so the painting state of the previous sheet
        // object is carried over; on the first call it defaults to painting.
        boolean savePaintState=true;
        if (mBarSheet!=null) {
            savePaintState=mBarSheet.isPainting();
        }
        mBarSheet = (DrawableSheet)getView().findViewById(R.id.drawnotes_detail_drawablesheet);
        mBarSheet.setNumTimeSteps(getTimeStepsFor(mDuration));
        mBarSheet.setSelectedNoteIdx(mNoteIndex);
        mBarSheet.setPainting(savePaintState);
        mBarSheet.setNotes(mBarNotes);
        mBarSheet.setPathDrawnListener(new DrawableSheet.DrawableSheetListener() {
            @Override
            public void onPathDrawn(ArrayList<Point> path) {
                // A finished stroke becomes a temporary track of new notes. That track is played
                // as a preview and then added to the bar as one undoable AddAction.
                NoteTrack notes=convertToNoteTrack(path);
                mSound.PlayNotes(mBarNotes.getInstrument(), notes, true, notes.getBpm());
                DoAction(new AddAction(notes));
            }

            @Override
            public void onScaleGesture(boolean zoomIn)
            {
                // A pinch steps the duration ordinal from the spinner's current position, clamped
                // to the list, and resizes the selected note to that duration. The spinner's own
                // selection is not moved.
                if (zoomIn) {
                    onResize(Math.min(NoteDurationSpinner.getDurations().size() - 1, mDurationSpinner.getSelectedItemPosition() + 1));
                }
                else {
                    onResize(Math.max(0, mDurationSpinner.getSelectedItemPosition() - 1));
                }
            }

            @Override
            public void onSwipeGesture(int xDir, int yDir) {
                // Only purely horizontal or vertical swipes act; yDir -1, which is upward on
                // screen, raises the pitch.
                if (xDir==-1 && yDir==0) {
                    onMoveNoteLeft();
                }
                if (xDir==1 && yDir==0) {
                    onMoveNoteRight();
                }
                if (xDir==0 && yDir==-1) {
                    onPitchUp();
                }
                if (xDir==0 && yDir==1) {
                    onPitchDown();
                }
            }

            @Override
            public void onStateChanged(boolean enablePainting) {
                // The argument is ignored; the sheet's own painting flag is re-applied so that the
                // toolbar matches it.
                setPainting(mBarSheet.isPainting());
            }

            @Override
            public void onNoteSelected(TimedInstrumentKey tik, int noteIdx) {
                setNoteIndex(noteIdx);
            }
        }
        );
        // mNoteTrackView exists only after setSectionView has run, so it is still null on earlier
        // calls.
        if (mNoteTrackView!=null) {
            mNoteTrackView.setActiveTrack(mActiveNoteTrack);
        }
    }

    /**
     * Returns the shared non-keyboard bar buffer, creating a new empty one when none exists or
     * when the active track's beats per bar differ from it.
     */
    private NoteTrack getBarNotesDrums() {
        NoteTrack noteTrack=getNoteTrack();
        if (mBarNotesDrums==null || noteTrack.getBeatsPerBar()!=mBarNotesDrums.getBeatsPerBar()){
            mBarNotesDrums=new NoteTrack("", noteTrack.getInstrument(), noteTrack.getBeatsPerBar(), noteTrack.getKeySignature());
        }
        return mBarNotesDrums;
    }

    /**
     * Works like getBarNotesDrums for keyboard tracks, and also copies the clef when the buffer is
     * created.
     */
    private NoteTrack getBarNotesKeyboard() {
        NoteTrack noteTrack=getNoteTrack();
        if (mBarNotesKeyboard==null || noteTrack.getBeatsPerBar()!=mBarNotesKeyboard.getBeatsPerBar()){
            mBarNotesKeyboard=new NoteTrack("", noteTrack.getInstrument(), noteTrack.getBeatsPerBar(), noteTrack.getKeySignature());
            mBarNotesKeyboard.setClefType(noteTrack.getClefType());
        }
        return mBarNotesKeyboard;
    }


    protected void setSectionView(View view){
        // Create new bar
        Button addBarButton = (Button) view.findViewById(R.id.drawnotes_detail_addbar);
        // A tap appends a copy of the bar being edited at the current end of the track; the undo
        // stack is cleared. A long press appends an empty bar instead and refreshes the overview.
        addBarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addBarToSchema();
            }
        });
        addBarButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                addEmptyBarToSchema();
                return true;
            }
        });

        // Notation style and size menu
        Button mTrackSheetViewButton = (Button) view.findViewById(R.id.drawnotes_detail_nextstyle);

        mTrackSheetViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                PopupMenu popupMenu = new PopupMenu(getView().getContext(), mTrackSheetViewButton);
                popupMenu.getMenuInflater().inflate(R.menu.sheet_view_menu, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The style item toggles between Text and Sheet. The size item opens a
                        // slider whose every change is stored in Settings and applied to the
                        // overview at once, so its OK handler does nothing.
                        if (item.getItemId() == R.id.application_settings_sheet_view_style) {
                            if (mNoteTrackStyle==ChordViewStyle.Text){
                                mNoteTrackStyle=ChordViewStyle.Sheet;
                            }
                            else {
                                mNoteTrackStyle=ChordViewStyle.Text;
                            }
                            mNoteTrackView.setStyle(mNoteTrackStyle);
                        }
                        if (item.getItemId() == R.id.application_settings_sheet_view_size) {
                            SliderValue sliderValue=new SliderValue(1, Settings.getSheetMusicScale(), 8, 1);
                            sliderValue.Listener=new SliderValue.OnValueChangedListener() {
                                @Override
                                public void OnValueChanged(int newValue) {
                                    Settings.setSheetMusicScale(newValue);
                                    mNoteTrackView.setElementScale(newValue);
                                }
                            };
                            SliderPopup slider=new SliderPopup(getView().getContext(), getView().getContext().getString(R.string.sheet_view_size),
                                    getView().getContext().getString(R.string.sheet_view_size_message), sliderValue);

                            slider.setOnOkListener(new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                            });

                            slider.show(Gravity.BOTTOM);

                        }
                        return true;
                    }
                });
                PopupMenuUtil.showWithIcons(popupMenu);
            }
        });

        // Delete all bars
        Button discardTrackButton = (Button) view.findViewById(R.id.drawnotes_detail_discard);
        discardTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // After confirmation the whole active track is cleared and the selected bar
                // reloaded. That leaves an empty bar, so the sheet switches to painting.
                YesNoPopup popup = new YesNoPopup(v.getContext(), R.string.confirmation, R.string.are_you_sure);
                popup.setOnCancelListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                popup.setOnOkListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        NoteTrack noteTrack=getNoteTrack();
                        noteTrack.clear();
                        UpdateSelectedBar();
                    }
                });
                popup.show();
            }
        });

        mNoteTrackView = (NoteSectionView) view.findViewById(R.id.drawnotes_detail_notesection);
        mNoteTrackView.setAddOneBarEvenIfCurrentBarIsEmpty(true);
        mNoteTrackView.setStyle(mNoteTrackStyle);
        mNoteTrackView.setElementScale(Settings.getSheetMusicScale());

        mNoteTrackView.setOnElementClickListener(new ChordSchemaView.SchemaElementClickListener() {
            @Override
            public void onElementLongClicked(View view, Button button) {
                OnTrackViewElementLongClicked((SchemaElementView) button);
            }

            @Override
            public void onElementClicked(View view, Button button) {
                // Clicking an element selects its track and then its bar, clearing the undo stack
                // on each change because the snapshots belong to the previous context. It then
                // plays that bar across all tracks.
                int trackIdx=((SchemaElementView)button).getTrackIdx();
                if (trackIdx!=mActiveNoteTrack){
                    mUndoStack.clear();
                    setActiveNoteTrack(trackIdx);
                    UpdateSelectedBar();
                }
                int bar=((SchemaElementView)button).getIndex();
                if (bar!=mBarIndex) {
                    mBarIndex=bar;
                    mUndoStack.clear();
                    UpdateSelectedBar();
                }
                PlayBar(mBarIndex);

                // The track's play position moves to the bar start only if it lies outside the
                // bar. With 4 beats per bar, bar 2 covers beats 8 up to 12, so a position of 9.5
                // is kept and 13 is reset to 8.
                NoteTrack noteTrack = getNoteTrack();
                double barBeatPosition = mBarIndex * noteTrack.getBeatsPerBar();
                double nextBeatPosition = (mBarIndex + 1) * noteTrack.getBeatsPerBar();
                if (noteTrack.getPosition()<barBeatPosition || noteTrack.getPosition()>=nextBeatPosition) {
                    noteTrack.setPosition(barBeatPosition);
                }
            }
        });

        mNoteTrackView.setTracks(mAllTracks, mActiveNoteTrack);
        UpdateSelectedBar();
    }

    /**
     * Long-press menu for one overview element. It first switches to the element's track, then
     * offers cut, clear, copy, paste and transpose on the element's beat range Start up to
     * Start+Duration. Every edit except copy changes the track directly rather than through
     * DoAction, so each one clears the undo stack and reloads the bar.
     */
    protected void OnTrackViewElementLongClicked(SchemaElementView sev) {
        if (sev.getTrackIdx()!=mActiveNoteTrack){
            mUndoStack.clear();
            setActiveNoteTrack(sev.getTrackIdx());
            UpdateSelectedBar();
        }
        final ChordSchemaElement elem=(ChordSchemaElement)sev.getTag();

        PopupMenu popupMenu = new PopupMenu(getView().getContext(), sev);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result=true;
                if (item.getItemId() == R.id.notetrackview_cut) {
                    NoteTrack noteTrack=getNoteTrack();
                    // The range is copied to the clipboard first and then removed by
                    // NoteTrack.cut.
                    mClipboard.setNoteBar((NoteTrack)noteTrack.subset(elem.Start, elem.Start+elem.Duration, false));

                    noteTrack.cut(elem.Start, elem.Start+elem.Duration, true);
                    mUndoStack.clear();
                    UpdateSelectedBar();
                }
                else
                if (item.getItemId() == R.id.notetrackview_clearbar) {
                    NoteTrack noteTrack=getNoteTrack();
                    noteTrack.remove(elem.Start, elem.Start+elem.Duration, true);
                    mUndoStack.clear();
                    UpdateSelectedBar();
                }
                else
                if (item.getItemId() == R.id.notetrackview_copy_to_clipboard) {
                    NoteTrack noteTrack=getNoteTrack();
                    mClipboard.setNoteBar((NoteTrack)noteTrack.subset(elem.Start, elem.Start+elem.Duration, false));
                }
                else
                if (item.getItemId() == R.id.notetrackview_paste_from_clipboard) {
                    NoteTrack sectionTrack=getNoteTrack();
                    // A copy of the clipboard track is pasted, so fixing its note origins for this
                    // instrument leaves the clipboard itself unchanged.
                    NoteTrack clipboardTrack=new NoteTrack(mClipboard.getNoteBar());

                    // The instrument of the clipboard may be different, so work with a copy of the clipboard and fix this.
                    if (sectionTrack.getInstrument().getType()!=mClipboard.getNoteBar().getInstrument().getType()){
                        double start=0.0;
                        double end=Double.MAX_VALUE;
                        clipboardTrack.fixOrigins(start, end, getInstrument(), true);
                    }
                    // The clipboard notes are placed starting at the element's start beat.
                    sectionTrack.copyFrom(clipboardTrack, elem.Start);
                    mUndoStack.clear();
                    UpdateSelectedBar();
                }
                else
                if (item.getItemId()==R.id.notetrackview_transpose){
                    // Offers a shift from -12 to 12. The cancel button, labelled for the bar,
                    // transposes only the element range; the OK button, labelled for the section,
                    // transposes the whole track. A value of 0 changes nothing and keeps the undo
                    // stack.
                    int min=-12, max=12;
                    final NumberPickerPopup popup=new NumberPickerPopup(getView().getContext(), getView().getResources().getString(R.string.chordschemaview_transpose), null, 0, min, max);
                    popup.setOnCancelListener(getView().getResources().getString(R.string.chordschemaview_transpose_bar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NoteTrack track=getNoteTrack();
                            int transpose = popup.getValue();

                            if (transpose!=0) {
                                track.transpose(elem.Start, elem.Start + elem.Duration, getInstrument(), transpose);
                                track.fixOrigins(elem.Start, elem.Start + elem.Duration, getInstrument(), true);
                                mUndoStack.clear();
                                UpdateSelectedBar();
                            }
                        }
                    });

                    popup.setOnOkListener(getView().getResources().getString(R.string.chordschemaview_transpose_section), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NoteTrack track=getNoteTrack();
                            int transpose = popup.getValue();

                            if (transpose!=0) {
                                track.transpose(0.0, Double.MAX_VALUE, getInstrument(), transpose);
                                track.fixOrigins(0.0, Double.MAX_VALUE, getInstrument(), true);
                                mUndoStack.clear();
                                UpdateSelectedBar();
                            }
                        }
                    });

                    popup.show();
                    result=false;
                }
                else{
                    result=false;
                }
                return result;
            }
        });

        NoteTrack noteTrack=getNoteTrack();
        // Items are shown only when they can apply. Cut appears when the track extends past the
        // element start; copy, clear and transpose appear when the range holds notes, with
        // transpose never shown for drums; paste appears when the clipboard accepts this
        // instrument type.
        boolean noteTrackEmpty= noteTrack.subset(elem.Start, elem.Start+elem.Duration, false).isEmpty();
        boolean canPaste = mClipboard.canPasteTo(noteTrack.getInstrument().getType());
        boolean canTranspose=noteTrack.getInstrument().getType()!=Settings.Instrument.Drums;
        popupMenu.getMenuInflater().inflate(R.menu.notetrackview_element_menu, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.notetrackview_cut).setVisible(noteTrack.getEndPosition()>elem.Start);
        popupMenu.getMenu().findItem(R.id.notetrackview_copy_to_clipboard).setVisible(!noteTrackEmpty);
        popupMenu.getMenu().findItem(R.id.notetrackview_paste_from_clipboard).setVisible(canPaste);
        popupMenu.getMenu().findItem(R.id.notetrackview_transpose).setVisible(canTranspose && !noteTrackEmpty);
        popupMenu.getMenu().findItem(R.id.notetrackview_sheet_editor).setVisible(false);
        popupMenu.getMenu().findItem(R.id.notetrackview_clearbar).setVisible(!noteTrackEmpty);

        // An element may add its own menu resource after the standard items.
        if (sev.getMenuResource()!=0) {
            popupMenu.getMenuInflater().inflate(sev.getMenuResource(), popupMenu.getMenu());
        }

        PopupMenuUtil.showWithIcons(popupMenu);
    }

    /**
     * Reads mAllTracks directly, so setView must have run and mActiveNoteTrack must be in range.
     */
    protected NoteTrack getNoteTrack(){
        return mAllTracks.get(mActiveNoteTrack);
    }

    protected void setPainting(boolean active){
        mBarSheet.setPainting(active);
        updatePaintToolbar();
    }

    /**
     * Shows the editing buttons only outside painting mode and the duration spinner only in
     * painting mode. Previous and next also stay hidden for drum tracks, and the edit buttons are
     * disabled on an empty bar. Nothing happens until setView has created the toggle.
     */
    protected void updatePaintToolbar() {
        if (mPaintOnOffButton!=null) {
            NoteTrack noteTrack=getNoteTrack();

            mPaintOnOffButton.setChecked(!mBarSheet.isPainting());
            mPrevNoteButton.setVisibility(mBarSheet.isPainting() || noteTrack.getInstrument().getType().equals(Settings.Instrument.Drums)?View.GONE: View.VISIBLE);
            mPrevNoteButton.setEnabled(!mBarNotes.isEmpty());
            mNextNoteButton.setVisibility(mBarSheet.isPainting() || noteTrack.getInstrument().getType().equals(Settings.Instrument.Drums)?View.GONE: View.VISIBLE);
            mNextNoteButton.setEnabled(!mBarNotes.isEmpty());
            mAnnotateButton.setVisibility(mBarSheet.isPainting()?View.GONE: View.VISIBLE);
            mAnnotateButton.setEnabled(!mBarNotes.isEmpty());
            mRemoveNoteButton.setVisibility(mBarSheet.isPainting()?View.GONE: View.VISIBLE);
            mRemoveNoteButton.setEnabled(!mBarNotes.isEmpty());
            if (mDurationSpinner!=null) {
                if (!mBarSheet.isPainting()) {
                    mDurationSpinner.setVisibility(View.GONE);
                }
                else {
                    // Showing the spinner re-selects the ordinal for mDuration, so it matches the
                    // length the next drawn notes will get.
                    final int position = NoteDurationSpinner.DurationToOrdinal(mDuration);
                    mDurationSpinner.setVisibility(View.VISIBLE);
                    mDurationSpinner.setSelection(position);
                }
            }
        }
    }

    /**
     * Reloads the bar at mBarIndex from the active track. It resets the selection, highlights the
     * bar in the overview, moves the track position to the bar start and copies beats
     * mBarIndex*beatsPerBar up to (mBarIndex+1)*beatsPerBar into mBarNotes. An empty bar puts the
     * sheet into painting mode.
     */
    protected void UpdateSelectedBar(){
        NoteTrack track=getNoteTrack();
        if (track!=null && mBarNotes!=null){
            setNoteIndex(0);
            if (mNoteTrackView!=null) {
                mNoteTrackView.setHighlightBar(mBarIndex);
            }
            track.setPosition(track.getBeatsPerBar()*mBarIndex);

            mBarNotes.copyFrom(track.subset(track.getBeatsPerBar()*mBarIndex, track.getBeatsPerBar()*(mBarIndex+1), false).toNoteTrack());
            mBarSheet.setNotes(mBarNotes);
            mBarSheet.setSelectedNoteIdx(mNoteIndex);
            if (mBarNotes.isEmpty()) {
                setPainting(true);
            }
            updatePaintToolbar();
        }
    }

    /**
     * Clamps to the current bar: with 5 notes, 7 becomes 4 and -1 becomes 0. On an empty bar
     * size-1 is -1, so the result is 0. The sheet and toolbar are updated only when the index
     * actually changes.
     */
    public void setNoteIndex(int newIdx){
        if (mBarNotes!=null){
            newIdx=Math.max(0, Math.min(newIdx, mBarNotes.size()-1));

            if (mNoteIndex!=newIdx) {
                mNoteIndex = newIdx;
                mBarSheet.setSelectedNoteIdx(mNoteIndex);
                updatePaintToolbar();
            }
        }
    }

    /**
     * Number of snap columns the sheet offers for a bar: beats per bar divided by the positioning
     * step of the duration, rounded. With 4 beats and a step of 0.5 that is 8 columns, and
     * convertToNoteTrack multiplies a column back by the same step.
     */
    private int getTimeStepsFor(double duration) {
        NoteDuration noteDuration = NoteDurationSpinner.DurationToDurationStyle(duration);
        return (int)Math.round(mBarNotes.getBeatsPerBar() / noteDuration.DurationForPositioning);
    }

    /**
     * Applies one edit to the bar in this order: push the track index and a full copy of the
     * active track, run the action on mBarNotes, re-clamp the selection in case notes were
     * removed, redraw, and write the bar back. The snapshot is taken before the action so that
     * onUndo restores the state from before it.
     */
    protected void DoAction(NoteTrackAction action){
        mUndoStack.add(new Pair<Integer, NoteTrack>(mActiveNoteTrack, new NoteTrack(getNoteTrack())));
        action.Do(mBarNotes);
        setNoteIndex(mNoteIndex);
        mBarSheet.setNotes(mBarNotes);
        updatePaintToolbar();

        NoteTrack noteTrack=getNoteTrack();
        // The old bar contents are removed before mBarNotes is copied in at the bar start, so
        // notes deleted from the working copy also disappear from the track.
        noteTrack.remove(mBarIndex*noteTrack.getBeatsPerBar(), (mBarIndex+1)*noteTrack.getBeatsPerBar(), false);
        noteTrack.copyFrom(mBarNotes, mBarIndex*noteTrack.getBeatsPerBar());

    }

    /**
     * Pops the newest snapshot, makes its track active again, overwrites that track with the copy
     * and reloads the bar at the current mBarIndex. The selection is kept if it is still inside
     * the bar, otherwise reset to 0.
     */
    protected void onUndo() {
        if (!mUndoStack.isEmpty()) {
            Pair<Integer,NoteTrack> item=mUndoStack.pop();
            setActiveNoteTrack(item.first);
            NoteTrack noteTrack=getNoteTrack();
            noteTrack.copyFrom(item.second);
            mBarNotes.copyFrom(noteTrack.subset(noteTrack.getBeatsPerBar()*mBarIndex, noteTrack.getBeatsPerBar()*(mBarIndex+1), false).toNoteTrack());
            mBarSheet.setNotes(mBarNotes);
            if (mNoteIndex>=mBarNotes.size()) {
                mNoteIndex = 0;
            }
            mBarSheet.setSelectedNoteIdx(mNoteIndex);
            if (mBarNotes.isEmpty()) {
                setPainting(true);
            }
            updatePaintToolbar();
        }
    }

    protected void onRemoveNote(TimedInstrumentKey tik) {
        NoteTrack noteTrack=getNoteTrack();
        // DeleteAction takes a track, so the single key is wrapped in a temporary track with the
        // same instrument, bar length and key signature.
        NoteTrack track=new NoteTrack("Delete", noteTrack.getInstrument(), noteTrack.getBeatsPerBar(), noteTrack.getKeySignature());
        track.add(tik);
        DoAction(new DeleteAction(track));
    }

    protected void onResize(int selectedPosition) {
        NoteTrack noteTrack=getNoteTrack();
        // Resizing and pitch changes are skipped for an empty bar and for drum tracks.
        if (mBarNotes.size()!=0 && !noteTrack.getInstrument().getType().equals(Settings.Instrument.Drums)) {
            double duration=NoteDurationSpinner.DurationFromOrdinal(selectedPosition);
            DoAction(new ResizeAction(mNoteIndex, duration));
        }
    }

    protected void onPitchDown() {
        NoteTrack noteTrack=getNoteTrack();
        if (mBarNotes.size()!=0 && !noteTrack.getInstrument().getType().equals(Settings.Instrument.Drums)) {
            // The shifted key is played before the change is applied, so the new pitch is heard.
            // The step is -1 here and +1 in onPitchUp.
            TimedInstrumentKey newKey=transposeInScale(mBarNotes.get(mNoteIndex), -1);
            ArrayList<TimedInstrumentKey> playNote=new ArrayList<TimedInstrumentKey>();
            playNote.add(newKey);
            mSound.PlayNotes(mBarNotes.getInstrument(), playNote, true, noteTrack.getBpm());
            DoAction(new ChangePitchAction(mNoteIndex, newKey.Note));
        }
    }

    private void onShowAnnotatePopup() {
        if (mBarNotes.size()!=0) {
            final TimedInstrumentKey tik=mBarNotes.get(mNoteIndex);
            // Edits the comment of the selected note, prefilled with its current text. The
            // AnnotateAction uses mNoteIndex as it stands when OK is pressed.
            final EditTextPopup popup=new EditTextPopup(getView().getContext(), getSectionTitle(), getView().getResources().getString(R.string.add_note_lyrics), tik.Comment, true, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            popup.setOnOkListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    DoAction(new AnnotateAction(mNoteIndex, popup.getValue()));
                }
            });
            popup.setOnCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            popup.show();
        }
    }

    protected void onMoveNoteLeft() {
        if (mBarNotes.size()!=0) {
            // Moves the selected note one positioning step of its own duration earlier and keeps
            // its length; a move that would start before beat 0 is ignored. Afterwards the
            // selection goes to wherever indexOf finds the key object in the bar, or to 0 through
            // setNoteIndex if indexOf returns -1.
            TimedInstrumentKey tik=mBarNotes.get(mNoteIndex);
            NoteDuration duration=NoteDurationSpinner.DurationToDurationStyle(tik.getDuration());

            double newStart=tik.start-duration.DurationForPositioning;
            double newStop=tik.stop-duration.DurationForPositioning;
            if (newStart>=0.0) {
                DoAction(new MoveNoteAction(mNoteIndex, newStart, newStop));
                setNoteIndex(mBarNotes.indexOf(tik));
            }
        }
    }

    protected void onMoveNoteRight() {
        if (mBarNotes.size()!=0) {
            TimedInstrumentKey tik=mBarNotes.get(mNoteIndex);
            NoteDuration duration=NoteDurationSpinner.DurationToDurationStyle(tik.getDuration());

            double newStart=tik.start+duration.DurationForPositioning;
            double newStop=tik.stop+duration.DurationForPositioning;
            // The move is allowed only while the new start leaves at least one step inside the
            // bar. With 4 beats and a step of 0.5, a note at 3.0 may move to 3.5, but a note at
            // 3.5 would start at 4.0 and stays where it is.
            if (newStart<=mBarNotes.getBeatsPerBar()-duration.DurationForPositioning) {
                DoAction(new MoveNoteAction(mNoteIndex, newStart, newStop));
                setNoteIndex(mBarNotes.indexOf(tik));
            }
        }
    }

    protected void onPitchUp() {
        NoteTrack noteTrack=getNoteTrack();
        if (mBarNotes.size()!=0 && !noteTrack.getInstrument().getType().equals(Settings.Instrument.Drums)) {
            TimedInstrumentKey newKey=transposeInScale(mBarNotes.get(mNoteIndex), 1);
            ArrayList<TimedInstrumentKey> playNote=new ArrayList<TimedInstrumentKey>();
            playNote.add(newKey);
            mSound.PlayNotes(mBarNotes.getInstrument(), playNote, true, noteTrack.getBpm());
            DoAction(new ChangePitchAction(mNoteIndex, newKey.Note));
        }
    }

    /**
     * Returns a copy of tik shifted by steps semitones. With the scale lock on, it keeps stepping
     * in the same direction until the pitch class (note % 12) is in the shifted scale. With
     * classes {0,2,4,5,7,9,11}, 65 plus 1 gives 66, which is not in the scale, so the result is
     * 67.
     */
    protected TimedInstrumentKey transposeInScale(TimedInstrumentKey tik, int steps){
        TimedInstrumentKey newKey=new TimedInstrumentKey(tik);
        if (mEnableScale) {
            SetOfKeys fullScale = mBaseScales.get(mSelectedScaleIdx).Transpose(mBaseNoteIdx);

            // Transpose the scale to single octave values.
            SetOfKeys scale = fullScale.Modulo();

            newKey.Note += steps;
            while (!scale.contains(newKey.Note % 12)) {
                newKey.Note += steps;
            }
        }
        else {
            newKey.Note += steps;
        }
        return newKey;
    }

    /**
     * Builds a temporary track from a drawn path. Each point's y is matched to a note within 2
     * pixels, and its x, a sheet column, gives the start x * step; every note lasts mDuration. For
     * example, x=3 with a step of 0.5 and mDuration 0.5 gives a note from 1.5 to 2.0. Points with
     * no match are skipped.
     */
    protected NoteTrack convertToNoteTrack(ArrayList<Point> path) {
        NoteTrack section=getNoteTrack();

        NoteTrack track=new NoteTrack("temp", section.getInstrument(), section.getBeatsPerBar(), section.getKeySignature());
        track.setBpm(section.getBpm());

        for (int i=0; i<path.size(); i++) {
            Point p=path.get(i);
            long note=getNearestNote(p.y, 2);
            // For example, with a first note of 38, a later match of 40 becomes 38 and a match of
            // 44 is dropped.
            if (track.getInstrument().getType()==Settings.Instrument.Drums && track.size()>0) {
                // Drum notes snap to the first note's row; anything 4 or more away is dropped.
                if (Math.abs(note-track.get(0).Note)<4) {
                    note = track.get(0).Note;
                }
                else {
                    note=-1;
                }
            }
            if (note!=-1) {
                NoteDuration duration = NoteDurationSpinner.DurationToDurationStyle(mDuration);
                double timedNotePosition=p.x*duration.DurationForPositioning;
                TimedInstrumentKey timedInstrumentKey=new TimedInstrumentKey((int)note, null, timedNotePosition, timedNotePosition+mDuration);
                track.add(timedInstrumentKey);
            }
        }
        return track;
    }

    /**
     * Adds one bar's worth of empty beats to the track and redraws the overview; the bar being
     * edited is not reloaded.
     */
    protected void addEmptyBarToSchema() {
        NoteTrack noteTrack=getNoteTrack();
        noteTrack.addEmptyBar(noteTrack.getBeatsPerBar());
        mUndoStack.clear();
        mNoteTrackView.setTracks(mAllTracks, mActiveNoteTrack);
    }

    protected void addBarToSchema() {
        NoteTrack noteTrack=getNoteTrack();
        noteTrack.append(mBarNotes, noteTrack.getEndPosition(), true, false);
        mUndoStack.clear();
    }

    /**
     * Returns the note whose staff row lies within dist pixels of y, the closest one when several
     * qualify, or -1 when none does. Drum tracks test only the fixed list below. Other tracks test
     * notes 0 to 126 whose pitch class is in the scale: the selected, shifted scale with the lock
     * on, otherwise entry 0 of mBaseScales.
     */
    protected int getNearestNote(int y, int dist) {
        ArrayList<Point> matches=new ArrayList<Point>();
        if (mBarNotes.getInstrument().getType()==Settings.Instrument.Drums) {
            final int DrumValues[]={44, 62, 51, 38, 37, 36, 50, 47, 43};
            for (int note : DrumValues) {
                int y2 = mBarSheet.getPosition(note);
                if (Math.abs(y2-y)<=dist) {
                    matches.add(new Point(note, Math.abs(y2-y)));
                }
            }
        }
        else {

            SetOfKeys fullScale;

            if (mEnableScale) {
                fullScale = mBaseScales.get(mSelectedScaleIdx);
            } else {
                fullScale = mBaseScales.get(0);
            }

            // Transpose the scale to required base.
            if (mEnableScale) {
                fullScale = fullScale.Transpose(mBaseNoteIdx);
            }

            // Transpose the scale to single octave values.
            SetOfKeys scale = fullScale.Modulo();


            for (int i=0; i<127; i++){
                if (scale.contains(i%12)) {
                    int y2 = mBarSheet.getPosition(i);
                    if (Math.abs(y2-y)<=dist) {
                        matches.add(new Point(i, Math.abs(y2-y)));
                    }
                }
            }
        }
        int returnValue;
        // Each match stores the note in x and its pixel distance in y. The strict < keeps the
        // first of equally close matches, so a tie goes to the lower note or, for drums, to the
        // earlier list entry.
        if (matches.size()>1) {
            int currentDist=Integer.MAX_VALUE;
            int curresultvalue=0;
            for (Point p : matches) {
                if (p.y<currentDist){
                    currentDist=p.y;
                    curresultvalue=p.x;
                }
            }
            returnValue=curresultvalue;
        }
        else if (matches.size()==1) {
            returnValue=matches.get(0).x;
        }
        else {
            returnValue=-1;
        }
        return returnValue;
    }

    /**
     * Plays the beats of the given bar on every track at once, with bar boundaries and tempo taken
     * from the first track; -1 means no bar and plays nothing.
     */
    private void PlayBar(int bar) {
        if (bar!=-1) {
            ArrayList<NoteTrack> playTracks = NoteTrack.sliceTracks(mAllTracks, bar * mAllTracks.get(0).getBeatsPerBar(), mAllTracks.get(0).getBeatsPerBar() * (bar + 1));
            ArrayList<VoicedTimedInstrumentKey> notes=SoundEngineAudioTrack.toVoicedNotes(playTracks);
            mSound.PlayNotes(notes, true, mAllTracks.get(0).getBpm());
        }
    }

    protected void SetSelectedScale(int scale) {
        if (mSelectedScaleIdx!=scale){
            mSelectedScaleIdx=scale;
        }
    }

    protected void SetBaseNote(int note) {
        if (mBaseNoteIdx != note){
            mBaseNoteIdx=note;
        }
    }

    @Override
    public boolean isEnabled() {
        boolean result=getLibrary().getActiveSong().isEditable();
        for (int channelIdx: getLibrary().getActiveSong().getActiveChannelIndices()) {
            SongChannel channel = getLibrary().getActiveSong().getChannels().get(channelIdx);
            Settings.Instrument instrument=channel.getInstrument().getType();
            result &= channel.getChannelType()== SongChannel.ChannelType.Lead;
            result &= instrument.equals(Settings.Instrument.Keyboard) || instrument.equals(Settings.Instrument.Drums) || instrument.equals(Settings.Instrument.Custom1);
        }
        return result;
    }

    @Override
    public HelperType getHelperType() {
        return HelperBase.HelperType.Lead;
    }

    @Override
    public boolean refreshNeeded(String changeType) {
        return true;
    }

    /**
     * Selects a bar from outside the overview and reloads it into the sheet.
     */
    public void setSelectedBar(int selectedBar) {
        mBarIndex=selectedBar;
        UpdateSelectedBar();
    }
}
