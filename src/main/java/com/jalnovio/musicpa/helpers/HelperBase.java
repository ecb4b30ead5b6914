/*
 * Base class for the helpers behind each screen of the music app; subclasses override hooks such
 * as addHelpItems, getHelperType and handleBackPress. A helper is set up with init and setLibrary
 * before setView, because setView reads the library's active song and uses the Sound object.
 * setView then prepares the sound engine, MIDI status handling, ad banner, menu visibility and the
 * scrollable instrument. The active song of the shared Library feeds the info panel, the
 * step-by-step help overlay, and onHandleExport, which writes the song to MIDI, MusicXML, PDF or
 * rendered audio and hands the file to another app through an intent.
 */
package com.jalnovio.musicpa.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.controls.PleaseWaitPopup;
import com.jalnovio.base.controls.TransparentView;
import com.jalnovio.musicpa.controls.SlidingSongInfoPanel;
import com.jalnovio.musicpa.controls.UpgradeNowPopup;
import com.jalnovio.musicpa.data.Clipboard;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.io.AudioFile;
import com.jalnovio.musicpa.data.worker.SaveSongWorker;
import com.jalnovio.musicpa.instruments.FallingNotes;
import com.jalnovio.musicpa.instruments.IInstrument;
import com.jalnovio.musicpa.instruments.ScrollableInstrument;
import com.jalnovio.musicpa.sound.MidiEngineStatusListener;
import com.jalnovio.musicpa.sound.Sound;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class HelperBase {

    /**
     * Kinds of helper that getHelperType reports; the base class reports Unknown and subclasses
     * return their own kind.
     */
    public enum HelperType {
        Unknown,
        Song,
        Rhythm,
        Lead,
        Tools
    }

    boolean mInstantiatePages = true;
    private Library mLibrary;
    private boolean mActive;
    private Activity mActivity;
    protected Sound mSound;
    Clipboard mClipboard;
    private Menu mMenu;
    /**
     * Handler() with no argument is bound to the Looper of the thread that constructs this helper,
     * so posted work runs on that thread.
     */
    protected Handler handler = new Handler();
    private View mView;
    ScrollableInstrument mScrollableInstrument;
    SlidingSongInfoPanel mSlidingPanel;
    private TransparentView mHelpOverlay;
    /**
     * Position in the help list shown on the overlay; showHelpScreen resets it to 0 and each tap
     * on the overlay moves it forward one.
     */
    private int mHelpIndex = 0;

    public void setInstantiatePages(boolean instantiatePages) {
        mInstantiatePages = instantiatePages;
    }

    public void setMenu(Menu menu) {
        mMenu = menu;

        setMenuItemVisibility();
    }

    public void init(Sound sound, Clipboard clipboard, Activity activity) {
        mSound = sound;
        mClipboard = clipboard;
        mActivity = activity;
    }

    /**
     * onActiveChanged fires only when the state actually flips, so calling setActive(true) twice
     * notifies once.
     */
    public void setActive(boolean active) {
        if (mActive != active) {
            mActive = active;
            onActiveChanged(active);
        }
    }

    public void onPause() {
        // Overridden
    }

    /**
     * Becoming active refreshes the info panel so it shows the current song; becoming inactive
     * does nothing here.
     */
    protected void onActiveChanged(boolean active) {
        if (active) {
            updateInfoPanel();
        }
    }

    /**
     * Builds one track per active channel by reading the active section at that channel index and
     * casting each entry to NoteTrack.
     */
    ArrayList<NoteTrack> getAllTracks() {
        Song song = getLibrary().getActiveSong();
        ArrayList<NoteTrack> tracks = new ArrayList<>();
        for (int channelIdx : song.getActiveChannelIndexList()) {
            tracks.add((NoteTrack) song.getActiveSection().get(channelIdx));
        }
        return tracks;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Needs init and setLibrary to have been called first, since it reads the active song and uses
     * mSound.
     */
    public void setView(View view) {

        // Each active track's instrument is loaded into the sound engine before MIDI is started.
        for (NoteTrack track : getAllTracks()) {
            mSound.init(view.getContext(), track.getInstrument());
        }
        mSound.initMidi();
        // Clears any MIDI input listener left by another helper.
        mSound.getMidiEngine().setMidiInputListener(null);

        // Whenever a MIDI device connects or disconnects, the menu is refreshed so the MIDI-only
        // items appear or disappear.
        mSound.getMidiEngine().setStatusListener(new MidiEngineStatusListener() {
            @Override
            public void onMidiOutputConnected() {
                setMenuItemVisibility();
            }

            @Override
            public void onMidiInputConnected() {
                setMenuItemVisibility();
            }

            @Override
            public void onMidiDisconnected() {
                setMenuItemVisibility();
            }
        });

        initAdBanner(view, R.id.adbanner);

        setMenuItemVisibility();

        // mView and mScrollableInstrument are stored only after the banner and menu setup above,
        // so that menu pass sees the instrument held before this call.
        mView = view;
        mScrollableInstrument = (ScrollableInstrument) view.findViewWithTag("keyboard");

        // Only set the instrument if we're on the right view then
        if (mScrollableInstrument != null && getLibrary().getActiveSong().getActiveChannelIndices().length > 0) {
            // Find the first channel in the active section
            SongChannel channel = getLibrary().getActiveSong().getChannels().get(getLibrary().getActiveSong().getActiveChannelIndices()[0]);
            // Only the first active channel's instrument is applied; false keeps an instrument of
            // the same type without rebuilding it.
            setInstrument(channel.getInstrument().getType(), false);
        }

        updateInfoPanel();
    }

    /**
     * Does nothing until setMenu has supplied a menu; it runs again from setMenu, setView and the
     * MIDI status callbacks.
     */
    private void setMenuItemVisibility() {
        if (mMenu != null) {
            // Both MIDI settings items are shown only while the engine reports a MIDI device.
            mMenu.findItem(R.id.application_settings_midi_on)
                    .setVisible(mSound.getMidiEngine().hasMidiDevice());
            mMenu.findItem(R.id.application_settings_midi_noteon_only)
                    .setVisible(mSound.getMidiEngine().hasMidiDevice());

            IInstrument instr = getInstrument();
            if (instr != null) {
                // Left-handed layout is offered for Guitar, BassGuitar and Drums; glissando for
                // Keyboard and Custom1; instrument size for every type except Drums.
                mMenu.findItem(R.id.application_settings_lefthanded)
                        .setVisible(instr.getType().equals(Settings.Instrument.Guitar) ||
                                instr.getType().equals(Settings.Instrument.BassGuitar) ||
                                instr.getType().equals(Settings.Instrument.Drums)
                        );
                mMenu.findItem(R.id.application_settings_glissando)
                        .setVisible(instr.getType().equals(Settings.Instrument.Keyboard) ||
                                instr.getType().equals(Settings.Instrument.Custom1));
                mMenu.findItem(R.id.application_settings_instrumentsize)
                        .setVisible(instr.getType().equals(Settings.Instrument.Drums) ? false : true);
            } else {
                // With no scrollable instrument on the current view, all three instrument-specific
                // items are hidden.
                mMenu.findItem(R.id.application_settings_lefthanded)
                        .setVisible(false);
                mMenu.findItem(R.id.application_settings_glissando)
                        .setVisible(false);
                mMenu.findItem(R.id.application_settings_instrumentsize)
                        .setVisible(false);
            }
        }
    }

    /**
     * A view without a banner of that id is left alone; in the free version the banner loads an ad
     * tagged with music keywords, otherwise it is hidden with GONE so it takes no layout space.
     */
    private void initAdBanner(View view, int adBannerId) {
        AdView adBanner = (AdView) view.findViewById(adBannerId);
        boolean adVisible = Settings.isFreeVersion(view.getContext());
        if (adBanner != null) {
            if (adVisible) {
                AdRequest.Builder builder = new AdRequest.Builder();

                for (String keyword : new String[] {
                        "music",
                        "keyboard",
                        "piano",
                        "guitar",
                        "drums",
                        "percussion",
                        "sheet music",
                        "midi",
                }) {
                    builder.addKeyword(keyword);
                }

                adBanner.loadAd(builder.build());
            }
            else {
                adBanner.setVisibility(View.GONE);
            }
        }
    }

    public void setLibrary(Library library) {
        mLibrary = library;
    }

    public Library getLibrary() {
        return mLibrary;
    }

    /**
     * Returns the name of the active section of the active song
     * @return name of the active section
     */
    String getSectionTitle() {
        // Looks the section up on the active song by its active section index.
        return mLibrary.getActiveSong().get(mLibrary.getActiveSong().getActiveSectionIdx()).getName().toString();
    }

    protected Menu getMenu() {
        return mMenu;
    }

    public View getView() {
        return mView;
    }

    /**
     * Assumes setView found a scrollable instrument; unlike getInstrument, there is no null check.
     */
    FallingNotes getFallingNotes() {
        return mScrollableInstrument.getFallingNotes();
    }

    public IInstrument getInstrument() {
        // Returns null on views with no view tagged "keyboard".
        return mScrollableInstrument != null ? mScrollableInstrument.getInstrument() : null;
    }

    /**
     * Set the instrument without forcing it to be re-created.
     * @param instr The type of instrument to set.
     */
    public void setInstrument(Settings.Instrument instr) {
        setInstrument(instr, false);
    }

    /**
     * Set the instrument.
     * @param instr The type of instrument to set.
     * @param forceCreate If true then always create the instrument, completely (re)initializing it
     */
    public boolean setInstrument(Settings.Instrument instr, boolean forceCreate) {
        // Requires a scrollable instrument on the current view; the options menu is invalidated
        // even when nothing changed.
        boolean changed = mScrollableInstrument.setInstrument(instr, forceCreate);
        getActivity().invalidateOptionsMenu();

        // Scrolls back to the default base only when the instrument was actually replaced, so
        // re-selecting the same type keeps the scroll position.
        if (changed)
            mScrollableInstrument.scrollToDefaultBase();

        return changed;
    }

    private Activity getActivity() {
        return mActivity;
    }

    /**
     * Returns true when every active channel has an instrument equal to that of the first active
     * channel; with zero or one active channel the loop never runs and the result is true.
     */
    boolean channelsHaveOneInstrument(Song song) {
        int[] chnls = song.getActiveChannelIndices();
        boolean sameInstr = true;
        // Compare against the first active channel
        InstrumentSound instr = song.getChannels().get(chnls.length > 0 ? chnls[0] : 0).getInstrument();

        for (int i=1; i<chnls.length; i++) {
            InstrumentSound p = song.getChannels().get(chnls[i]).getInstrument();
            if (!instr.equals(p)) {
                sameInstr = false;
                break;
            }
        }
        return sameInstr;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Called when the BACK button is pressed.
     * @return true if the back press was handled here. Default is false
     */
    public boolean handleBackPress() {
        return false;
    }

    public boolean onHomeScreen() {
        return true;
    }

    public HelperType getHelperType() {
        return HelperType.Unknown;
    }

    /**
     * Refreshes immediately so the newly attached panel shows the current song and help text.
     */
    public void setInfoPanel(SlidingSongInfoPanel infoPanel) {
        mSlidingPanel = infoPanel;
        updateInfoPanel();
    }

    public void setHelpOverlay(TransparentView overlay) {
        mHelpOverlay = overlay;
    }

    /**
     * Requires setHelpOverlay and setView to have been called; each tap on the overlay moves to
     * the next help item, and after the last one the overlay is cleared.
     */
    public void showHelpScreen() {
        final ArrayList<HelpInfo> helpList = new ArrayList<>();
        // The list is filled by the subclass's addHelpItems; the base version leaves it empty,
        // which clears the overlay at once.
        this.addHelpItems(helpList);

        mHelpIndex = 0;

        mHelpOverlay.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
                mHelpIndex++;
                updateTransparentView(helpList);
            }});

        updateTransparentView(helpList);
    }

    /**
     * The panel shows only the first help item's text resource; a resource id of 0 or an empty
     * list gives an empty tool-info string.
     */
    void updateInfoPanel() {
        Song song = getLibrary().getActiveSong();

        if (mSlidingPanel != null) {
            mSlidingPanel.setSong(song);

            // If available, show the first help information
            ArrayList<HelpInfo> helpList = new ArrayList<>();
            this.addHelpItems(helpList);

            if (helpList.size() > 0 && helpList.get(0).getTextResource() != 0) {
                mSlidingPanel.setToolInfo(mSlidingPanel.getResources().getString(helpList.get(0).getTextResource()));
            } else {
                mSlidingPanel.setToolInfo("");
            }
        }
    }

    /**
     * Create a combined rectangle of all the view resources specified and set this on the transparent view
     * @param helpList The list of information for the current section being viewed
     */
    private void updateTransparentView(ArrayList<HelpInfo> helpList) {

        // Past the end of the list, or with a null list, the overlay is cleared with null
        // rectangle and text.
        if (helpList != null && mHelpIndex < helpList.size()) {

            HelpInfo helpInfo = helpList.get(mHelpIndex);

            // Accumulate the combined dimensions of the resources specified
            Rect transparencyRect = new Rect();
            for (int r : helpInfo.getResources()) {
                View v;
                // A resource id of 0 stands for the helper's whole view rather than a child view.
                if (r == 0) {
                    v = getView();
                } else {
                    v = getView().findViewById(r);
                }

                if (v != null) {
                    // Views that are missing or not fully on screen add an empty rectangle, so
                    // they do not widen the union.
                    transparencyRect.union(getViewRect(v, true));
                }
            }

            // Move to the next entry if no rectangle present
            if (transparencyRect.isEmpty()) {
                // Recursion skips help items whose views are all off screen; it stops either at a
                // non-empty item or past the end, where the overlay is cleared.
                mHelpIndex++;
                updateTransparentView(helpList);
            } else {
                // Inflate the rectangle to add a small border
                BaseUtils.inflate(transparencyRect, 4);

                // A non-zero text resource wins over the item's plain text.
                if (helpInfo.getTextResource() != 0)
                    mHelpOverlay.setInfo(transparencyRect, mView.getResources().getString(helpInfo.getTextResource()));
                else
                    mHelpOverlay.setInfo(transparencyRect, helpInfo.getText());
            }
        }
        else {
            mHelpOverlay.setInfo(null, null);
        }
    }

    /**
     * Calculates the rectangle of the specified view relative to the help overlay.
     * @param view The view whose transparent region is to be calculated
     * @param mustBeCompletelyVisible If true then the view must be completely within the screen bounds; otherwise return an empty rectangle
     */
    private Rect getViewRect(View view, boolean mustBeCompletelyVisible) {
        // Need to calculate the left-top of the overlay
        int oLoc[] = new int[2];
        // The overlay's own screen position is subtracted later so the rectangle is expressed in
        // overlay coordinates.
        mHelpOverlay.getLocationOnScreen(oLoc);

        // Get the view's visible rect
        Rect rect = new Rect();
        view.getLocalVisibleRect(rect);

        final Point size = BaseUtils.getScreenSize(view.getContext());

        // Now check the view's top-left relative to the screen
        int vloc[] = new int[2];
        // Example: overlay at (0,50), view at (100,200), visible rect (0,0,300,80) on a 1080x1920
        // screen; the view fits, so it is shifted by (100,150) to (100,150,400,230).
        view.getLocationOnScreen(vloc);

        // If an entire view rectangle is not visible and flag specified then return an empty rectangle
        if (mustBeCompletelyVisible &&
                (vloc[0] < 0 ||
                vloc[0] + rect.width() > size.x ||
                vloc[1] < 0 ||
                vloc[1] + rect.height() > size.y)) {

            // With the flag set, a view sticking out past any screen edge gives an empty rectangle
            // even if part of it shows.
            rect = new Rect();
        }
        // At least a part of the view rectangle is visible so set up our rectangle
        else if (vloc[0] + rect.width() >= 0 &&
                vloc[0] <= size.x &&
                vloc[1] + rect.height() >= 0 &&
                vloc[1] <= size.y) {

            // The local visible rect is moved by the gap between the view's and the overlay's
            // screen positions.
            rect.left += vloc[0] - oLoc[0];
            rect.right += vloc[0] - oLoc[0];
            rect.top += vloc[1] - oLoc[1];
            rect.bottom += vloc[1] - oLoc[1];
        }
        else {
            // The view lies wholly off screen, so nothing is highlighted.
            rect = new Rect();
        }

        return rect;
    }

    protected void addHelpItems(ArrayList<HelpInfo> helpList) {
        // Overridden
    }

    /**
     * The base helper never asks for a refresh; subclasses can answer per refresh type.
     */
    public boolean refreshNeeded(String refreshType) {
        return false;
    }

    /**
     * Handles the export menu options.
     * @param song The song to export
     * @param item The menu item selected
     * @return True if the menu item was handled in, false if it was not
     */
    boolean onHandleExport(final Song song, MenuItem item) {
        // Stays true for every recognised export item, including when an export fails or an
        // upgrade prompt is shown; only unknown items, and PDF below KitKat, return false.
        boolean exportHandled = true;

        // The title is sanitised for use as a file name; "song" is passed as the fallback.
        String sanitizeTitle = BaseUtils.safeSanitize(song.getTitle(), "song");

        if (item.getItemId() == R.id.song_menu_export_midi) {
            // Get the name of the output file, just append ".mid" extension
            File midiOutputFile = new File(song.getDir(), sanitizeTitle + ".mid");

            // If the file doesn't exist then generate it now
            if (! midiOutputFile.exists()) {
                // An existing .mid file is reused, so edits made after the first export are not
                // written into it.
                song.toMidi().save(midiOutputFile);
            }

            startShareActivity(midiOutputFile, "audio/midi");
        } else if (item.getItemId()==R.id.song_menu_export_musicxml) {
            // Get the name of the output file, just append ".xml" extension
            File xmlOutputFile = new File(song.getDir(), sanitizeTitle + ".xml");

            // Always (re)generate the file
            if (! false) {
                String xml = song.serializeToMusicXml();
                // Save to disk
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(xmlOutputFile);
                    OutputStreamWriter writer = new OutputStreamWriter(stream);
                    writer.write(xml);
                    writer.close();

                    // Sharing starts only after the XML is written; on an IOException the stack
                    // trace is printed and nothing is shared.
                    startShareActivity(xmlOutputFile, "application/vnd.recordare.musicxml+xml");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (item.getItemId() == R.id.song_menu_export_pdf) {
            // Get the name of the output file, just append ".pdf" extension
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File pdfOutputFile = new File(song.getDir(), sanitizeTitle + ".pdf");

                // The PDF path is taken only on KitKat and above; older devices fall through with
                // exportHandled set to false.
                song.saveSheetPdf(getView().getContext(), pdfOutputFile);
                startShareActivity(pdfOutputFile, "application/pdf");
            } else {
                exportHandled = false;
            }
        } else if (item.getItemId() == R.id.song_menu_export_wav ||
                item.getItemId() == R.id.song_menu_export_m4a) {
            // Audio export is open in developer mode or the paid version; the free version gets an
            // upgrade prompt instead.
            if (Settings.isDeveloperMode() || ! Settings.isFreeVersion(getView().getContext())) {
                final PleaseWaitPopup popup = new PleaseWaitPopup(getView().getContext(), (String) item.getTitle(), null, 1, true);

                // The M4A item selects the MP4 audio MIME type; the WAV item gets the wave type.
                String mimeType = (item.getItemId() == R.id.song_menu_export_m4a) ? AudioFile.MimeTypeMp4A_LATM : AudioFile.MimeTypeWave;

                // Render the song to an audio file in the background
                final SaveSongWorker saveSongWorker = new SaveSongWorker(song.getDir(), sanitizeTitle, mimeType, mSound);
                saveSongWorker.setListener(new SaveSongWorker.SaveWorkerListener() {
                    @Override
                    public void onNewTask(String title, int nSteps) {
                        popup.setTitle(title);
                        // About ten percent extra steps are reserved so the bar starts
                        // part-filled: with nSteps 100 the bar has 110 steps and starts at 10.
                        popup.setNumSteps(nSteps + nSteps / 10);
                        popup.setProgress(nSteps / 10);
                    }

                    @Override
                    public void onProgress(int progress) {
                        // Keeps the same offset: 110 / 11 is 10, so worker progress 50 shows as 60
                        // of 110.
                        popup.setProgress(progress + popup.getNumSteps() / 11);
                    }

                    @Override
                    public void onFinished(boolean status, File outputFile, String mimeType) {

                        // The file is shared only on success, but the popup closes in both cases.
                        if (status) {
                            startShareActivity(outputFile, mimeType);
                        }

                        popup.close();
                    }
                });

                // Cancelling the popup cancels the worker; the worker still reports through
                // onFinished, which closes the popup.
                popup.setOnCancelListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveSongWorker.cancel();
                    }
                });

                // The worker is started before the popup is shown, so the listener may call the
                // popup first.
                saveSongWorker.execute(song);
                popup.show();
            } else {
                final int resId = item.getItemId() == R.id.song_menu_export_wav ? R.string.song_export_wav :
                        R.string.song_export_m4a;

                UpgradeNowPopup upgradeNowPopup = new UpgradeNowPopup(getView().getContext(), getView().getResources().getString(resId));
                upgradeNowPopup.show();
            }
        } else {
            exportHandled = false;
        }

        return exportHandled;
    }

    /**
     * The file goes out as a FileProvider content URI with read permission granted, so the
     * receiving app can open it without storage access.
     */
    private void startShareActivity(File outputFile, String mimeType) {
        try {
            Intent viewDoc = new Intent(Intent.ACTION_SEND);

            viewDoc.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Uri finalFile = FileProvider.getUriForFile(getView().getContext(), "com.britevio.musicpa.free", outputFile);
            viewDoc.putExtra(Intent.EXTRA_STREAM, finalFile);

            viewDoc.setType(mimeType);

            List<ResolveInfo> resInfoList = getView().getContext().getPackageManager()
                    .queryIntentActivities(viewDoc, PackageManager.MATCH_DEFAULT_ONLY);
            // The intent is started only if at least one activity can handle it; otherwise nothing
            // happens and nothing is reported.
            if (resInfoList.size() > 0) {
                getView().getContext().startActivity(viewDoc);
            }
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like startShareActivity, but opens the file for viewing: the URI is set as the intent data
     * together with the MIME type instead of as a stream extra.
     */
    void startViewActivity(File outputFile, String mimeType) {
        try {
            Intent viewDoc = new Intent(Intent.ACTION_VIEW);

            viewDoc.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Uri finalFile = FileProvider.getUriForFile(getView().getContext(), "com.britevio.musicpa.free", outputFile);

            viewDoc.setDataAndType(finalFile, mimeType);

            List<ResolveInfo> resInfoList = getView().getContext().getPackageManager()
                    .queryIntentActivities(viewDoc, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfoList.size() > 0) {
                getView().getContext().startActivity(viewDoc);
            }
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
