/*
 * Drives the sounds screen of a song: a two-page pager with a samples page and a MIDI page, plus a
 * keyboard that plays the active channel's instrument. The samples page lists the sample sets
 * stored in SamplesDb for the active instrument type and the WAV files of the selected set. From
 * there the user can add a set, record, synthesize or import a sample, and retune, trim or delete
 * one; the MIDI page picks the program and channel. Each change to sample files follows one order:
 * unregister the instrument from mSound, change SamplesDb, call mSound.init again and rebuild the
 * list. setView must run before the pages are built, because their callbacks read mActiveChannel
 * and mSamplesDb, which it assigns; recording runs a LiveAnalysisWorker that fills mStorageSink
 * and hands it to stopRecording when it finishes.
 */
package com.jalnovio.musicpa.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.jalnovio.base.controls.EditTextPopup;
import com.jalnovio.base.controls.LayoutPage;
import com.jalnovio.base.controls.MultiViewPager;
import com.jalnovio.base.controls.SelectFileDialog;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.analysis.Dsp;
import com.jalnovio.musicpa.analysis.LiveAnalysisWorker;
import com.jalnovio.musicpa.analysis.NoteFinder;
import com.jalnovio.musicpa.analysis.ResponsePackage;
import com.jalnovio.musicpa.controls.RecordSoundPopup;
import com.jalnovio.musicpa.controls.SoundListAdapter;
import com.jalnovio.musicpa.controls.SynthSoundPopup;
import com.jalnovio.musicpa.controls.WaveEditorPopup;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.SamplesDb;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.io.Audio;
import com.jalnovio.musicpa.data.io.WavFileIn;
import com.jalnovio.musicpa.interfaces.IReadAudio;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.util.MidiUtil;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SoundsHelper extends HelperBase {
    /**
     * Maximum sample length in seconds; it sizes the recording buffer in startRecording and is the
     * limit an imported file must not exceed.
     */
    private final double SampleDuration = 5;  // Make samples this many seconds long

    private SamplesDb mSamplesDb = null;
    private SongChannel mActiveChannel;
    private LiveAnalysisWorker mSampleRecorder;
    private WaveEditorPopup waveEditorPopup;
    /**
     * Fixed keyboard instrument, independent of any channel, used only to play preview chords
     * after a frequency change or a recording.
     */
    private InstrumentSound mInstrument = InstrumentSound.create(Settings.Instrument.Keyboard, null, -1, -1);
    /**
     * Recording buffer written by mSampleRecorder and read both by the progress listener for the
     * live waveform and by stopRecording, which stores only its first getStorageSinkOffset()
     * values.
     */
    private short[] mStorageSink;

    private ListView samplesListView;

    private SimpleSpinner mMidiProgramSpinner;
    private SimpleSpinner mMidiOutputSpinner;
    private SimpleSpinner mMidiChannelSpinner;
    private SimpleSpinner mSamplesSpinner;

    /**
     * The samples page is added first and the MIDI page second, and this is the order handed to
     * the pager in setView.
     */
    private ArrayList<LayoutPage> mLayoutPages = new ArrayList<>();

    /**
     * Builds only the page descriptors; each page's views are wired in setSamplesView or
     * setMidiView when its layout is instantiated, which relies on setView having already set
     * mActiveChannel and mSamplesDb.
     */
    public SoundsHelper()
    {
        LayoutPage samplesPage = new LayoutPage(R.string.song_detail_samples, R.layout.fragment_activity_sounds_samples, new LayoutPage.LayoutInstantiated() {
            @Override
            public void OnLayoutInstantiated(View view) {
                setSamplesView(view);
            }
        });
        LayoutPage midiPage = new LayoutPage(R.string.midi, R.layout.fragment_activity_sounds_midi, new LayoutPage.LayoutInstantiated() {
            @Override
            public void OnLayoutInstantiated(View view) {
                setMidiView(view);
            }
        });

        mLayoutPages.add(samplesPage);
        mLayoutPages.add(midiPage);
    }
    /**
     * Only a false value acts, and a null recorder is skipped, as before any recording or after
     * stopRecording has stored one.
     */
    protected void onActiveChanged(boolean newValue)
    {
        // Stopped as the popup's Stop button does; the worker's finished listener stores it.
        if (!newValue && mSampleRecorder != null)
            mSampleRecorder.stop();
    }

    /**
     * Stops any running recording when paused; as in onActiveChanged, the worker's finished
     * listener then stores the buffer unless the worker reports itself cancelled.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (mSampleRecorder != null)
            mSampleRecorder.stop();

    }

    /**
     * Wires the MIDI page: the program spinner via updateProgramSpinner, a one-entry output
     * spinner and the channel spinner, whose selection rewrites the active channel's instrument
     * and sends a program change.
     */
    private void setMidiView(View view)
    {
        mMidiProgramSpinner = view.findViewById(R.id.sounds_detail_midiprogram);
        updateProgramSpinner();

        mMidiOutputSpinner = view.findViewById(R.id.sounds_detail_mididevice);
        // The output spinner only reports whether the MIDI engine has an output; its single entry
        // is either the device label or the "none" label.
        if (mSound.getMidiEngine().hasMidiOut())
            mMidiOutputSpinner.setEntries(new String[]{view.getResources().getString(R.string.midi_device)});
        else
            mMidiOutputSpinner.setEntries(new String[]{view.getResources().getString(R.string.none)});

        mMidiOutputSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mMidiChannelSpinner = view.findViewById(R.id.sounds_detail_midichannel);
        // Read once when the page is built; the selection listener below keeps using this captured
        // value to decide whether the channel is the drum channel.
        final int midiChannel = getLibrary().getActiveSong().getActiveChannel().getInstrument().getMidiChannel();
        // The drum channel gets a single entry "10", so there is nothing else to pick; any other
        // channel is offered the labels "1" to "9".
        if (midiChannel == MidiUtil.DRUM_CHANNEL) {
            mMidiChannelSpinner.setEntries(new String[]{Integer.valueOf(10).toString()});
            mMidiChannelSpinner.setSelection(0);
        }
        else
        {
            ArrayList<String> channels = new ArrayList();
            for (int i=0; i<9; i++)
                channels.add(Integer.valueOf(i+1).toString());
            mMidiChannelSpinner.setEntries(channels);
            // The selection index is the stored zero-based channel while the labels are one-based,
            // so channel 2 selects index 2, shown as "3".
            mMidiChannelSpinner.setSelection(midiChannel);
        }
        mMidiChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position is used as the new zero-based MIDI channel, except for the single
                // channel index 9 entry.
                InstrumentSound newInstrument = getLibrary().getActiveSong().getActiveChannel().getInstrument().changeMidiChannel(midiChannel == MidiUtil.DRUM_CHANNEL ? MidiUtil.DRUM_CHANNEL : position);
                // The instrument returned by changeMidiChannel is set back on the active channel,
                // and the program change below is sent on its new channel so that channel plays
                // the same program.
                getLibrary().getActiveSong().getActiveChannel().setInstrument(newInstrument);

                mSound.getMidiEngine().sendProgramChange(newInstrument.getMidiChannel(), newInstrument.getProgram().ordinal(), 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Wires the samples page: the spinner of sample sets, the list of the selected set's files,
     * and the button that adds an empty set.
     */
    private void setSamplesView(View view)
    {
        mSamplesSpinner = view.findViewById(R.id.sounds_detail_samples);
        updateSamplesSpinner();

        samplesListView = view.findViewById(R.id.sounds_detail_samples_list);

        updateSamples(view.getContext());
        Button addSamplesButton = view.findViewById(R.id.song_detail_addnewsamples);
        // The layout may lack this button, in which case adding sets is not offered.
        if (addSamplesButton != null)
            addSamplesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refusals are checked in order: drum instruments first, then the free
                    // version's limit of one sample set per instrument type; otherwise a name is
                    // asked for.
                    if(mActiveChannel.getInstrument().getType() == Settings.Instrument.Drums)
                        Toast.makeText(v.getContext(), R.string.sounds_drumsamples_notsupported, Toast.LENGTH_LONG).show();
                    else if (mSamplesDb.getSamples(mActiveChannel.getInstrument().getType()).size() >= 1
                            && Settings.isFreeVersion(view.getContext())) {
                        Toast.makeText(v.getContext(), R.string.sounds_free_onesampleonly, Toast.LENGTH_LONG).show();
                    } else {
                        // The suggested name is the localized samples label plus the count of
                        // stored sets of every type plus one, so with three sets stored it ends in
                        // "4".
                        String suggestedName = v.getResources().getString(R.string.samples) + Integer.valueOf(mSamplesDb.Samples.size() + 1).toString();

                        final EditTextPopup popup = new EditTextPopup(v.getContext(),
                                v.getResources().getString(R.string.sounds_samplesname),
                                v.getResources().getString(R.string.sounds_samples_givename),
                                suggestedName, false, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        popup.setOnOkListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // addEmptySamples returns null on failure; on success the new
                                // set's ID is applied to every active channel and both the spinner
                                // and the list are rebuilt to show it.
                                SamplesDb.SamplesInfo info = mSamplesDb.addEmptySamples(mActiveChannel.getInstrument().getType(), popup.getValue());
                                if (info != null) {
                                    setSoundId(info.SoundId); // Select new samples
                                    updateSamplesSpinner();
                                    updateSamples(getView().getContext());
                                } else {
                                    Toast.makeText(getView().getContext(), R.string.sounds_add_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        popup.setOnCancelListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        popup.show();
                    }
                }
            });
    }
    /**
     * The page is enabled only when channelsHaveOneInstrument reports true for the active song.
     */
    @Override
    public boolean isEnabled() { return channelsHaveOneInstrument(getSong()); }
    @Override
    public boolean onHomeScreen() {return true;}

    @Override
    public void setView(View view)
    {
        super.setView(view);
        // Asks for microphone permission each time the view is set while it is missing; the result
        // is not awaited here, and the view's context must be an Activity for the cast.
        if (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            final int PERMISSION_AUDIO = 201;
            ActivityCompat.requestPermissions((Activity) view.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_AUDIO);
        }

        // Only show keyboard in portrait
        Configuration config = view.getResources().getConfiguration();
        boolean isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
        mScrollableInstrument.setVisibility(isPortrait ? View.VISIBLE : View.GONE);

        // These two fields must be set before setPages below, because the page callbacks and every
        // sample operation read them; a fresh SamplesDb is created on each setView.
        mActiveChannel = getLibrary().getActiveSong().getActiveChannel();
        mSamplesDb = new SamplesDb();

        MultiViewPager mvp = view.findViewById(R.id.sounds_detail_multiviewpager);
        float instrumentHeight = Settings.InstrumentScaleToWhiteKeyHeightInDp(Settings.getInstrumentScaleY());
        // The pager is told how much height is used outside it: the keyboard's white-key height
        // for the current vertical scale, plus 50 in the free version.
        float instrumentSpace = Settings.isFreeVersion(view.getContext()) ? 50 : 0;
        mvp.setUsedSpace(instrumentHeight + instrumentSpace);
        mvp.setPages(mLayoutPages);
    }
    /**
     * Only when the base class reports a change is a key listener added to the new instrument
     * through handleInstrumentChange.
     */
    public boolean setInstrument(Settings.Instrument value, boolean resetInstrument)
    {
        boolean changed = super.setInstrument(value, resetInstrument);
        if (changed)
            handleInstrumentChange();
        return changed;
    }
    private void handleInstrumentChange()
    {
        // Key presses play the active channel's instrument as read at press time, so sample or
        // program changes are heard at once; a release stops the same note.
        getInstrument().addOnKeyPressedListener(new KeyPressedCallback() {
            @Override
            public void OnPressed(View view, InstrumentKey key, boolean pressedState) {
                if (pressedState)
                    mSound.StartPlaySound(mActiveChannel.getInstrument(), key.Note, true);
                else
                    mSound.StopPlaySound(mActiveChannel.getInstrument(), key.Note);
            }
        });
    }

    /**
     * Each HelpInfo pairs a help text with the view IDs it points at; the samples list carries two
     * texts, one for the list and one for editing.
     */
    @Override
    protected void addHelpItems(ArrayList<HelpInfo> helpItems) {
        super.addHelpItems(helpItems);
        helpItems.add(new HelpInfo(R.string.help_sounds, new int[]{0}));    // Whole page
        helpItems.add(new HelpInfo(R.string.help_sounds_midi, new int[]{R.id.sounds_detail_midiprogram}));
        helpItems.add(new HelpInfo(R.string.help_sounds_sound, new int[]{R.id.sounds_detail_samples}));
        helpItems.add(new HelpInfo(R.string.help_sounds_samples, new int[]{R.id.sounds_detail_samples_list}));
        helpItems.add(new HelpInfo(R.string.help_sounds_edit, new int[]{R.id.sounds_detail_samples_list}));
    }

    /**
     * Rebuilds the sample-set spinner: index 0 is always "default", followed by the IDs of sets
     * whose type matches the active instrument, and the set in use is selected.
     */
    private void updateSamplesSpinner()
    {
        if (mSamplesSpinner != null) {
            ArrayList<String> entries = new ArrayList<>();
            entries.add("default");

            // Stays 0, selecting "default", when the active sound ID matches no listed set; e.g.
            // with sets A (keyboard), B (guitar), C (keyboard) and active ID C on a keyboard,
            // entries are default, A, C and curIdx becomes 2.
            int curIdx = 0;
            for (SamplesDb.SamplesInfo info : mSamplesDb.Samples) {

                // Only show samples for the current type of instrument
                if (info.Type.equals(mActiveChannel.getInstrument().getType())) {
                    if (info.SoundId.equals(mActiveChannel.getInstrument().getSoundID()))
                        curIdx = entries.size();
                    entries.add(info.SoundId);
                }
            }
            mSamplesSpinner.setEntries(entries);
            mSamplesSpinner.setSelection(curIdx);

            // A new listener is attached on every rebuild; it applies the chosen ID to all active
            // channels, then re-initializes mSound with the active channel's updated instrument
            // and reloads the file list.
            mSamplesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String soundId = mSamplesSpinner.getItemAtPosition(position);
                    setSoundId(soundId);

                    InstrumentSound sound = mActiveChannel.getInstrument();
                    mSound.init(mSamplesSpinner.getContext(), sound);
                    updateSamples(view.getContext());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }
    /**
     * Applies a program to every active channel that does not already use it, storing the changed
     * instrument and sending a program change on that instrument's MIDI channel with the program's
     * ordinal.
     */
    private void setMidiProgram(ProgramChange.MidiProgram midiProgram)
    {
        for (int channelIdx : getSong().getActiveChannelIndices())
        {
            SongChannel channel = getSong().getChannels().get(channelIdx);
            if (!channel.getInstrument().getProgram().equals(midiProgram)) {
                InstrumentSound newInstrument = channel.getInstrument().changeProgram(midiProgram);
                channel.setInstrument(newInstrument);
                mSound.getMidiEngine().sendProgramChange(newInstrument.getMidiChannel(), newInstrument.getProgram().ordinal(), 0);
            }
        }
    }
    /**
     * Same pattern as setMidiProgram but for the sound ID and without any MIDI message; channels
     * already using the ID are left alone.
     */
    private void setSoundId(String soundId)
    {
        for (int channelIdx : getSong().getActiveChannelIndices())
        {
            SongChannel channel = getSong().getChannels().get(channelIdx);
            if (!channel.getInstrument().getSoundID().equals(soundId)) {
                InstrumentSound newInstrument = channel.getInstrument().changeSoundID(soundId);
                channel.setInstrument(newInstrument);
            }
        }
    }
    /**
     * Rebuilds the file list of the active channel's set: each row is a (frequency, full path)
     * pair, the matching keys are highlighted on the keyboard, and row callbacks find their file
     * through the Integer index stored in each view's tag.
     */
    private void updateSamples(Context context)
    {
        // Cleared first so keys of the previously shown set do not stay lit; this runs even when
        // the list view is not built yet.
        getInstrument().clearHighlightedKeys();
        if(samplesListView != null) {
            final ArrayList<Pair<Float, String>> sounds = new ArrayList<>();
            InstrumentSound instrument = mActiveChannel.getInstrument();
            // Null when no stored set matches the instrument; then no files are listed and no keys
            // are highlighted.
            final SamplesDb.SamplesInfo info = mSamplesDb.findById(instrument);
            ArrayList<InstrumentKey> keysToHighlight = new ArrayList<>();

            if (info != null) {
                for (int i = 0; i < info.WavFiles.size(); i++) {
                    sounds.add(new Pair(info.WavFiles.get(i).first, new File(info.SamplesPath, info.WavFiles.get(i).second).toString()));
                    // The stored frequency is turned into a key index with SetOfKeys.FromFreq,
                    // only for highlighting.
                    int key = SetOfKeys.FromFreq(info.WavFiles.get(i).first);

                    keysToHighlight.add(new InstrumentKey(key, null));
                }
            }
            getInstrument().HighlightKeysAlt(keysToHighlight);

            // Samples can only be added to non-drum instruments whose samples are not the default ones
            if (mActiveChannel.getInstrument().getType() != Settings.Instrument.Drums
                    && !mActiveChannel.getInstrument().getSoundID().equals("default"))
                sounds.add(null);   // Add special "add frequency" entry

            // The adapter receives the list with any trailing null, which stands for the add entry
            // whose record, synthesize and import listeners are set below.
            SoundListAdapter adapter = new SoundListAdapter(context, sounds);

            adapter.setOnPlayClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    // The tag holds the row index; the size check keeps it within the set's files,
                    // which also excludes the trailing add entry.
                    Integer idx = (Integer) view.getTag();
                    if (info != null && info.WavFiles != null && info.WavFiles.size() > idx) {
                        mSound.playFile(new File(info.SamplesPath, info.WavFiles.get(idx).second));
                    }
                }
            });
            adapter.setOnMoreClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showSoundOverflowMenu(view, info);
                }
            });

            adapter.setOnNoteSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The spinner position is taken as a key index and converted to a frequency;
                    // when it equals the row's stored frequency nothing is changed.
                    float newFreq = (float)SetOfKeys.ToFrequency(i);
                    if (info != null && info.WavFiles.get((Integer)view.getTag()).first.compareTo(newFreq) != 0) {
                        // Plays the chosen key on the preview keyboard instrument so the new pitch
                        // is heard before the sample's frequency is changed.
                        mSound.PlayChord(mInstrument, new SetOfKeys("", new int[]{i}), 0.5f, 0);

                        InstrumentSound sound = mActiveChannel.getInstrument();
                        mSound.unregisterSound(sound); // Make sure the old sample is not cached
                        // The row index comes from the view tag; here the list is rebuilt before
                        // mSound.init reloads the set.
                        mSamplesDb.changeFrequency(info, (Integer) view.getTag(), newFreq);
                        updateSamples(view.getContext());
                        // Initialize sound again
                        mSound.init(view.getContext(), sound);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) { }
            });
            adapter.setOnRecordNewSampleListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRecording();
                }
            });
            adapter.setOnSynthesizeNewSampleListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    showSynthesisPopup();
                }
            });
            adapter.setOnImportSampleListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    showImportSamplePopup();
                }
            });

            samplesListView.setAdapter(adapter);
        }
    }
    /**
     * Offers edit and delete for one file, whose index is read from the more button's tag when an
     * item is picked.
     */
    private void showSoundOverflowMenu(final View moreButton, final SamplesDb.SamplesInfo info)
    {

        PopupMenu popupMenu = new PopupMenu(moreButton.getContext(), moreButton);

        popupMenu.getMenuInflater().inflate(R.menu.song_sound_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuitem) {
                if (menuitem.getItemId() == R.id.songsound_edit) {
                    final Integer idx = (Integer) moreButton.getTag();
                    final String wavFile = info.WavFiles.get(idx).second;
                    try {
                        // getSamples(0) is what the editor shows, and the file is closed in
                        // finally even when reading fails.
                        WavFileIn waveFileIn = new WavFileIn(new File(info.SamplesPath, wavFile));

                        short[] waveForm;
                        try {
                            waveForm = waveFileIn.getSamples(0);
                        } finally {
                            waveFileIn.Close();
                        }
                        waveEditorPopup = new WaveEditorPopup(moreButton.getContext(), waveForm);

                        // On truncate the file is cut to the editor's start and stop indices; a
                        // failed truncate only shows a message, and mSound is re-initialized and
                        // the list rebuilt in either case.
                        waveEditorPopup.setTruncateListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                InstrumentSound sound = mActiveChannel.getInstrument();
                                mSound.unregisterSound(sound); // Make sure old file is not cached

                                if (!mSamplesDb.truncate(info, idx, waveEditorPopup.getStartIndex(), waveEditorPopup.getStopIndex())) {
                                    Toast.makeText(getView().getContext(), R.string.sounds_truncatefailed, Toast.LENGTH_LONG).show();
                                }

                                // Initialize sound again
                                mSound.init(getView().getContext(), sound);
                                updateSamples(getView().getContext());
                            }

                        });
                        waveEditorPopup.show();
                    } catch (IOException e) {
                        // Opening or reading the file failed; the menu item still counts as
                        // handled.
                        e.printStackTrace();
                        Toast.makeText(getView().getContext(), R.string.file_could_not_be_read, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                else if (menuitem.getItemId()== R.id.songsound_delete)
                {
                    // Delete asks for no confirmation: after the instrument is unregistered from
                    // mSound, the file at the tagged index is removed at once.
                    Integer idx = (Integer) moreButton.getTag();

                    InstrumentSound sound = mActiveChannel.getInstrument();
                    mSound.unregisterSound(sound);

                    mSamplesDb.deleteSamples(info, idx);
                    updateSamples(moreButton.getContext());
                    // Initialize sound again
                    mSound.init(getView().getContext(), sound);
                    return true;
                }
                // Items other than edit and delete are left unhandled.
                return false;
            }
        });

        popupMenu.show();
    }
    /**
     * Rebuilds the program spinner for the active instrument type; it is hidden for drums, and its
     * entries are the title-cased names of that type's programs.
     */
    private void updateProgramSpinner()
    {
        if (mMidiProgramSpinner != null) {
            Settings.Instrument instrumentType = mActiveChannel.getInstrument().getType();
            mMidiProgramSpinner.setVisibility(instrumentType == Settings.Instrument.Drums ? View.GONE : View.VISIBLE);
            // The listener is removed while entries and selection are reset, so repopulating does
            // not pass through setMidiProgram; a new listener is attached afterwards.
            mMidiProgramSpinner.setOnItemSelectedListener(null);
            if (InstrumentSound.MidiPrograms.containsKey(instrumentType)) {
                ProgramChange.MidiProgram[] programs = InstrumentSound.MidiPrograms.get(instrumentType);
                String[] entries = new String[programs.length];
                // Stays -1 when the active program is not among the type's programs; if the type
                // has no program list, the spinner keeps its previous entries.
                int curIndex = -1;
                ProgramChange.MidiProgram curProgram = mActiveChannel.getInstrument().getProgram();
                for (int i=0; i<entries.length; i++) {
                    entries[i] = Utils.titleCase(programs[i].toString());
                    if (curProgram.equals(programs[i]))
                        curIndex = i;
                }
                mMidiProgramSpinner.setEntries(entries);
                mMidiProgramSpinner.setSelection(curIndex);
            }
            mMidiProgramSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Settings.Instrument instrumentType = mActiveChannel.getInstrument().getType();
                    ProgramChange.MidiProgram[] programs = InstrumentSound.MidiPrograms.get(instrumentType);
                    // The position is checked against the programs of the type that is active at
                    // selection time.
                    if (position >= 0 && position < programs.length)
                        setMidiProgram(programs[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }
    /**
     * Imports an audio file into the active set: the file is read, rejected if unreadable or too
     * long, its pitch estimated, and it is stored at that frequency.
     */
    private void showImportSamplePopup() {
        // Browsing starts at the external storage root and lists only .wav, .ogg and .mp3 files.
        File path = Environment.getExternalStorageDirectory();
        SelectFileDialog sfd = new SelectFileDialog(getView().getContext(), path);
        sfd.setFileEndsWith(".wav", ".ogg", ".mp3");
        sfd.addFileListener(new SelectFileDialog.FileSelectedListener() {
            public void fileSelected(File selectedPath) {
                try {
                    InstrumentSound sound = mActiveChannel.getInstrument();
                    // Files are only added to a set other than "default"; for "default" the
                    // selection is ignored with no message.
                    if (!sound.getSoundID().equals("default"))
                    {
                        IReadAudio audio = Audio.readAudio(selectedPath);
                        short[] sample = audio.getSamples(0);

                        if (sample == null) {
                            Toast.makeText(getView().getContext(), R.string.file_could_not_be_read, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Make sure the sample is not too long
                        if ((double)sample.length / audio.getSampleRate() > SampleDuration)
                        {
                            // E.g. 264600 samples at 44100 Hz last 6 s, over the 5-second
                            // SampleDuration, so the file is refused; exactly 5 s is accepted.
                            Toast.makeText(getView().getContext(), R.string.sounds_sample_too_long, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Get median frequency
                        ArrayList<Dsp.DspNote> notes = NoteFinder.findNotes(sample, audio.getSampleRate());
                        // The key of the first note NoteFinder returns is used, falling back to
                        // key 0 when no note is found; the frequency saved with the file is that
                        // key's frequency.
                        int medianMidiKey = 0;
                        if (notes.size() > 0)
                            medianMidiKey = notes.get(0).Note;
                        float freq = (float)SetOfKeys.ToFrequency(medianMidiKey);

                        mSound.unregisterSound(sound); // Make sure old samples are not cached

                        // Add samples
                        mSamplesDb.addSamples(sound.getType(), sound.getSoundID(), freq, audio.getSampleRate(), sample, sample.length);

                        // Initialize the samples and create tone objects
                        mSound.init(getView().getContext(), sound);
                        updateSamples(getView().getContext());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getView().getContext(), R.string.file_could_not_be_read, Toast.LENGTH_LONG).show();
                }
            }
        });
        // The dialog is built only after the listener is registered, and is titled as an import.
        Dialog dlg = sfd.createFileDialog();
        dlg.setTitle(R.string.text_import);
        dlg.show();
    }
    /**
     * Synthesizes a sample; on finish it is stored at the popup's frequency and
     * SynthSoundPopup.SampleRate, but only when the active set is not "default".
     */
    private void showSynthesisPopup() {

        final SynthSoundPopup popup = new SynthSoundPopup(getView().getContext(), mSound, getView().getResources().getString(R.string.synthesize));
        popup.setOnFinishedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float freq = popup.getFrequency();

                InstrumentSound sound = mActiveChannel.getInstrument();
                if (!sound.getSoundID().equals("default")) {
                    mSound.unregisterSound(sound); // Make sure old file is not cached

                    short[] sample = popup.getScaledData();

                    // The whole scaled buffer is stored: its full length is passed as the sample
                    // count.
                    mSamplesDb.addSamples(sound.getType(), sound.getSoundID(), freq, SynthSoundPopup.SampleRate, sample, sample.length);

                    // Initialize sound again
                    mSound.init(getView().getContext(), sound);
                    updateSamples(getView().getContext());
                }
            }

        });
        popup.show();
    }
    /**
     * Opens the record popup and starts a LiveAnalysisWorker that fills mStorageSink from mSound's
     * AudioRecord; the popup's finish button stops the worker, which then runs the finished
     * listener.
     */
    private void startRecording()
    {
        final RecordSoundPopup popup = new RecordSoundPopup(getView().getContext(), getView().getResources().getString(R.string.record_sample));
        popup.setOnFinishedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSampleRecorder.stop(); // Stop recording
            }
        });
        popup.show();
        AudioRecord audioRecord = mSound.getAudioRecord();

        try {
            // The buffer holds SampleDuration seconds at the recorder's rate: 44100 Hz times 5
            // gives 220500 shorts, and an OutOfMemoryError here is caught below.
            mStorageSink = new short[(int)((double)audioRecord.getSampleRate() * SampleDuration)];
            // The worker writes into this buffer and reports how far it has filled it through
            // getStorageSinkOffset().
            mSampleRecorder = new LiveAnalysisWorker(audioRecord, 2048, mStorageSink, true);
            mSampleRecorder.setThreshold(Settings.getMicrophoneThreshold());
            mSampleRecorder.setProgressListener(new LiveAnalysisWorker.WaveAnalysisListener() {
                @Override
                public void OnWorkerProgress(ResponsePackage responsePackage) {
                    if (mStorageSink != null && popup != null && mSampleRecorder != null) {
                        // The last written value is at the offset minus one; Math.max keeps index
                        // 0 when nothing has been written yet, and the waveform is drawn up to the
                        // current offset.
                        final short lastVal = mStorageSink[Math.max(0, mSampleRecorder.getStorageSinkOffset() - 1)];
                        popup.updateVolume((short) Math.abs(lastVal), (short) 8000);
                        popup.updateWaveForm(mStorageSink, mSampleRecorder.getStorageSinkOffset(), mStorageSink.length);
                    }
                }
            });
            // A worker stopped by the popup, by pause or by deactivation still reaches here; only
            // a cancelled worker skips storing, and the popup is closed in both cases.
            mSampleRecorder.setFinishedListener(new LiveAnalysisWorker.FinishedListener() {
                @Override
                public void onFinished(boolean hasNewNote) {
                    if (!mSampleRecorder.isCancelled())
                        stopRecording();
                    popup.close();
                }
            });

            // Runs on AsyncTask's thread pool executor instead of the default serial one, so the
            // recording does not wait behind other tasks.
            mSampleRecorder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (OutOfMemoryError ex)
        {
            // Allocation failed, so the popup is closed and no recording runs.
            Toast.makeText(getView().getContext(), R.string.out_of_memory, Toast.LENGTH_LONG).show();
            popup.close();
        }
    }
    /**
     * Stores what was recorded: estimates the pitch from the buffer, adds the sample to the active
     * set, reloads mSound and the list, then plays the found key as feedback.
     */
    private void stopRecording()
    {
        if (mSampleRecorder != null) {
            // Get median frequency
            ArrayList<Dsp.DspNote> notes = NoteFinder.findNotes(mStorageSink, mSampleRecorder.getSampleRate());
            // Same first-note rule as import, with key 0 when no note is found.
            int medianMidiKey = 0;
            if (notes.size() > 0)
                medianMidiKey = notes.get(0).Note;
            float freq = (float)SetOfKeys.ToFrequency(medianMidiKey);

            InstrumentSound sound = mActiveChannel.getInstrument();
            // Only the first getStorageSinkOffset() values are stored, so a recording stopped
            // after 2 s at 44100 Hz saves 88200 samples; nothing is saved to the "default" set.
            if (!sound.getSoundID().equals("default")) {
                mSound.unregisterSound(sound); // Make sure old file is not cached

                // Add samples
                mSamplesDb.addSamples(sound.getType(), sound.getSoundID(), freq, mSampleRecorder.getSampleRate(), mStorageSink, mSampleRecorder.getStorageSinkOffset());

                // Initialize the samples and create tone objects
                mSound.init(getView().getContext(), sound);
                updateSamples(getView().getContext());


                // Play the found frequency to give user feedback
                mSound.PlayChord(mInstrument, new SetOfKeys("", new int[]{medianMidiKey}), 0.5f, 0);

                // Cleared only after storing, which makes later onPause and onActiveChanged calls
                // skip stop().
                mSampleRecorder = null;
            }
        }
    }
    /**
     * Every channel operation here reads the library's active song at call time rather than a
     * stored reference.
     */
    public Song getSong() { return getLibrary().getActiveSong(); }
}
