/*
 * Turns live microphone input into notes on the active note track. A LiveAnalysisWorker analyzes
 * audio in the background, and each response that reports a note is filtered by the optional scale
 * lock and written at the current position with the selected duration pattern. The helper builds
 * two pages: a section page for stepping the position, choosing durations, undoing and switching
 * the track view, and an advanced page with the analysis graph, graph type and microphone
 * threshold. Recording stops through the record toggle, the worker's finished callback, pausing,
 * deactivation or the track passing four bars, and mRecording keeps start and stop from running
 * twice.
 */
package com.jalnovio.musicpa.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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
import com.jalnovio.base.PointD;
import com.jalnovio.base.controls.LayoutPage;
import com.jalnovio.base.controls.MultiViewPager;
import com.jalnovio.base.controls.NumberPickerPopup;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.base.controls.SliderPopup;
import com.jalnovio.base.controls.SliderValue;
import com.jalnovio.base.controls.YesNoPopup;
import com.jalnovio.musicpa.analysis.Dsp;
import com.jalnovio.musicpa.analysis.LiveAnalysisWorker;
import com.jalnovio.musicpa.analysis.ResponsePackage;
import com.jalnovio.musicpa.controls.ChordViewStyle;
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
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.util.ArrayList;

/**
 * Dictate notes using amplitude of frequencies in FFT
 */

public class DictateHelper extends NoteTrackHelperBase {
    /**
     * Spinner of duration patterns; each selection replaces mDuration, which sets the step size
     * and the length of written notes.
     */
    private MultiDurationSpinner mDurationSpinner;
    private TextView mPositionText;
    /**
     * Offset added to every key number in GetPressedKeys; at 0 the keys pass through unchanged.
     */
    final int correction = 0;
    SimpleSpinner mGraphTypeSpinner;
    /**
     * Analysis shown on the graph and handed to the worker when recording starts; None hides the
     * graph.
     */
    ResponsePackage.Type mGraphType = ResponsePackage.Type.None;
    TextView mPressedKeysView;
    GraphView mGraphView;
    /**
     * True from a successful OnStartRecord until the next OnStopRecord; the toggle listener and
     * both methods check it so each start or stop acts once.
     */
    boolean mRecording = false;
    LiveAnalysisWorker mWaveAnalyzerWorker;
    ToggleButton mRecordBtnSection;
    /**
     * Sized in OnStartRecord to hold four bars of samples, filled by the worker and released in
     * OnStopRecord.
     */
    short[] mRecordedBuffer = null;
    Button mTrackSheetViewButton;


    /**
     * Request code sent with the RECORD_AUDIO permission request in setView.
     */
    final int PERMISSION_AUDIO = 201;
    /**
     * Starts as the spinner's default pattern; a pattern may hold several durations, so the
     * duration in use depends on the track position.
     */
    NoteDurationPattern mDuration = MultiDurationSpinner.getEntry(MultiDurationSpinner.DefaultPattern);

    /**
     * Both pages are inserted at index 0, so the section page, added second, ends up before the
     * advanced page; each page wires its controls only when its layout is inflated.
     */
    public DictateHelper() {
        LayoutPage lp;
        lp = new LayoutPage(
                R.string.advanced,
                R.layout.fragment_activity_dictate_fft,
                new LayoutPage.LayoutInstantiated() {
                    @Override
                    public void OnLayoutInstantiated(View view) {
                        setGraphView(view);
                    }
                });
        mPages.add(0, lp);
        lp = new LayoutPage(
                new LayoutPage.LayoutTitleCallback() {
                    @Override
                    public String getTitle() {
                        // Computed each time it is asked for, so the page title follows
                        // getSectionTitle.
                        return getSectionTitle();
                    }
                },
                R.layout.fragment_activity_writenotes_section,
                new LayoutPage.LayoutInstantiated() {
                    @Override
                    public void OnLayoutInstantiated(View view) {
                        setSectionView(view);
                    }
                });
        mPages.add(0, lp);
    }

