/*
 * Turns key presses into notes on the active note track, at a position that moves forward after
 * each chord. Notes come from on-screen instrument keys, from a MIDI input device, or from live
 * microphone analysis that runs on a background worker. All three paths gather keys, push an undo
 * snapshot, add the keys at the track position using the current duration pattern, advance the
 * position and refresh the position label. The helper also builds the section and advanced pages,
 * the undo and step buttons, the optional scale lock that greys out keys outside a chosen scale,
 * and the analysis graph.
 */
package com.jalnovio.musicpa.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.controls.LayoutPage;
import com.jalnovio.base.controls.NumberPickerPopup;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.base.controls.YesNoPopup;
import com.jalnovio.musicpa.analysis.Dsp;
import com.jalnovio.musicpa.analysis.LiveAnalysisWorker;
import com.jalnovio.musicpa.analysis.ResponsePackage;
import com.jalnovio.musicpa.controls.MultiDurationSpinner;
import com.jalnovio.musicpa.controls.NoteDurationSpinner;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentKeys;
import com.jalnovio.musicpa.data.NoteDurationPattern;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.instruments.IInstrument;
import com.jalnovio.musicpa.sheetview.SchemaElementView;
import com.jalnovio.musicpa.sound.MidiInputListener;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.util.ArrayList;

public class WriteNotesHelper extends NoteTrackHelperBase
{

    /**
     * Label showing the track position within its bar in the form built by positionAsFraction, for
     * example "2 1/4"; refreshed after every commit, step, undo and bar click.
     */
    private TextView mPositionText;

    /**
     * Toggle that starts and stops microphone dictation; OnStartRecord and OnStopRecord also set
     * its checked state.
     */
    private ToggleButton mRecordBtn;



    /**
     * Picks which ResponsePackage type the analysis worker reports and the graph draws.
     */
    SimpleSpinner mGraphTypeSpinner;


    GraphView mGraphView;
    TextView mPressedKeysView;   // Non-null when the graph is not.
    /**
     * Background microphone analysis; non-null only between OnStartRecord and OnStopRecord.
     */
    LiveAnalysisWorker mWaveAnalyzerWorker;
    // duration of next note to be added.
    NoteDurationPattern mDuration = MultiDurationSpinner.getEntry(MultiDurationSpinner.DefaultPattern);

    /**
     * Spinner that sets mDuration; the long-press popup and the step buttons also drive it.
     */
    private MultiDurationSpinner mDurationSpinner;
    /**
     * Keys gathered since the last commit, shared by the on-screen and MIDI paths and cleared
     * after each chord is written.
     */
    InstrumentKeys pendingKeys = new InstrumentKeys((String) null);


    /**
     * Guard flag for OnStartRecord and OnStopRecord, so a second start or stop does nothing and a
     * toggle change made by those methods does not re-enter them.
     */
    boolean mRecording = false;
    /**
     * Sample buffer handed to the analysis worker, sized in OnStartRecord and released in
     * OnStopRecord.
     */
    short[] mRecordedBuffer = null;

    /**
     * Selected graph type, kept in a field so it survives re-creation of the views; None hides the
     * graph.
     */
    ResponsePackage.Type mGraphType = ResponsePackage.Type.None;

    final int correction = 0;
    /**
     * Request code passed to ActivityCompat.requestPermissions for the microphone permission.
     */
    final int PERMISSION_AUDIO = 201;
    /**
     * Wall-clock start of the current recording, compared in commitRecordedNotes against the 60
     * second limit.
     */
    private long mStartRecordingTime = 0;
    /**
     * MIDI note numbers held down right now; a chord is committed only when this list becomes
     * empty.
     */
    private ArrayList<Integer> mPressedMidiKeys = new ArrayList<>();

    public WriteNotesHelper()
    {
        super();
        LayoutPage graphPage = new LayoutPage(R.string.advanced, R.layout.fragment_activity_dictate_fft, new LayoutPage.LayoutInstantiated() {
            @Override
            public void OnLayoutInstantiated(View v) {
                setGraphView(v);
            }
        });
        // Both pages go in at index 0, so the section page added below ends up first and the
        // advanced graph page second, ahead of any pages the base class added.
        mPages.add(0, graphPage);
        LayoutPage sectionPage = new LayoutPage(new LayoutPage.LayoutTitleCallback() {
            @Override
            public String getTitle() {
                return getSectionTitle();
            }
        }, R.layout.fragment_activity_writenotes_section, new LayoutPage.LayoutInstantiated() {
            @Override
            public void OnLayoutInstantiated(View v) {
                setSectionView(v);
            }
        });

        mPages.add(0, sectionPage);

    }

