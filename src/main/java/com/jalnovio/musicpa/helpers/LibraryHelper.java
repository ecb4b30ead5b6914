/*
 * Drives the song library screen: setView wires the import, play, save, delete, revert,
 * sheet-music and share controls and the song list to the shared Library, and the
 * LibraryModifiedListener callbacks keep the list and buttons in step as songs are added, saved,
 * modified, deleted or made active. Playback runs through one PlaySongWorker, which is stopped on
 * pause, on deactivation and on every change of active song, and whose drum tracks are invalidated
 * on reactivation, save, modify and song change. setView fills the list from getLibrary(), and
 * setLibrary is where this helper registers for library events.
 */
package com.jalnovio.musicpa.helpers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.ToggleButton;
import android.widget.Toast;

import com.jalnovio.base.controls.EditTextPopup;
import com.jalnovio.base.controls.SelectFileDialog;
import com.jalnovio.base.controls.YesNoPopup;
import com.jalnovio.musicpa.controls.SongListAdapter;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.worker.PlaySongWorker;
import com.leff.midi.MidiFile;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.SingleMediaScanner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LibraryHelper extends HelperBase implements Library.LibraryModifiedListener {

    /**
     * Created once, on the first setView, and reused on later calls, so its playing state carries
     * over a rebuilt view; it stays null before that, which is why the lifecycle callbacks check
     * it.
     */
    PlaySongWorker mPlaySongWorker;

    ToggleButton mPlayButton;
    ProgressBar mPreparingBar;
    Button mDeleteButton;
    Button mRevertChangesButton;
    Button mSheetMusicButton;
    Button mSaveButton;
    Button mShareButton;
    ListView listView;

    public LibraryHelper() {
        super();
    }

    @Override
    protected void onActiveChanged(boolean newValue) {
        super.onActiveChanged(newValue);
        // Hiding the helper stops playback; showing it again invalidates the worker's drum tracks,
        // the same step taken when a song is saved, modified or made active.
        if (newValue == false) {
            if (mPlaySongWorker != null)
                mPlaySongWorker.stop();
        }
        else {
            if (mPlaySongWorker != null)
                mPlaySongWorker.invalidateDrumTracks();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlaySongWorker != null)
            mPlaySongWorker.stop();
    }

    @Override
    public void setView(final View view) {
        super.setView(view);
        // Lazy creation: a second setView keeps the existing worker instead of starting a new one.
        if (mPlaySongWorker == null)
            mPlaySongWorker = new PlaySongWorker(view.getContext(), mSound);
        Space spaceBeforeImportButton = (Space)view.findViewById(R.id.library_detail_import_space);
        // In the free version both the import button and the spacer before it are removed from the
        // layout.
        spaceBeforeImportButton.setVisibility(Settings.isFreeVersion(view.getContext()) ? View.GONE : View.VISIBLE );
        Button selectFileButton = (Button)view.findViewById(R.id.library_detail_import);
        selectFileButton.setVisibility(Settings.isFreeVersion(view.getContext()) ? View.GONE : View.VISIBLE );
        selectFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file dialog opens in the library's save folder and offers only names ending
                // in ".mid".
                File path = new File(Library.SavePath);
                SelectFileDialog sfd = new SelectFileDialog(view.getContext(), path);
                sfd.setFileEndsWith(".mid");
                sfd.addFileListener(new SelectFileDialog.FileSelectedListener() {
                    @Override public void fileSelected(File file) {
                        // The chosen file is parsed as MIDI, wrapped in a Song and saved into the
                        // library; on IOException nothing is saved and a long toast shows the file
                        // name and the error message.
                        try {
                            MidiFile midiFile = new MidiFile(file);
                            Song song = new Song(midiFile);
                            getLibrary().saveSong(song, view.getContext());
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(view.getContext(), file.getName() + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                Dialog dlg = sfd.createFileDialog();
                dlg.setTitle(R.string.select_midi_file_import);
                dlg.show();
            }
        });
        mPreparingBar = (ProgressBar) view.findViewById(R.id.library_detail_preparing);
        mPlayButton = (ToggleButton) view.findViewById(R.id.library_detail_play);
        // The toggle is set to the worker's state before its listener is attached, so this
        // setChecked cannot trigger onPlayStop.
        mPlayButton.setChecked(mPlaySongWorker.isPlaying());
        mPlayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onPlayStop(isChecked);
            }
        });
        mSaveButton = (Button)view.findViewById(R.id.library_detail_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Song song = getSong();
                // Three save paths: a song with no title or the draft title first asks for a
                // title; a song whose folder already exists asks whether to overwrite; any other
                // song is saved directly.
                if (song.getTitle() == null || song.getTitle().equals(Song.DRAFT)) {
                    final EditTextPopup popup = new EditTextPopup(v.getContext(), R.string.song_props_title, R.string.give_song_title, song.getTitle(), false, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    popup.setOnOkListener(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Must be read before setTitle replaces the title: only a song that
                            // was titled as the draft is saved with overwrite, while a null title
                            // gives false.
                            boolean overwrite = song.getTitle() != null && song.getTitle().equals(Song.DRAFT);
                            song.setTitle(popup.getValue());
                            getLibrary().saveSong(song, getView().getContext(), overwrite);
                        }
                    });
                    popup.setOnCancelListener(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancelled, then it's meaningless.
                        }
                    });
                    popup.show();
                }
                else if (song.getDir() != null && song.getDir().exists()) {
                    YesNoPopup popup = new YesNoPopup(v.getContext(), R.string.overwrite_song, R.string.overwrite_song_question);
                    popup.setOnOkListener(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getLibrary().saveSong(song, getView().getContext(), true);
                        }
                    });
                    popup.setOnCancelListener(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getLibrary().saveSong(song, getView().getContext(), false);
                        }
                    }, R.string.no);
                    popup.show();
                }
                else {
                    getLibrary().saveSong(song, getView().getContext());
                }
            }
        });
        mDeleteButton = (Button)view.findViewById(R.id.library_detail_delete);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YesNoPopup popup = new YesNoPopup(v.getContext(), R.string.delete_song, R.string.delete_song_question);
                popup.setOnOkListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* If the active song is deleted, switch to some other song */
                        Song song = getSong();
                        // A new active song is picked before deletion: if the deleted song is
                        // first and others exist, the second becomes active, otherwise the first.
                        // For songs A, B, C, deleting A activates B and deleting C activates A;
                        // with only A, A stays active. get(0) is read unconditionally, so the list
                        // must hold at least one song.
                        if (song.getUID().equals(getLibrary().getSongs().get(0).getUID()) && getLibrary().getSongs().size() > 1)
                            getLibrary().setActiveSong(getLibrary().getSongs().get(1));
                        else
                            getLibrary().setActiveSong(getLibrary().getSongs().get(0));
                        // Deletion runs only after the active song has been switched.
                        getLibrary().deleteSong(song);
                    }
                });
                popup.setOnCancelListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelled, then it's meaningless.
                    }
                });
                popup.show();
            }
        });
        mRevertChangesButton = (Button)view.findViewById(R.id.library_detail_revert_changes);
        mRevertChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YesNoPopup popup = new YesNoPopup(v.getContext(), R.string.revert_all_changes, R.string.revert_all_changes_question);
                popup.setOnOkListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getLibrary().revertChanges();
                    }
                });
                popup.setOnCancelListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelled, then it's meaningless.
                    }
                });
                popup.show();
            }
        });
        mSheetMusicButton = (Button)view.findViewById(R.id.library_detail_viewsheet);
        mSheetMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song selectedSong = getSong();
                // Only channels whose sheet file is set and exists on disk are collected, and the
                // list is handed to SingleMediaScanner without keeping the instance.
                ArrayList<File> sheetFiles = new ArrayList<File>();
                for (SongChannel channel : selectedSong.getChannels()) {
                    File sheetFile = channel.getSheetFile();
                    if (sheetFile != null && sheetFile.exists())
                        sheetFiles.add(sheetFile);
                }
                new SingleMediaScanner(v.getContext(), sheetFiles);
            }
        });
        mShareButton = (Button)view.findViewById(R.id.library_detail_share);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSongShareMenu(v);

            }
        });
        listView = (ListView)view.findViewById(R.id.library_detail_list);
        updateRows();
        updateActionBar();
    }

    /**
     * Checking the toggle while nothing plays swaps the button for the progress bar and prepares
     * the active song with all its channels from position 0 on the helper's handler; checking it
     * while already playing does nothing.
     */
    protected void onPlayStop(boolean isChecked) {
        if (isChecked) {
            if (mPlaySongWorker.isPlaying() == false) {
                mPlayButton.setVisibility(View.GONE);
                mPreparingBar.setVisibility(View.VISIBLE);
                mPlaySongWorker.preparePlay(
                        getSong(),
                        getSong().allChannels(),
                        0,
                        handler,
                        new Runnable() {
                            // The first callback swaps the progress bar back for the play button.
                            @Override public void run() {
                                mPlayButton.setVisibility(View.VISIBLE);
                                mPreparingBar.setVisibility(View.GONE);
                            }
                        },
                        new Runnable() {
                            @Override public void run() {

                            }
                        },
                        new Runnable() {
                            @Override public void run() {
                                // Unchecking the toggle re-enters onPlayStop with false, which
                                // calls stop() on the worker.
                                mPlayButton.setChecked(false);
                            }
                        }
                        );
            }
        }
        else {
            // Unchecking, by the user or by the callback above, stops playback.
            mPlaySongWorker.stop();
        }
    }

    /**
     * Buttons are touched only while the helper is active. Delete shows only for a saved song and
     * Save only for an unsaved one; sheet music and share need a saved song. Revert is enabled for
     * a song with a UID and unsaved changes, or a song with no UID that has notes, so a new empty
     * song gets it disabled.
     */
    protected void updateActionBar() {
        if (isActive()) {
            // Need to re-check
            mPlayButton.setChecked(mPlaySongWorker.isPlaying());
            mDeleteButton.setVisibility(getSong().isSaved() ? View.VISIBLE : View.GONE);
            mSaveButton.setVisibility(getSong().isSaved() ? View.GONE : View.VISIBLE);
            mRevertChangesButton.setEnabled((getSong().getUID() != null && getSong().isSaved() == false) ||
                    (getSong().getUID() == null && getSong().hasNotes()));
            mSheetMusicButton.setEnabled(getSong().isSaved());
            mShareButton.setEnabled(getSong().isSaved());
        }
    }

    @Override
    protected void addHelpItems(ArrayList<HelpInfo> list) {
        super.addHelpItems(list);
        list.add(new HelpInfo(R.string.help_library, new int[]{0}));
        list.add(new HelpInfo(R.string.help_library_actions, new int[]{}));
    }

    @Override
    public void setLibrary(Library library) {
        super.setLibrary(library);
        // Registers for the callbacks below, which refresh the list and action bar.
        library.addLibraryModifiedListener(this);
    }

    private Song getSong() {
        return getLibrary().getActiveSong();
    }


    /**
     * Each call replaces the adapter with a new SongListAdapter, then scrolls to and checks the
     * active song's row; if the active song is not in the list, indexOf gives -1.
     */
    private void updateRows() {
        if (listView != null) {
            listView.setAdapter(new SongListAdapter(getView().getContext(), getLibrary()));
            listView.setItemsCanFocus(false);
            listView.setSelection(getLibrary().getSongs().indexOf(getLibrary().getActiveSong()));
            listView.setItemChecked(getLibrary().getSongs().indexOf(getLibrary().getActiveSong()),true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked row's Song comes from the row view's tag, not from the position.
                    Song song = (Song) view.getTag();
                    getLibrary().setActiveSong(song);
                }
            });
        }
    }

    //
    // LibraryModifiedListener implementation
    //
    public void songAdded(Song song) {
        // A new song changes only the rows, not the action bar.
        updateRows();
    }

    public void songDeleted(Song song) {
        updateRows();
        updateActionBar();
    }

    public void songSaved(Song song) {
        // Ignored while inactive; otherwise the saved song's state changes which buttons show, so
        // rows and action bar are both rebuilt.
        if (isActive()) {
            mPlaySongWorker.invalidateDrumTracks();
            updateRows();
            updateActionBar();
        }
    }

    @Override
    public void activeSongChanged(Song oldSong, Song newSong) {

        // Playback stops on every song change, active or not, so the old song never keeps playing.
        if (mPlaySongWorker != null) {
            mPlaySongWorker.stop();
            mPlaySongWorker.invalidateDrumTracks();
        }
        if (listView != null) {
            // Places the new song's row with its top halfway down the list, e.g. 200 px down in a
            // 400 px list.
            listView.setSelectionFromTop(getLibrary().getSongs().indexOf(newSong), listView.getHeight() / 2);
            listView.setItemChecked(getLibrary().getSongs().indexOf(newSong), true);
        }

        updateActionBar();
        updateInfoPanel();
    }

    public void songModified(Song song) {
        // Unlike songSaved, this refreshes the rows and info panel but not the action bar.
        if (isActive()) {
            mPlaySongWorker.invalidateDrumTracks();
            updateRows();
            updateInfoPanel();
        }
    }

    @Override
    public void songActiveSectionChanged(int newActiveSection) {
    }

    @Override
    public void songActiveChannelChanged(int[] newChannelNumbers) {
    }

    @Override
    public boolean isEnabled() {
        // Enabled state is taken entirely from the library.
        return getLibrary().isLibraryEnabled();
    }

    @Override
    public HelperType getHelperType() {
        return HelperType.Song;
    }

    protected void showSongShareMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(R.menu.song_export_menu);
        // M4A export is hidden below API 18 and PDF export below API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            popupMenu.getMenu().findItem(R.id.song_menu_export_m4a).setVisible(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            popupMenu.getMenu().findItem(R.id.song_menu_export_pdf).setVisible(false);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Exports the song that is active when the item is clicked, not when the menu
                // opened.
                return onHandleExport(getSong(), item);
            }
        });
        popupMenu.show();
    }


    @Override
    public boolean refreshNeeded(String str) {
        // Only the exact string "Sections" asks for a refresh; a null str would throw.
        if (str.equals("Sections"))
            return true;
        return false;
    }

}