    /**
     * Each entry pairs a help string with the ids of the views it explains; the base class appends
     * its own entries after these.
     */
    @Override
    protected void addHelpItems(ArrayList<HelpInfo> helpItems) {
        helpItems.add(new HelpInfo(R.string.help_dictate, new int[]{0}));
        helpItems.add(new HelpInfo(R.string.help_dictate_record, new int[]{R.id.dictate_detail_record}));
        helpItems.add(new HelpInfo(R.string.help_dictate_scalelock, new int[]{R.id.noteeditor_button_enablescale}));
        helpItems.add(new HelpInfo(R.string.help_dictate_fftgraph, new int[]{R.id.dictate_detail_fftgraph}));
        helpItems.add(new HelpInfo(R.string.help_dictate_threshold, new int[]{R.id.dictate_detail_settings}));
        helpItems.add(new HelpInfo(R.string.help_notetrack_duration, new int[]{R.id.writenotes_detail_duration}));
        helpItems.add(new HelpInfo(R.string.help_notetrack_step, new int[]{R.id.writenotes_detail_previous, R.id.writenotes_detail_next}));
        helpItems.add(new HelpInfo(R.string.help_notetrack_visualization, new int[]{R.id.writenotes_detail_sheetview}));
        helpItems.add(new HelpInfo(R.string.help_notetrack_undo, new int[]{R.id.writenotes_detail_undo}));
        super.addHelpItems(helpItems);
    }

    @Override
    protected void onActiveChanged(boolean active) {
        super.onActiveChanged(active);
        // A recording is stopped when the helper becomes inactive while one is running.
        if (!active && mRecording)
            OnStopRecord();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A running recording is stopped, which detaches the worker's listeners and releases the
        // sample buffer.
        if (mRecording)
            OnStopRecord();
    }


    @Override
    public void setView(View view) {
        super.setView(view);
        // The advanced page always stays visible; every other page is hidden unless the track's
        // instrument is a keyboard.
        for (LayoutPage page : mPages) {
            if (page.Title != 0 && page.Title == R.string.advanced)
                continue;
            page.Gone = !getNoteTrack().getInstrument().getType().equals(Settings.Instrument.Keyboard);
        }
        // The cast requires the view's context to be an Activity; the request is asynchronous, and
        // the rest of setView runs without waiting for the answer.
        if (ContextCompat.checkSelfPermission(view.getContext(),
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions((Activity) view.getContext(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_AUDIO);
        }
        mRecordBtnSection = (ToggleButton) view.findViewById(R.id.dictate_detail_record);
        // Restores the toggle to the current recording state when the view is rebuilt.
        mRecordBtnSection.setChecked(mRecording);
        mRecordBtnSection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Because OnStartRecord and OnStopRecord change mRecording before setting the
                // toggle, their own setChecked calls fall through both branches here and do not
                // recurse.
                if (isChecked && !mRecording)
                    OnStartRecord();
                else if (!isChecked && mRecording)
                    OnStopRecord();
            }
        });
        // When the view is rebuilt with XCorr already chosen, the spectra are loaded just as the
        // graph type spinner does on selection.
        if (mGraphType.equals(ResponsePackage.Type.XCorr)) {
            Dsp.LoadSpectra(getView().getContext(), 60);
        }