    @Override
    protected void addHelpItems(ArrayList<HelpInfo> helpInfo)
    {
        helpInfo.add(new HelpInfo(R.string.help_writenotes, new int[] { 0 } ));
        helpInfo.add(new HelpInfo(R.string.help_writenotes_dictate, new int[] { R.id.writenotes_detail_recordnotes } ));
        helpInfo.add(new HelpInfo(R.string.help_writenotes_lock, new int[] { R.id.noteeditor_button_enablescale } ));
        helpInfo.add(new HelpInfo(R.string.help_notetrack_duration, new int[] { R.id.writenotes_detail_duration } ));
        helpInfo.add(new HelpInfo(R.string.help_notetrack_step, new int[] { R.id.writenotes_detail_previous, R.id.writenotes_detail_next } ));
        helpInfo.add(new HelpInfo(R.string.help_notetrack_visualization, new int[] { R.id.writenotes_detail_sheetview } ));
        helpInfo.add(new HelpInfo(R.string.help_notetrack_undo, new int[] { R.id.writenotes_detail_undo } ));

        // These items are added before the base class's, so they come first in the list.
        super.addHelpItems(helpInfo);
    }

    @Override
    void lastChanceUpdatePages()
    {
        super.lastChanceUpdatePages();
        // Any orientation other than portrait, including undefined, counts as landscape.
        boolean isLandscape = getView().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;

        for(LayoutPage page : mPages) {
            if( page.Title == R.string.advanced ) {

                // The graph page is shown only in portrait, when channelsHaveOneInstrument holds
                // for the active song and the track's instrument is a keyboard, which is the same
                // test that shows the record button in setView.
                page.Gone = isLandscape || !channelsHaveOneInstrument(getLibrary().getActiveSong())
                        || !getNoteTrack().getInstrument().getType().equals(Settings.Instrument.Keyboard);
            }
        }
    }

