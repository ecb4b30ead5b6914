/*
 * Names the chords that fit the notes highlighted on an on-screen instrument, whether those notes
 * were tapped by hand or heard through the microphone. Each key tap toggles that key's highlight
 * and, while listening is enabled, reruns DetectChord. DetectChord rebuilds two ordered maps keyed
 * by chord name: one holds the full chord's keys and the other the notes actually pressed. Its
 * entries fill the chord spinner, and picking an entry shows both sets of keys on the instrument.
 * Recording runs a worker on the thread pool whose progress callbacks add the detected notes and
 * rerun detection, so StartRecord must run before StopRecord uses that worker.
 */
package com.jalnovio.musicpa.helpers;

import android.media.AudioRecord;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.jalnovio.base.controls.GlowButton;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.analysis.Dsp;
import com.jalnovio.musicpa.analysis.LiveAnalysisWorker;
import com.jalnovio.musicpa.analysis.ResponsePackage;
import com.jalnovio.musicpa.data.Chords;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentKeys;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DetectChordHelper extends ChordHelperBase {
    private GlowButton mClearNotesButton;
    private SimpleSpinner mDetectedChordsView;
    private ToggleButton mRecordNotesButton;
    /**
     * When false, key presses still toggle highlights but do not rerun DetectChord; the spinner
     * handler clears it while it rewrites the highlights.
     */
    private boolean listen = true;
    /**
     * Chord name to the complete chord mapped onto instrument keys; this is the key set of the
     * spinner. A LinkedHashMap keeps insertion order, so exact matches come before partial ones.
     */
    private HashMap<String, InstrumentKeys> mPossibleChords;
    /**
     * Chord name to the notes that were actually pressed when that chord matched, using the same
     * keys as mPossibleChords.
     */
    private HashMap<String, InstrumentKeys> mPressedChords;
    private Chords mChords;
    private boolean recording = false;
    /**
     * 0 tries all 12 roots, 1 uses the first pressed note's pitch class, and any higher value n
     * fixes the root at n-2.
     */
    private int mBaseNoteIdx = 0;
    LiveAnalysisWorker mSampleRecorder;
    /**
     * Sample buffer handed to the recording worker and reallocated on every StartRecord.
     */
    short[] mStorageSink;

    @Override
    protected void addHelpItems(ArrayList<HelpInfo> items) {
        items.add(new HelpInfo(R.string.help_detectchord, new int[]{ 0 }));
        items.add(new HelpInfo(R.string.help_detectchord_basenote, new int[]{ R.id.detectchord_detail_basenote }));
        items.add(new HelpInfo(R.string.help_detectchord_record, new int[]{ R.id.detectchord_detail_recordnotes }));
        items.add(new HelpInfo(R.string.help_detectchord_chords, new int[]{ R.id.detectchord_detail_chord }));
        items.add(new HelpInfo(R.string.help_detectchord_instrument, new int[]{ R.id.detectchord_detail_keyboard }));
        super.addHelpItems(items);
    }
    @Override
    protected void onActiveChanged(boolean hasFocus){
        super.onActiveChanged(hasFocus);
        // Losing focus ends an active recording so the worker does not keep capturing while the
        // helper is inactive.
        if(!hasFocus && recording)
            StopRecord();
    }

    @Override
    public void setView(View view) {
        super.setView(view);

        this.mChords = new Chords();

        // BaseNote spinner
        final SimpleSpinner baseNoteSpinner = ((SimpleSpinner)view.findViewById(R.id.detectchord_detail_basenote));
        // Restores the stored base note; SetBaseNote ignores an unchanged index, so a callback
        // fired by this call changes nothing.
        baseNoteSpinner.setSelection(mBaseNoteIdx);
        baseNoteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SetBaseNote(baseNoteSpinner.getSelectedItemPosition());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Record button
        this.mRecordNotesButton = (ToggleButton) view.findViewById(R.id.detectchord_detail_recordnotes);
        // The record toggle is hidden in the free version, so microphone detection is only
        // reachable otherwise.
        this.mRecordNotesButton.setVisibility(Settings.isFreeVersion(view.getContext()) ? View.GONE : View.VISIBLE);
        this.mRecordNotesButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking starts a new worker and unchecking stops it; StopRecord also unchecks
                // the button itself.
                if(isChecked)
                    StartRecord();
                else
                    StopRecord();
            }
        });
        // Clear button
        this.mClearNotesButton = (GlowButton) view.findViewById(R.id.detectchord_detail_clear);
        this.mClearNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInstrument().clearHighlightedKeys();
                // Rerunning detection refreshes the chord list against the cleared keys.
                DetectChord();
            }
        });

        // Detected chords view and its callback
        this.mDetectedChordsView = (SimpleSpinner) view.findViewById(R.id.detectchord_detail_chord);
        this.mDetectedChordsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String chordName = mDetectedChordsView.getSelectedItem();
                // Names missing from the current map, such as a selection left from an earlier
                // list, are ignored.
                if (!mPossibleChords.containsKey(chordName))
                    return;
                // Highlight selected option
                InstrumentKeys keys = mPossibleChords.get(chordName);
                // and display as 'already pressed' the actual notes played
                InstrumentKeys pressed = mPressedChords.get(chordName);

                // Listening is off while the keys are rewritten, so any key callback fired by
                // these highlight calls skips detection.
                listen = false;
                getInstrument().clearHighlightedKeys();
                // The full chord is drawn in the alternate style, and the notes actually played
                // are then drawn over it in the normal style.
                getInstrument().HighlightKeysAlt(keys);
                getInstrument().HighlightKeys(pressed);
                listen = true;

                updateChord(mPressedChords.get(chordName), null, null);
                // Playback happens only when not recording, so the played notes are not fed back
                // into the microphone analysis.
                if(!recording)
                    OnPlayNotes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

    }

    @Override
    protected int getTextIfNoChord() {
        return R.string.toast_nochordselected_tap_notes;
    }

    @Override
    protected void handleInstrumentChange() {
        // Listen on keyboard keypress
        getInstrument().addOnKeyPressedListener(new KeyPressedCallback() {
            @Override
            public void OnPressed(View v, InstrumentKey key, boolean pressed) {
                // Toggle highlight notes
                if (getInstrument().isKeyHighlighted(key))
                    getInstrument().UnhighlightKey(key);
                else
                    getInstrument().HighlightKey(key);
                // Refresh chord name
                if(listen) DetectChord();
            }
        });
    }
    protected void StartRecord(){
        recording = true;

        // Start recording with no keys highlighted.
        getInstrument().clearHighlightedKeys();
        // A single key set collects the notes from every progress callback, so the notes heard
        // stay highlighted until recording stops or Clear is pressed.
        final InstrumentKeys newKeys = new InstrumentKeys("Detected");

        AudioRecord r = mSound.getAudioRecord();
        // The buffer holds twice the sample rate in samples, e.g. 88200 at 44100 Hz.
        mStorageSink = new short[r.getSampleRate()*2];
        mSampleRecorder = new LiveAnalysisWorker(r, 2048, mStorageSink,false);
        // We're listening to the 'worker'...
        mSampleRecorder.setProgressListener(new LiveAnalysisWorker.WaveAnalysisListener() {
            @Override
            public void OnWorkerProgress(ResponsePackage res) {
                // Null responses, or responses not flagged as a note, leave the highlights
                // unchanged.
                if (res == null || !res.IsNote)
                    return;
                for (Dsp.DspNote n : res.DetectedNotes){
                    newKeys.add(n.Note,(String) null);
                }
                getInstrument().HighlightKeys(newKeys);
                DetectChord();
            }
        });
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them.
        mSampleRecorder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    protected void StopRecord(){
        mSampleRecorder.stop();
        recording = false;
        this.mRecordNotesButton.setChecked(false);
    }
    @Override
    protected void SetBaseNote(int newBaseNote){
        // An unchanged index returns early and avoids a needless re-detection.
        if (newBaseNote==mBaseNoteIdx)
            return;
        mBaseNoteIdx = newBaseNote;
        DetectChord();
    }
    /**
     * Detect chords based on currently highlighted notes.
     */
    protected void DetectChord() {
        // Both maps are replaced on every call, so chords from earlier notes never remain in the
        // list.
        mPossibleChords = new LinkedHashMap<>();
        mPressedChords = new LinkedHashMap<>();

        // Nothing to detect without an instrument.
        if(this.getInstrument() != null) {
            InstrumentKeys pressed = this.getInstrument().getAllPressedKeys();
            // Detection requires at least 1 note
            if(pressed.size() >0) {
                // Check all chords
                if(mBaseNoteIdx == 0){
                    // Try all base notes.
                    for(int i=0;i < 12;++i)
                        AddChords(i,pressed);
                    // Try all base notes.
                    for(int i=0;i < 12;++i)
                        AddPartialChords(i,pressed);
                }
                else if(mBaseNoteIdx == 1){
                    // Use only the first note as base notes.
                    AddChords( pressed.get(0).Note % 12,pressed);
                    AddPartialChords( pressed.get(0).Note % 12,pressed);
                } else {
                    // Spinner entries after the first two map to roots 0 to 11, e.g. index 5 gives
                    // root 3.
                    AddChords( mBaseNoteIdx-2,pressed);
                    AddPartialChords( mBaseNoteIdx-2,pressed);
                }
                // Exact matches are added first. A partial pass that finds the same name again
                // keeps that name's position in the LinkedHashMap, so exact chords stay at the
                // top.
                String[] entries = new String[mPossibleChords.size()];
                mPossibleChords.keySet().toArray(entries);

                // The selection resets to the first entry only when there was no list before or
                // its length changed; a list of the same size keeps the current index.
                if(this.mDetectedChordsView.getEntries() == null
                        || entries.length != this.mDetectedChordsView.getEntries().length)
                    this.mDetectedChordsView.setSelection(0);

                this.mDetectedChordsView.setEntries(entries);
            }
            else {
                // With no pressed notes, the spinner is emptied and the chord display is cleared.
                this.mDetectedChordsView.setEntries((String[])null);
                updateChord(null, null, null);
            }
        }
    }

    private void AddPartialChords(int d,InstrumentKeys pressed){
        // Using the selected base note, check all chords. If the currently selected notes are contained in the chord
        // add it to the list
        for(SetOfKeys c : mChords){
            SetOfKeys chord = c.Transpose(d);
            // Notes are compared by pitch class only. The chord is kept when every pressed note
            // belongs to it, e.g. C and E fit C major, so an exact match passes this test too.
            if(!pressed.ToSetOfKeys().Modulo().IsSubsetOf(chord.Modulo()))
                continue;

            // If matched... add it to list
            String detectedChordName = SetOfKeys.KeyToString(d,false) + " " + c.getName();
            InstrumentKeys detectedKeys = new InstrumentKeys(detectedChordName,pressed);
            this.mPressedChords.put(detectedChordName,detectedKeys);
            // The transposed chord is laid out on the instrument using its anchors, giving the
            // full set of keys shown in the alternate style.
            InstrumentKeys possibleKeys = this.getInstrument().ChordToKeys(d,chord,this.getInstrument().getAnchors(),true);
            this.mPossibleChords.put(detectedChordName,possibleKeys);
        }
    }

    private void AddChords(int d,InstrumentKeys pressed){
        // Using the selected base note, check all chords. If the chord is exactly equal to the currently selected notes
        // add it to the list
        for(SetOfKeys c : mChords){
            SetOfKeys chord = c.Transpose(d);
            // Only chords whose pitch classes equal the pressed pitch classes pass, so doubled
            // octaves still match, e.g. C, E, G and a higher C equal C major.
            if(!chord.Modulo().HasSameNotes(pressed.ToSetOfKeys().Modulo()))
                continue;

            // If matched... add it to list
            String detectedChordName = SetOfKeys.KeyToString(d,false) + " " + c.getName();
            InstrumentKeys detectedKeys = new InstrumentKeys(detectedChordName,pressed);
            this.mPressedChords.put(detectedChordName,detectedKeys);
            // Putting the same name again, as the partial pass does, replaces the value but keeps
            // this earlier position in the ordered map.
            InstrumentKeys possibleKeys = this.getInstrument().ChordToKeys(d,chord,this.getInstrument().getAnchors(),true);
            this.mPossibleChords.put(detectedChordName,possibleKeys);
        }
    }

}