        final ToggleButton enableScaleButton
                = (ToggleButton) view.findViewById(R.id.noteeditor_button_enablescale);
        // The layout may not contain the scale lock button, so all its wiring is skipped then.
        if (enableScaleButton != null) {
            NoteTrack noteTrack = getNoteTrack();
            // Scale lock is a premium feature
            if (Settings.isFreeVersion(view.getContext()) ||
                    noteTrack.getInstrument().getType().equals(Settings.Instrument.Drums))
                ((View) enableScaleButton.getParent()).setVisibility(View.GONE);
            // The button starts from the stored lock state, and the keys are greyed out to match
            // before any click.
            enableScaleButton.setChecked(mEnableScale);
            updateKeyEnabledState();
            enableScaleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's new checked state becomes the lock state; the popup is shown
                    // only when turning the lock on, and updateKeyEnabledState runs in both cases.
                    DictateHelper.this.mEnableScale = enableScaleButton.isChecked();
                    if (mEnableScale) {
                        YesNoPopup scalePopup = new YesNoPopup(v.getContext(), R.string.scales_detail_scale, 0);
                        // Inflate the custom layout, which include the Spinners
                        LayoutInflater inflater = LayoutInflater.from(v.getContext());
                        View layout = inflater.inflate(R.layout.popup_scale_lock, (ViewGroup) view, false);
                        final SimpleSpinner baseNoteSpinner = (SimpleSpinner) layout.findViewById(R.id.popup_scale_lock_basenote);
                        // Each spinner starts at the current base note or scale and applies a new
                        // selection immediately through SetBaseNote or SetSelectedScale, not when
                        // OK is pressed.
                        baseNoteSpinner.setSelection(mBaseNoteIdx);
                        baseNoteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                SetBaseNote(baseNoteSpinner.getSelectedItemPosition());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                        final SimpleSpinner scaleSpinner = (SimpleSpinner) layout.findViewById(R.id.popup_scale_lock_scale);
                        scaleSpinner.setSelection(mSelectedScaleIdx);
                        scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                SetSelectedScale(scaleSpinner.getSelectedItemPosition());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        // Put the custom layout into the dialog
                        scalePopup.setView(layout);
                        // Nothing is left to apply on OK because the spinners already applied
                        // their choices.
                        scalePopup.setOnOkListener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }

                        });
                        scalePopup.show();
                    }
                    updateKeyEnabledState();
                }
            });
        }

        // The pager is told how much height other content uses: 40 plus getUsedHeight, plus 50
        // more in the free version; the section title chooses its start pages.
        MultiViewPager mvp = (MultiViewPager) view.findViewById(R.id.noteeditor_detail_multiviewpager);
        float used = 40 + getUsedHeight();
        if (Settings.isFreeVersion(view.getContext()))
            used += 50;
        mvp.setUsedSpace(used);
        mvp.setStartPages(getSectionTitle());
    }

    protected void setSectionView(View view) {
        super.setSectionView(view);
        Button undoButton = (Button) view.findViewById(R.id.writenotes_detail_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each entry holds a track index and a snapshot; undo switches to that track and
                // copies the snapshot into it, so undoing can change the active track. An empty
                // stack does nothing.
                if (!mUndoStack.isEmpty()) {
                    Pair<Integer, NoteTrack> lastTrackLevel = mUndoStack.pop();
                    setActiveNoteTrack(lastTrackLevel.first);
                    NoteTrack noteTrack = getNoteTrack();
                    noteTrack.copyFrom(lastTrackLevel.second);
                    mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
                }
            }
        });
        undoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press clears the history of the active track only, then resets that
                // track; entries for other tracks stay. Matching entries are collected first and
                // removed afterwards, so the stack is not changed while it is being iterated.
                NoteTrack noteTrack = getNoteTrack();
                ArrayList<Pair<Integer, NoteTrack>> toRemove = new ArrayList<>();
                for (Pair<Integer, NoteTrack> trackLevel : mUndoStack)
                    if (trackLevel.first == mActiveNoteTrack)
                        toRemove.add(trackLevel);
                for (Pair<Integer, NoteTrack> trackLevel : toRemove)
                    mUndoStack.remove(trackLevel);
                noteTrack.reset();
                mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
                return true;
            }
        });

        mDurationSpinner = (MultiDurationSpinner)
                view.findViewById(R.id.writenotes_detail_duration);

        // The spinner opens on the current pattern; any later selection replaces mDuration with
        // the chosen entry.
        int durationOrdinal = MultiDurationSpinner.DurationToOrdinal(mDuration);
        mDurationSpinner.setSelection(durationOrdinal);
        mDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                mDuration = MultiDurationSpinner.getEntry(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        final Button nextButton
                = (Button) view.findViewById(R.id.writenotes_detail_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteTrack noteTrack = getNoteTrack();
                // With a multi-duration pattern, the spinner is set back to the pattern's first
                // duration before stepping.
                if (mDuration.size() > 1) {
                    mDurationSpinner.setSelection(MultiDurationSpinner.DurationToOrdinal(mDuration.get(0).Duration));
                }
                // The step is the pattern's duration at the current position, and the position is
                // first snapped to the grid of that step. Example: 4 beats per bar, position 5.3,
                // step 0.5 and a grid of halves: 5.3 snaps to 5.5, then moves to 6.0.
                double duration = mDuration.getDuration(noteTrack.getPosition());
                moveToNearestAllowedPosition(duration);
                noteTrack.movePosition(duration);
                mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
            }
        });
        NoteTrack noteTrack = getNoteTrack();
        mPositionText = (TextView) view.findViewById(R.id.writenotes_detail_position);
        mPositionText.setText(positionAsFraction(noteTrack.getPosition()));

        final Button prevButton
                = (Button) view.findViewById(R.id.writenotes_detail_previous);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteTrack noteTrack = getNoteTrack();
                if (mDuration.size() > 1) {
                    mDurationSpinner.setSelection(MultiDurationSpinner.DurationToOrdinal(mDuration.get(0).Duration));
                }
                double duration = mDuration.getDuration(noteTrack.getPosition());
                moveToNearestAllowedPosition(duration);
                // Same as the next button, but the position moves back by the step.
                noteTrack.movePosition(-duration);
                mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
            }
        });

        mTrackSheetViewButton = (Button) view.findViewById(R.id.writenotes_detail_sheetview);
        mTrackSheetViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click switches the track view between text and sheet style.
                if (mNoteTrackStyle == ChordViewStyle.Text)
                    mNoteTrackStyle = ChordViewStyle.Sheet;
                else
                    mNoteTrackStyle = ChordViewStyle.Text;
                mNoteTrackView.setStyle(mNoteTrackStyle);
            }
        });
        // Created once per section view from the stored sheet scale; each new value is saved to
        // Settings and applied to the track view at once.
        final SliderValue sv = new SliderValue(1, Settings.getSheetMusicScale(), 8, 1);
        sv.Listener = new SliderValue.OnValueChangedListener() {
            @Override
            public void OnValueChanged(int newValue) {
                Settings.setSheetMusicScale(newValue);
                mNoteTrackView.setElementScale(newValue);
            }
        };
        mTrackSheetViewButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // View size
                SliderPopup scalePopup = new SliderPopup(view.getContext(),
                        view.getContext().getString(R.string.sheet_view_size),
                        view.getContext().getString(R.string.sheet_view_size_message),
                        sv);
                scalePopup.setOnOkListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                scalePopup.show();
                return false;
            }
        });
    }

    protected void setGraphView(View view) {
        mPressedKeysView
                = (TextView) view.findViewById(R.id.dictate_detail_pressedkeys);
        mGraphView = (GraphView) view.findViewById(R.id.dictate_detail_fftgraph);
        // The graph stays hidden while the graph type is None.
        mGraphView.setVisibility(mGraphType == ResponsePackage.Type.None ? View.INVISIBLE : View.VISIBLE);
        mGraphView.setCustomLabelFormatter(new CustomLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                // Y labels are rounded to whole numbers, so 12.6 shows as 13; X labels return
                // null, which leaves them to GraphView's own formatting.
                String label = null;
                if (!isValueX) {
                    Integer freq = (int) Math.round(value);
                    label = freq.toString();
                }
                return label;
            }
        });
        mGraphTypeSpinner =
                (SimpleSpinner) view.findViewById(R.id.dictate_detail_graph_type);
        // Entries are the enum names in ordinal order, so a spinner position and an enum ordinal
        // are interchangeable here and in the selection listener.
        String[] gts = new String[ResponsePackage.Type.values().length];
        for (int i = 0; i < gts.length; i++) {
            gts[i] = ResponsePackage.Type.values()[i].toString();
        }
        mGraphTypeSpinner.setEntries(gts);
        mGraphTypeSpinner.setSelection(this.mGraphType.ordinal());
        mGraphTypeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        DictateHelper.this.mGraphType = ResponsePackage.Type.values()[position];
                        // XCorr needs the spectra loaded; old series are removed so the previous
                        // type's data does not linger, and a running worker switches type
                        // immediately.
                        if (mGraphType.equals(ResponsePackage.Type.XCorr)) {
                            Dsp.LoadSpectra(view.getContext(), 60);
                        }
                        if (mGraphView != null) {
                            mGraphView.removeAllSeries();
                            mGraphView.setVisibility(mGraphType == ResponsePackage.Type.None ? View.INVISIBLE : View.VISIBLE);
                        }
                        if (mWaveAnalyzerWorker != null)
                            mWaveAnalyzerWorker.ResponsePackageType = mGraphType;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });

        Button settingsButton = (Button) view.findViewById(R.id.dictate_detail_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup starts from the saved threshold, and the value is saved only on OK;
                // OnStartRecord reads it once, so a change takes effect from the next recording.
                final NumberPickerPopup popup = new NumberPickerPopup(v.getContext(),
                        v.getResources().getString(R.string.microphone_threshold),
                        v.getResources().getString(R.string.microphone_threshold_explanation),
                        Settings.getMicrophoneThreshold(), 20, 50);
                popup.setOnOkListener("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Settings.setMicrophoneThreshold(popup.getValue());
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Handles a click on the Record button: starts to listen to microphone and analyze the
     * tone in the background.
     */
    void OnStartRecord() {
        if (!mRecording) {
            OnStopRecord();
            NoteTrack noteTrack = getNoteTrack();
            // Beats per second from the song tempo.
            float bps = getLibrary().getActiveSong().getBpm() / 60f;
            AudioRecord recorder = mSound.getAudioRecord();
            // Four bars of samples: sample rate times seconds per bar times 4. Example: 44100 Hz,
            // 120 bpm and 4 beats per bar give 2 beats per second, 2 seconds per bar and 352800
            // samples.
            mRecordedBuffer = new short[(int) ((recorder.getSampleRate() *
                    (noteTrack.getBeatsPerBar() / bps)) * 4)];
            // The worker reads from the AudioRecord supplied by mSound and writes into
            // mRecordedBuffer.
            mWaveAnalyzerWorker = new LiveAnalysisWorker(recorder, 2048, mRecordedBuffer, false);
            mWaveAnalyzerWorker.ResponsePackageType = mGraphType;
            mWaveAnalyzerWorker.setProgressListener(new LiveAnalysisWorker.WaveAnalysisListener() {
                public void OnWorkerProgress(ResponsePackage response) {
                    // The graph is redrawn only when the response has data. The Y axis is fixed to
                    // ForcedMin and ForcedMax only when neither is NaN, otherwise it scales
                    // itself, and the series is green for a detected note and grey otherwise.
                    if (response != null) {
                        if (response.Data != null && response.Data.length > 0) {
                            mGraphView.removeAllSeries();
                            GraphView.GraphViewData[] data;
                            data = new GraphView.GraphViewData[response.Data.length];
                            for (int i = 0; i < data.length; i++) {
                                data[i] = new GraphView.GraphViewData(response.Data[i]);
                            }
                            GraphViewSeries graphSeries = new GraphViewSeries(data);
                            if (Double.isNaN(response.ForcedMax) || Double.isNaN(response.ForcedMin)) {
                                mGraphView.setManualYAxis(false);
                            } else {
                                mGraphView.setManualYAxisBounds(response.ForcedMax, response.ForcedMin);
                            }
                            graphSeries.getStyle().color
                                    = response.IsNote ?
                                    getView().getResources().getColor(R.color.green1) :
                                    getView().getResources().getColor(R.color.grey1);
                            mGraphView.addSeries(graphSeries);
                        }
                        // With the scale lock on, a note is dropped when its pitch class, Note %
                        // 12, is outside the scale; 61 gives 1. If every note is dropped,
                        // UpdatePressedKeys still runs, writes nothing and clears the highlighted
                        // keys.
                        if (response.IsNote) {
                            InstrumentKeys pressedKeys = new InstrumentKeys("Detected");
                            ArrayList<Integer> excludedNotes = getExcludedNotes(mBaseNoteIdx, mSelectedScaleIdx);
                            for (Dsp.DspNote n : response.DetectedNotes) {
                                if (mEnableScale && excludedNotes.contains(n.Note % 12)) {
                                    continue;
                                }
                                pressedKeys.add(n.Note, (String) null);
                            }
                            UpdatePressedKeys(pressedKeys);
                        }
                    }
                }
            });
            // When the worker finishes by itself, the recording is stopped the same way as from
            // the toggle.
            mWaveAnalyzerWorker.setFinishedListener(new LiveAnalysisWorker.FinishedListener() {
                @Override
                public void onFinished(boolean status) {
                    OnStopRecord();
                }
            });
            mWaveAnalyzerWorker.setThreshold(Settings.getMicrophoneThreshold());

            // The worker runs on the AsyncTask thread pool, so the analysis does not block this
            // thread.
            mWaveAnalyzerWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // mRecording is set before the toggle is checked so the toggle listener sees a running
            // recording and does not start another.
            mRecording = true;
            mRecordBtnSection.setChecked(true);
        }
    }

    /**
     * Handles a click on the Stop button: stops listening to the microphone and releases the
     * recorded buffer.
     */
    void OnStopRecord() {
        // The flag is cleared before the toggle is unchecked so the listener does not call back
        // in. The listeners are detached before stopping so no later progress or finished callback
        // reaches this helper, then the buffer goes to Analyze and is released.
        if (mRecording) {
            mRecording = false;
            mRecordBtnSection.setChecked(false);
            if (mWaveAnalyzerWorker != null) {
                mWaveAnalyzerWorker.setProgressListener(null);
                mWaveAnalyzerWorker.setFinishedListener(null);
                mWaveAnalyzerWorker.stop();
                mWaveAnalyzerWorker = null;
                Analyze(mRecordedBuffer);
                mRecordedBuffer = null;
            }
        }
    }

    private void Analyze(short[] s) {
    }

    /**
     * Unlike the listener set in OnStartRecord, this drops notes outside the scale whether or not
     * the lock is on, never fixes the Y axis bounds, and expects response.Data to be non-null.
     */
    public void OnWorkerProgress(ResponsePackage response) {
        InstrumentKeys pressedKeys = new InstrumentKeys("Detected");
        if (response != null && response.Data.length > 0) {
            mGraphView.removeAllSeries();
            GraphView.GraphViewData[] data;
            data = new GraphView.GraphViewData[response.Data.length];
            for (int i = 0; i < data.length; i++) {
                data[i] = new GraphView.GraphViewData(response.Data[i]);
            }
            GraphViewSeries graphSeries = new GraphViewSeries(data);
            graphSeries.getStyle().color
                    = response.IsNote ?
                    getView().getResources().getColor(R.color.green1) :
                    getView().getResources().getColor(R.color.grey1);
            mGraphView.addSeries(graphSeries);
            if (response.IsNote) {
                ArrayList<Integer> excludedNotes = getExcludedNotes(mBaseNoteIdx, mSelectedScaleIdx);
                for (Dsp.DspNote n : response.DetectedNotes) {
                    if (excludedNotes.contains(n.Note % 12)) {
                        continue;
                    }
                    pressedKeys.add(n.Note, (String) null);
                }
                UpdatePressedKeys(pressedKeys);
            }
        }
    }

    /**
     * Starts from all twelve pitch classes and removes those in the chosen scale after transposing
     * it to the base note and reducing it modulo 12. Example: a transposed scale of 0, 2, 4, 5, 7,
     * 9, 11 leaves 1, 3, 6, 8, 10.
     */
    private ArrayList<Integer> getExcludedNotes(int baseNoteIdx, int selectedScaleIdx) {
        ArrayList<Integer> excludedNotes = new ArrayList<>();
        for (int i = 0; i < 12; i++)
            excludedNotes.add(i);
        SetOfKeys scale = mBaseScales.get(selectedScaleIdx);
        SetOfKeys scaleNotes = scale.Transpose(baseNoteIdx).Modulo();
        for (int i = 0; i < scaleNotes.size(); i++) {
            excludedNotes.remove(scaleNotes.get(i));
        }

        return excludedNotes;
    }

    protected void UpdatePressedKeys(InstrumentKeys pressedKeys) {
        if (pressedKeys.size() > 0) {
            NoteTrack noteTrack = getNoteTrack();
            // The snapshot is pushed before the track changes, so one undo removes this whole
            // chord.
            addToUndoStack();
            double duration = mDuration.getDuration(noteTrack.getPosition());
            for (InstrumentKey key : pressedKeys) {
                // Every key gets the same start and end, so the keys are written as one chord.
                noteTrack.add(new TimedInstrumentKey(
                        key,
                        noteTrack.getPosition(),
                        noteTrack.getPosition() + duration));
            }
            // The position advances by the note's duration and then by the pattern's skip duration
            // at the new position, leaving that gap before the next note.
            noteTrack.movePosition(duration);
            double skip = mDuration.getSkipDuration(noteTrack.getPosition());
            noteTrack.movePosition(skip);
            mPositionText.setText(positionAsFraction(noteTrack.getPosition()));
        }

        // Runs even for an empty set, so the display always reflects the latest response.
        getInstrument().clearHighlightedKeys();
        getInstrument().HighlightKeys(pressedKeys);
        String notes = pressedKeys.toReadableString(Settings.UseFlats(), true, false);
        if (mPressedKeysView != null)
            mPressedKeysView.setText(notes);
        NoteTrack noteTrack = getNoteTrack();
        mNoteTrackView.setTracks(mAllTracks, mActiveNoteTrack);
        // Four bars, matching the buffer length; with 3 beats per bar recording stops once the
        // position passes 12.
        if (noteTrack.getPosition() > (noteTrack.getBeatsPerBar() * 4)) {
            OnStopRecord();
        }
    }

    /**
     * Each frequency's x value is turned into a key number plus correction; a repeated key is kept
     * once, so 440 Hz twice gives a single key.
     */
    protected InstrumentKeys GetPressedKeys(ArrayList<PointD> freqsIn) {
        InstrumentKeys keys = new InstrumentKeys("From Frequencies");
        for (PointD p : freqsIn) {
            int key = SetOfKeys.FromFreq(p.x) + correction;
            if (keys.contains(key))
                continue;
            keys.add(key, (String) null);
        }
        return keys;
    }


    /**
     * Turn the color of the key (when pressed or depressed).
     */
    public void OnPressed(View v, final InstrumentKey key, boolean state) {
        if (state)
            getInstrument().HighlightKey(key);
        else
            getInstrument().UnhighlightKey(key);
    }

    /**
     * True only if the active song is editable and every active channel is a lead channel played
     * on keyboard, guitar or bass guitar; with no active channels only editability counts.
     */
    public boolean isEnabled() {
        boolean result = getLibrary().getActiveSong().isEditable();
        for (int channelIdx : getLibrary().getActiveSong().getActiveChannelIndices()) {
            SongChannel channel = getLibrary().getActiveSong().getChannels().get(channelIdx);
            Settings.Instrument inst = channel.getInstrument().getType();
            result &= channel.getChannelType() == SongChannel.ChannelType.Lead;
            result &= inst.equals(Settings.Instrument.Keyboard)
                    || inst.equals(Settings.Instrument.Guitar)
                    || inst.equals(Settings.Instrument.BassGuitar);
        }
        return result;
    }

    @Override
    protected void updateKeyEnabledState() {
        if (getInstrument() != null) {
            // With the lock off or no base note, null is passed; otherwise the scale, transposed
            // to the base note and reduced modulo 12, decides which keys stay active.
            if (!mEnableScale || mBaseNoteIdx == -1) {
                getInstrument().greyOutNonScale(null);
            } else {
                SetOfKeys scale = mBaseScales.get(mSelectedScaleIdx);
                SetOfKeys transposed = scale.Transpose(mBaseNoteIdx).Modulo();
                getInstrument().greyOutNonScale(transposed);
            }
        }
    }

    /**
     * Snaps the position to the nearest allowed position within its bar for a step of val, keeping
     * the bar.
     */
    protected void moveToNearestAllowedPosition(double val) {
        final NoteTrack noteTrack = getNoteTrack();
        double beatsPerBar = noteTrack.getBeatsPerBar();
        double[] positions = Utils.generatePositions(val, beatsPerBar, false);
        // Casting to int truncates to the bar index; position 9.2 with 4 beats per bar gives bar
        // 2, start 8.0 and an in-bar position of 1.2.
        double bars = (int) (noteTrack.getPosition() / beatsPerBar);
        double start = bars * beatsPerBar;
        double pos = noteTrack.getPosition() % beatsPerBar;
        val = BaseUtils.nearest(pos, positions);
        noteTrack.setPosition(val + start);
    }

    /**
     * Builds a 1-based beat label with a fraction. Example with 4 beats per bar and halves
     * allowed: 5.5 gives in-bar 1.5 and 1/2, so 2 1/2; 6.0 gives 3.
     */
    private String positionAsFraction(double val) {
        NoteTrack nt = getNoteTrack();
        val = val % nt.getBeatsPerBar();
        int[] allowedDenominators = NoteDurationSpinner.getDenominators();
        double[] allowedValues = new double[allowedDenominators.length];
        for (int i = 0; i < allowedValues.length; i++)
            allowedValues[i] = 1 / (double) allowedDenominators[i];
        // Index of the allowed denominator whose reciprocal is nearest the current duration; it
        // decides ties below.
        int iRecommended = BaseUtils.indexOfNearest(mDuration.getDuration(nt.getPosition()), allowedValues);

        int x = (int) val;
        double xr = val - x;
        double minimumDelta = Double.MAX_VALUE;
        int bestDenominator = 1;
        int bestNumerator = 1;
        for (int d : allowedDenominators) {
            // Numerators run from 1 to d-1, so only true fractions are candidates; whole beats are
            // handled after the loop.
            for (int n = 1; n < d; n++) {
                double candidate = (double) n / (double) d;
                double delta = Math.abs(candidate - xr);
                if (delta < minimumDelta) {
                    minimumDelta = delta;
                    bestDenominator = d;
                    bestNumerator = n;
                } else if (delta == minimumDelta) {
                    if (allowedDenominators[iRecommended] == d) {
                        minimumDelta = delta;
                        bestDenominator = d;
                        bestNumerator = n;
                    }
                }
            }
        }
        // When the fractional part is closer to zero than to any candidate fraction, only the beat
        // is shown.
        if (xr < minimumDelta)
            bestNumerator = 0;
        if (bestDenominator == 1) {
            bestNumerator = 0;
            x++;
        }
        // Beats are shown counting from 1.
        x++;
        String retval = Integer.valueOf(x).toString();
        if (bestNumerator > 0)
            retval += " " + bestNumerator + "/" + bestDenominator;
        return retval;
    }
}