    @Override
    protected void onActiveChanged(boolean active)
    {
        super.onActiveChanged(active);
        // A recording stops when this helper is left or paused.
        if( !active && mRecording ) {
            OnStopRecord(); // safety
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // OnStopRecord also checks mRecording itself, so this outer test only skips the call.
        if( mRecording ) {
            OnStopRecord(); // safety
        }
    }

    @Override
    public void setView(final View view)
    {
        super.setView(view);

        // The listener is stored in mMidiInputListener as well as registered with the MIDI engine,
        // and it acts only while this helper is active.
        mSound.getMidiEngine().setMidiInputListener(mMidiInputListener = new MidiInputListener()
        {
            @Override
            public void onKeyUp(int channel, int note, int velocity, long timestamp)
            {
                if( isActive() ) {
                    // The cast to Integer makes this remove the note by value, not the element at
                    // index note.
                    mPressedMidiKeys.remove((Integer) note);
                    if( mPressedMidiKeys.size() == 0 ) {
                        // The snapshot is taken before the track changes, so undo returns to the
                        // state before this chord.
                        addToUndoStack();

                        NoteTrack track = getNoteTrack();
                        // The duration comes from the pattern at the current position, so a
                        // multi-entry pattern can give different lengths at different positions.
                        track.addKeys(pendingKeys, mDuration.getDuration(track.getPosition()), true);

                        // Unlike commitRecordedNotes, this path moves the position only by the
                        // skip amount after addKeys and does not add the duration itself.
                        double offset = mDuration.getSkipDuration(track.getPosition());
                        track.movePosition(offset);

                        mPositionText.setText(positionAsFraction(track.getPosition()));

                        pendingKeys.clear();
                    }
                }
            }

            @Override
            public void onKeyDown(int channel, int note, int velocity, long timestamp)
            {
                if( isActive() ) {
                    mPressedMidiKeys.add((Integer) note);
                    pendingKeys.add(new InstrumentKey(note, null));
                    // For devices that send no note-off, clearing the held list makes the call
                    // below see zero held keys, so each note is committed on its own as a
                    // single-note chord.
                    if (Settings.MidiInputHasNoNoteoff()) {
                        // Keyup immediately.
                        mPressedMidiKeys.clear();
                        onKeyUp(channel, note, velocity, timestamp);
                    }

                }
            }
        });


        // If using keyboard: allow recording:
        mRecordBtn = (ToggleButton) view.findViewById(R.id.writenotes_detail_recordnotes);
        // Dictation is offered only when channelsHaveOneInstrument holds for the active song and
        // the track instrument is a keyboard.
        mRecordBtn.setVisibility(channelsHaveOneInstrument(getLibrary().getActiveSong())
                && getNoteTrack().getInstrument().getType().equals(Settings.Instrument.Keyboard) ? View.VISIBLE : View.GONE);
        mRecordBtn.setChecked(mRecording);
        mRecordBtn.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Without the microphone permission a toggle change only requests it, with code
                // PERMISSION_AUDIO, and recording does not start in this call.
                if (ContextCompat.checkSelfPermission(view.getContext(),
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) view.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_AUDIO);
                } else if (isChecked && !mRecording)
                    OnStartRecord();
                else if (!isChecked && mRecording)
                    OnStopRecord();
            }
        });
        // Spectra are loaded when the view is set up for XCorr, not only when XCorr is chosen in
        // the spinner.
        if( mGraphType.equals(ResponsePackage.Type.XCorr) ) {
            Dsp.LoadSpectra(getView().getContext(), 60);
        }
        ToggleButton lockScaleButton = (ToggleButton) view.findViewById(R.id.noteeditor_button_enablescale);
        if (lockScaleButton != null) {
            NoteTrack track = getNoteTrack();
            // In the free version or for drums the whole row holding the button is hidden, not
            // just the button.
            if ( Settings.isFreeVersion(view.getContext()) || track.getInstrument().getType().equals(Settings.Instrument.Drums))
                ((View) lockScaleButton.getParent()).setVisibility(View.GONE);

            lockScaleButton.setChecked(mEnableScale);
            updateKeyEnabledState();
            lockScaleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The flag follows the toggle at once, before the popup; turning it off skips
                    // the popup and goes straight to updateKeyEnabledState.
                    mEnableScale = ((ToggleButton) v).isChecked();

                    if( mEnableScale ) {
                        // pop up an alert dialog;
                        final YesNoPopup popup = new YesNoPopup(v.getContext(), R.string.scales_detail_scale, 0);

                        final View popupView = LayoutInflater.from(v.getContext()).inflate(R.layout.popup_scale_lock, (ViewGroup) view, false);
                        final SimpleSpinner baseNoteSpinner = (SimpleSpinner) popupView.findViewById(R.id.popup_scale_lock_basenote);
                        baseNoteSpinner.setSelection(mBaseNoteIdx);
                        baseNoteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                // Each spinner change is applied at once through SetBaseNote or
                                // SetSelectedScale, so the OK handler below has nothing left to
                                // do.
                                SetBaseNote(baseNoteSpinner.getSelectedItemPosition());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parentView) {
                            }

                        });
                        final SimpleSpinner scaleSpinner = (SimpleSpinner) popupView.findViewById(R.id.popup_scale_lock_scale);
                        scaleSpinner.setSelection(mSelectedScaleIdx);
                        scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                SetSelectedScale(scaleSpinner.getSelectedItemPosition());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parentView) {
                            }

                        });

                        popup.setView(popupView);

                        popup.setOnOkListener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {


                            }
                        });

                        popup.show();

                    }

                    // This runs as soon as the popup is shown, with the base note and scale held
                    // at that moment.
                    updateKeyEnabledState();
                }
            });
        }
    }


    @Override
    protected void handleInstrumentChange()
    {
        // On-screen keys play a sound while held and are collected; the chord is written when the
        // instrument reports no keys still pressed, so a chord of several fingers becomes one
        // entry.
        getInstrument().addOnKeyPressedListener(new KeyPressedCallback()
        {
            @Override
            public void OnPressed(View v, InstrumentKey key, boolean pressedState)
            {

                if( pressedState ) {
                    mSound.StartPlaySound(getNoteTrack().getInstrument(), key.Note, true);
                    pendingKeys.add(key);

                }
                else {
                    mSound.StopPlaySound(getNoteTrack().getInstrument(), key.Note);

                    // getInstrument is checked for null because the instrument can be missing by
                    // the time the key is released.
                    if( getInstrument() != null && getInstrument().getAllPressedKeys().size() == 0) {
                        // all are released. Commit the notes to the track, and move forward, and clear the pending buffer.
                        addToUndoStack();
                        NoteTrack track = getNoteTrack();
                        track.addKeys(pendingKeys, mDuration.getDuration(track.getPosition()), true);

                        double offset = mDuration.getSkipDuration(track.getPosition());
                        track.movePosition(offset);
                        if( mPositionText != null ) {
                            mPositionText.setText(positionAsFraction(track.getPosition()));
                        }
                        pendingKeys.clear();
                    }
                }
            }
        });
        // A long press stops the key's sound and opens the duration popup; the pending keys are
        // written when the popup reports a click, using the mDuration in effect at that point.
        getInstrument().addOnKeyLongPressedListener(new KeyPressedCallback()
        {
            @Override
            public void OnPressed(View v, InstrumentKey key, boolean pressedState)
            {
                mSound.StopPlaySound(getNoteTrack().getInstrument(), key.Note);
                mDurationSpinner.showPopup(new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (getInstrument() != null && getInstrument().getAllPressedKeys().size() == 0) {
                            // all are released. Commit the notes to the track, and move forward, and clear the pending buffer.
                            addToUndoStack();
                            NoteTrack track = getNoteTrack();
                            track.addKeys(pendingKeys, mDuration.getDuration(track.getPosition()), true);

                            double offset = mDuration.getSkipDuration(track.getPosition());
                            track.movePosition(offset);
                            mPositionText.setText(positionAsFraction(track.getPosition()));
                            pendingKeys.clear();
                        }
                    }
                });
            }
        });
        // Re-applies the scale lock grey-out to the instrument that handleInstrumentChange has
        // just hooked up.
        updateKeyEnabledState();
    }

    @Override
    protected void onNoteSectionBarClicked(SchemaElementView v)
    {
        super.onNoteSectionBarClicked(v);
        NoteTrack track = getNoteTrack();
        // The base class may move the track position on a bar click, so the label is refreshed
        // from the track afterwards.
        mPositionText.setText(positionAsFraction(track.getPosition()));

    }



    @Override
    protected void setSectionView(View view)
    {
        super.setSectionView(view);

        Button buttonUndo = (Button) view.findViewById(R.id.writenotes_detail_undo);

        buttonUndo.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (!mUndoStack.isEmpty()) {

                    // Each undo entry pairs a track index with a snapshot; the entry's track is
                    // made active first so the snapshot is copied into the track it was taken
                    // from.
                    Pair<Integer, NoteTrack> prev = mUndoStack.pop();
                    setActiveNoteTrack(prev.first);

                    NoteTrack track = getNoteTrack();
                    track.copyFrom(prev.second);
                    mPositionText.setText(positionAsFraction(track.getPosition()));

                }
            }
        });
        buttonUndo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NoteTrack tr = getNoteTrack();

                // Matching entries are gathered first and removed afterwards, because removing
                // from the stack while iterating over it would throw a
                // ConcurrentModificationException.
                ArrayList<Pair<Integer, NoteTrack>> toRemove = new ArrayList<>();
                for(Pair<Integer, NoteTrack> pair : mUndoStack) {
                    if( pair.first == mActiveNoteTrack ) {
                        toRemove.add(pair);
                    }
                }

                for(Pair<Integer, NoteTrack> pair: toRemove) {
                    mUndoStack.remove(pair);
                }

                // A long press drops every undo entry of the active track and then resets that
                // track, so the reset itself cannot be undone; entries of other tracks stay.
                tr.reset();
                mPositionText.setText(positionAsFraction(tr.getPosition()));
                return true;
            }
        });

        mDurationSpinner = (MultiDurationSpinner) view.findViewById(R.id.writenotes_detail_duration);
        // Starts the spinner on the entry matching the duration kept in mDuration, so the choice
        // survives re-creation of the view.
        int ordinal = MultiDurationSpinner.DurationToOrdinal(mDuration);
        mDurationSpinner.setSelection(ordinal);
        mDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3)
            {
                mDuration = MultiDurationSpinner.getEntry(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {

            }
        });


        Button buttonNext = (Button) view.findViewById(R.id.writenotes_detail_next);
        buttonNext.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                NoteTrack track = getNoteTrack();
                // For a multi-entry pattern the spinner is asked to switch to the single duration
                // of the pattern's first entry; its item listener is what replaces mDuration.
                if( mDuration.size() > 1 ) {
                    mDurationSpinner.setSelection(MultiDurationSpinner.DurationToOrdinal(mDuration.get(0).Duration));
                }
                double offset = mDuration.getDuration(track.getPosition());
                // Snapping to the grid for this duration first and then stepping by a whole
                // duration keeps the result on that grid.
                moveToNearestAllowedPosition(offset);
                track.movePosition(offset);

                mPositionText.setText(positionAsFraction(track.getPosition()));
            }
        });

        NoteTrack track = getNoteTrack();
        mPositionText = (TextView) view.findViewById(R.id.writenotes_detail_position);

        mPositionText.setText(positionAsFraction(track.getPosition()));

        Button buttonPrevious = (Button) view.findViewById(R.id.writenotes_detail_previous);
        buttonPrevious.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NoteTrack track = getNoteTrack();
                if( mDuration.size() > 1 ) {
                    mDurationSpinner.setSelection(MultiDurationSpinner.DurationToOrdinal(mDuration.get(0).Duration));
                }
                double offset = mDuration.getDuration(track.getPosition());
                moveToNearestAllowedPosition(offset);
                // Same snapping as Next, then the step is taken backwards.
                track.movePosition(-offset);
                mPositionText.setText(positionAsFraction(track.getPosition()));
            }
        });

    } // setSectionView()

    /**
     * Converts an absolute beat position into a one-based beat number within the bar plus the
     * nearest proper fraction from the spinner's denominators. For example, with 4 beats per bar,
     * denominators 2, 4 and 8 and a selected duration of 0.25, the position 5.5 gives the
     * remainder 1.5, the beat 1 and the fraction 0.5. Both 1/2 and 2/4 are exact, and the tie goes
     * to 2/4 because 4 is the selected denominator, so the result is "2 2/4".
     */
    private String positionAsFraction(double exactBeats)
    {
        NoteTrack track = getNoteTrack();
        // Reduces the position to its offset within the current bar, so the label ignores which
        // bar it is in.
        double tmp = exactBeats % track.getBeatsPerBar();

        String retval;
        // find fraction closest to denominator.
        int[] denominators = NoteDurationSpinner.getDenominators();
        double[] fractions = new double[denominators.length];
        for (int i = 0; i < fractions.length; i++) {
            fractions[i] = 1.0 / (double) denominators[i];
        }

        // Index of the denominator nearest to the currently selected note duration.
        int denominatorIdx = BaseUtils.indexOfNearest(mDuration.getDuration(track.getPosition()), fractions);

        int intpart = (int) tmp;// floor
        double frac = tmp - (double) intpart;
        int numerator = 1;
        int denominator = 1;
        double mindist = Double.MAX_VALUE;

        //Here the closest proper fraction is being calculated.
        for (int den : denominators) {
            for (int num = 1; num < den; num++) {
                double candidate = (double) num / (double) den;
                double dist = Math.abs(candidate - frac);
                // A strictly nearer candidate always wins; on an equal distance the earlier
                // candidate stays unless the new one uses the denominator picked above.
                if (dist < mindist) {
                    mindist = dist;
                    numerator = num;
                    denominator = den;
                } else if (dist == mindist) {       //Here the fraction from the denominator selection has priority.
                    if (denominators[denominatorIdx] == den) {
                        mindist = dist;
                        numerator = num;
                        denominator = den;
                    }
                }
            }
        }

        // The remainder is nearer to the next whole beat than to any candidate, so it rounds up.
        if( 1.0 - frac < mindist ) {
            mindist = 1.0 - frac;
            denominator = 1;
        }
        // Closer to the start of the beat than to any candidate means no fraction is shown; for
        // example a remainder of 0.02 with 1/8 as the nearest candidate shows only the beat
        // number.
        if( frac < mindist) {
            numerator = 0;
        }
        // The inner loop tries nothing for a denominator of 1, since num starts at 1. So the
        // denominator is 1 when the next whole beat is nearest, or when no larger denominator exists.
        if( denominator == 1 ) { // Denominator of 1 is really integer, so numerator is always 0
            intpart++;
            numerator = 0;
        }
        // Rounding up from the bar's last beat gives the first beat of the next bar.
        if( intpart >= track.getBeatsPerBar() ) {
            intpart = 0;
        }
        // Beats are shown counting from 1, not 0.
        intpart++;

        retval = Integer.valueOf(intpart).toString();
        if( numerator > 0) {
            retval += " " + numerator + "/" + denominator;
        }

        return retval;
    }

    /*
        Snap the track position to the nearest allowed position within its bar.
     */
    protected void moveToNearestAllowedPosition(double noteDuration)
    {
        NoteTrack track = getNoteTrack();
        double beatsPerBar = track.getBeatsPerBar();
        double[] positions = Utils.generatePositions(noteDuration, beatsPerBar, false);

        // The cast truncates the bar count, for example 9.3 / 4 = 2.325 becomes 2, so this is the
        // start of the current bar.
        double barOffset = (int) (track.getPosition() / beatsPerBar) * beatsPerBar;
        double offset = track.getPosition() % beatsPerBar;
        track.setPosition(barOffset + BaseUtils.nearest(offset, positions));
    }




    @Override
    protected void updateKeyEnabledState()
    {


        if( getInstrument() != null ) {
            // A base note index of -1 means no base note is chosen, so the lock has no effect
            // until one is.
            if( mEnableScale && mBaseNoteIdx != -1 ) {

                SetOfKeys fullScale = mBaseScales.get(mSelectedScaleIdx);
                // The selected scale is shifted by the base note and reduced with Modulo before
                // the instrument greys out every key outside it.
                SetOfKeys fullScaleTransposed = fullScale.Transpose(mBaseNoteIdx);
                SetOfKeys fullScaleModuloAt2Oct = fullScaleTransposed.Modulo();
                getInstrument().greyOutNonScale(fullScaleModuloAt2Oct);
            } else {
                getInstrument().greyOutNonScale(null);  // reset.
            }

        }
    }


    @Override
    public boolean isEnabled()
    {
        boolean canEdit = getLibrary().getActiveSong().isEditable();
        // With no active channels the loop does not run, so the result is just whether the song is
        // editable.
        for (int channelIdx : getLibrary().getActiveSong().getActiveChannelIndices()) {
            SongChannel channel = getLibrary().getActiveSong().getChannels().get(channelIdx);
            canEdit &= (channel.getChannelType() == SongChannel.ChannelType.Lead); // only editable if all active channels are lead channels.
        }
        return canEdit;
    }

    @Override
    public boolean refreshNeeded(String propertyName) {
        // Every property change asks for a refresh, whatever its name.
        return true;
    }


    void OnStartRecord()
    {
        if (!mRecording)
        {
            OnStopRecord(); // stop previous recording, if any.
            NoteTrack track = getNoteTrack();
            // Beats per second from the song tempo, used to size the buffer in seconds.
            float bps = getLibrary().getActiveSong().getBpm() / 60.0f;

            AudioRecord audioRecord = mSound.getAudioRecord();

            // Holds four bars of samples: bar length in seconds is beatsPerBar / bps, times the
            // sample rate, times 4. For example 44100 Hz at 120 bpm in a 4-beat bar gives 2
            // seconds per bar and 352800 samples.
            mRecordedBuffer = new short[(int) ((float) audioRecord.getSampleRate() * (track.getBeatsPerBar() / bps) * 4)];

            mWaveAnalyzerWorker = new LiveAnalysisWorker(audioRecord, 2048, mRecordedBuffer, false);
            // The worker reports the graph type selected now; the graph spinner updates this while
            // recording.
            mWaveAnalyzerWorker.ResponsePackageType = mGraphType;

            mWaveAnalyzerWorker.setProgressListener(new LiveAnalysisWorker.WaveAnalysisListener()
            {
                @Override
                public void OnWorkerProgress(ResponsePackage pckg)
                {
                    if (pckg != null) {
                        if (pckg.Data != null &&  pckg.Data.length > 0)
                        {
                            // Each report replaces the whole graph with a single new series rather
                            // than appending to it.
                            mGraphView.removeAllSeries();

                            GraphView.GraphViewData[] data = new GraphView.GraphViewData[pckg.Data.length];
                            for (int i = 0; i < data.length; i++)
                                data[i] = new GraphView.GraphViewData(pckg.Data[i]);

                            GraphViewSeries series = new GraphViewSeries(data);
                            // Fixed Y bounds are used only when the package gives both a min and a
                            // max; otherwise the graph scales itself.
                            if( !Double.isNaN(pckg.ForcedMax) && !Double.isNaN(pckg.ForcedMin) ) {
                                mGraphView.setManualYAxisBounds(pckg.ForcedMax, pckg.ForcedMin);
                            } else {
                                mGraphView.setManualYAxis(false);
                            }
                            series.getStyle().color = pckg.IsNote ? getView().getResources().getColor(R.color.green1) : getView().getResources().getColor(R.color.grey1);
                            mGraphView.addSeries(series);
                        }
                        if (pckg.IsNote) {
                            // collect the detected keys, skipping notes outside the locked scale.
                            InstrumentKeys pressed = new InstrumentKeys("Detected");
                            ArrayList<Integer> excluded = getExcludedNotes(mBaseNoteIdx, mSelectedScaleIdx);

                            for (Dsp.DspNote detectedNote : pckg.DetectedNotes) {

                                // Note % 12 reduces the MIDI note to a pitch class, matching the 0
                                // to 11 values from getExcludedNotes; filtering applies only while
                                // the scale lock is on.
                                if (mEnableScale && excluded.contains(detectedNote.Note % 12)) {
                                    continue;
                                }

                                pressed.add(detectedNote.Note, (String) null);
                            }
                            // Called on every note report, even when each detected note was
                            // filtered out, so the highlight and text are still refreshed.
                            commitRecordedNotes(pressed);
                        }
                    }
                }
            });
            mStartRecordingTime = System.currentTimeMillis();
            // When the worker finishes on its own, OnStopRecord releases it and resets the toggle.
            mWaveAnalyzerWorker.setFinishedListener(new LiveAnalysisWorker.FinishedListener()
            {
                @Override
                public void onFinished(boolean status)
                {
                    OnStopRecord();
                }
            });
            // The threshold is read only here, so a change made in the settings popup applies from
            // the next recording.
            mWaveAnalyzerWorker.setThreshold(Settings.getMicrophoneThreshold());

            // The thread pool executor lets this worker run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            mWaveAnalyzerWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);

            // mRecording is set before setChecked, so the toggle listener fired by setChecked sees
            // it already true and does not start a second recording.
            mRecording = true;
            mRecordBtn.setChecked(true);
        }
    }

    void OnStopRecord()
    {
        if (mRecording)
        {
            // Cleared before setChecked for the same reason as in OnStartRecord, so the toggle
            // listener does not call back in here.
            mRecording = false;
            mRecordBtn.setChecked(false);
            // stop relevant workers.

            if (mWaveAnalyzerWorker != null)
            {
                // Listeners are detached before stopping, so no late progress or finish callback
                // reaches the UI or calls back into this method.
                mWaveAnalyzerWorker.setProgressListener(null);
                mWaveAnalyzerWorker.setFinishedListener(null);
                mWaveAnalyzerWorker.stop();
                mWaveAnalyzerWorker = null;

                Analyze(mRecordedBuffer);
                mRecordedBuffer = null;
            }
            // Removes highlights left on the instrument by detected notes.
            getInstrument().clearHighlightedKeys();
        }

    }

    private void Analyze(short[] buffer)
    {
    }




    /**
     * The parameter shadows the field of the same name and holds detected keys, not the on-screen
     * keys. Every key gets the same start and end, so the keys form one chord; the position then
     * moves by the duration and then by the pattern's skip amount. An empty set writes nothing and
     * takes no undo snapshot, but it still clears the highlights, the text and the time limit
     * check below.
     */
    protected void commitRecordedNotes(InstrumentKeys pendingKeys)
    {
        if( pendingKeys.size()  > 0 ) {
            NoteTrack track = getNoteTrack();

            // Snapshot before any key is added, so a single undo removes the whole chord.
            addToUndoStack();

            double duration = mDuration.getDuration(track.getPosition());
            for(InstrumentKey OneKey : pendingKeys) {
                track.add(new TimedInstrumentKey(OneKey, track.getPosition(), track.getPosition() + duration));
            }

            track.movePosition(duration);
            double offset = mDuration.getSkipDuration(track.getPosition());
            track.movePosition(offset);
            mPositionText.setText(positionAsFraction(track.getPosition()));
        }
        IInstrument instr = getInstrument();
        if (instr != null) {
            instr.clearHighlightedKeys();
            // Highlights only the keys from this report, after clearing the previous ones.
            instr.HighlightKeys(pendingKeys);
        }

        String text = pendingKeys.toReadableString(Settings.UseFlats(), true, false);

        if( mPressedKeysView != null )
            mPressedKeysView.setText(text);

        // Redraws all tracks, since the active track has just changed.
        if( mNoteTrackView != null )
            mNoteTrackView.setTracks(mAllTracks, mActiveNoteTrack);

        // The limit is checked only here, so it is enforced when a report reaches this method, not
        // by a timer.
        if( System.currentTimeMillis() - mStartRecordingTime > 60000 ) { // 60 sec limit on analysis
            OnStopRecord();
        }

    }

    /**
     * Returns the pitch classes 0 to 11 that are not in the selected scale after shifting it by
     * the base note. For example, a shifted scale of 0, 2, 4, 5, 7, 9 and 11 leaves 1, 3, 6, 8 and
     * 10. The parameters shadow the fields of the same names.
     */
    private ArrayList<Integer> getExcludedNotes(int mBaseNoteIdx, int mSelectedScaleIdx)
    {
        ArrayList<Integer> excludedNotes = new ArrayList<>();
        for(int i = 0; i < 12; i++)
            excludedNotes.add(i);

        SetOfKeys fullScale = mBaseScales.get(mSelectedScaleIdx);
        SetOfKeys fullScaleTransposed = fullScale.Transpose(mBaseNoteIdx).Modulo();
        // take the complement.
        for(int i = 0; i < fullScaleTransposed.size(); i++) {
            // The cast to Integer removes the value, not the element at that index.
            excludedNotes.remove((Integer) fullScaleTransposed.get(i));
        }
        return excludedNotes;
    }

    protected void setGraphView(View view)
    {
        mPressedKeysView = (TextView) view.findViewById(R.id.dictate_detail_pressedkeys);

        mGraphView = (GraphView) view.findViewById(R.id.dictate_detail_fftgraph);
        // INVISIBLE rather than GONE keeps the graph's space in the layout while no type is
        // selected.
        mGraphView.setVisibility(mGraphType == ResponsePackage.Type.None ? View.INVISIBLE : View.VISIBLE);
        mGraphView.setCustomLabelFormatter(new CustomLabelFormatter()
        {
            @Override
            public String formatLabel(double value, boolean isValueX)
            {
                // only show number if it is not X.
                String result;
                if (isValueX)
                {
                    result  = null;
                }
                else
                {
                    // Y labels are rounded to whole numbers, for example 12.6 shows as "13".
                    Integer n = (int) Math.round(value);
                    result = n.toString();
                }
                return result;
            }
        });

        mGraphTypeSpinner = (SimpleSpinner) view.findViewById(R.id.dictate_detail_graph_type);
        // Entries follow the enum's declaration order, so a spinner position equals the type's
        // ordinal, which both setSelection below and the listener rely on.
        String entries[] = new String[ResponsePackage.Type.values().length];
        for (int i = 0; i < entries.length; i++)
        {
            entries[i] = ResponsePackage.Type.values()[i].toString();
        }
        mGraphTypeSpinner.setEntries(entries);
        mGraphTypeSpinner.setSelection(mGraphType.ordinal());
        mGraphTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                mGraphType = ResponsePackage.Type.values()[position];
                if( mGraphType.equals(ResponsePackage.Type.XCorr) ) {
                    Dsp.LoadSpectra(view.getContext(), 60);
                }
                if( mGraphView != null ) {
                    mGraphView.removeAllSeries();
                    mGraphView.setVisibility(mGraphType == ResponsePackage.Type.None ? View.INVISIBLE : View.VISIBLE);
                }
                // A running worker switches to the new type right away, without a restart.
                if (mWaveAnalyzerWorker != null) {
                    mWaveAnalyzerWorker.ResponsePackageType = mGraphType;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }

        });

        Button settings = (Button) view.findViewById(R.id.dictate_detail_settings);
        settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final NumberPickerPopup popup = new NumberPickerPopup(v.getContext(),
                        v.getResources().getString(R.string.microphone_threshold),
                        v.getResources().getString(R.string.microphone_threshold_explanation),
                        Settings.getMicrophoneThreshold(), 20, 50);
                popup.setOnOkListener("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Saved to Settings only; a recording already running keeps the threshold
                        // it was started with.
                        Settings.setMicrophoneThreshold(popup.getValue());
                    }
                });
                popup.show();

            }
        });
    }



}
