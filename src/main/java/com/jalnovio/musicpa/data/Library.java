/*
 * Keeps the in-memory song list, one active song and a set of listeners, and stores each song as
 * SavePath/<id>/song.xml. The Library registers itself as each added song's change listener and
 * forwards those callbacks. Songs are read lazily and fully loaded only when made active. After a
 * save the whole list is reloaded, so Song objects held from before the save are no longer the
 * ones in the list.
 */
package com.jalnovio.musicpa.data;

import android.content.Context;
import android.os.Environment;

import com.jalnovio.base.BaseUtils;
import com.britevio.musicpa.Settings;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Library implements Song.SongChangedListener {

    public interface LibraryModifiedListener {
        void songModified(Song song);

        void songAdded(Song song);

        void songDeleted(Song song);

        void songSaved(Song song);

        void activeSongChanged(Song oldSong, Song newSong);

        void songActiveSectionChanged(int which);

        void songActiveChannelChanged(int[] indices);
    }

    public static String SavePath = Environment.getExternalStorageDirectory() + "/MusicPA/";
    /**
     * Built from SavePath when the class loads. The constructor's later reassignment of SavePath
     * does not change this File.
     */
    public static File DbSamplesPath = Settings.isFreeVersion() ? new File(Library.SavePath, ".samplesfv") : new File(Library.SavePath, ".samples");
    public static String TempPath() { return SavePath + ".temp/"; }

    public boolean isLibraryEnabled() { return mLibraryEnabled; }
    /**
     * False when storage is not mounted, or when the MusicPA folder neither exists nor can be
     * created.
     */
    private boolean mLibraryEnabled;

    Song mActiveSong;
    ArrayList<Song> mSongs;
    ArrayList<LibraryModifiedListener> mListeners;

    /**
     * The lists must exist before addSong runs. The default song becomes active because
     * mActiveSong is still null, and no listener hears it. Unmounted storage returns early,
     * leaving that song in place and the library disabled.
     */
    public Library() {
        mSongs = new ArrayList<>();
        mListeners = new ArrayList<>();
        mLibraryEnabled = true;

        new SamplesDb(true);
        addSong(new Song(null, Settings.getDefaultComposer(), true));

        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            mLibraryEnabled = false;
            return;
        }

        SavePath = Environment.getExternalStorageDirectory() + "/MusicPA/";
        // Only the root folder decides mLibraryEnabled; the results of creating the temp and
        // samples folders are ignored.
        mLibraryEnabled = (new File(SavePath).exists() || new File(SavePath).mkdirs());
        if (!(new File(TempPath()).exists())) {
            new File(TempPath()).mkdirs();
        }
        DbSamplesPath.mkdirs();
    }

    public void addLibraryModifiedListener(LibraryModifiedListener listener) {
        mListeners.add(listener);
    }

    public void addSong(Song song) {
        addSong(mSongs.size(), song);
    }

    /**
     * index must lie in 0..size, or ArrayList throws. If no song is active yet, listeners get
     * activeSongChanged before songAdded.
     */
    public void addSong(int index, Song song) {
        mSongs.add(index, song);
        song.setSongChangedListener(this);
        if (mActiveSong == null)
            setActiveSong(song);
        for (LibraryModifiedListener listener : mListeners)
            listener.songAdded(song);

    }

    /**
     * A lazy song must already be in mSongs: it is re-read from its song.xml and replaces the
     * entry at the same index, and a findSong result of -1 would make set() throw. The old song
     * passed to listeners may be null.
     */
    public void setActiveSong(Song song) {
        Song oldSong = mActiveSong;
        if (!song.isFullyLoaded()) {
            // We might get a lazy loaded song, so we might need to read the entire file in
            int idx = findSong(song.getUID());
            song = Song.fromXml(getSongPathForUid(song.getUID()), song.getUID());
            song.setSongChangedListener(this);
            mSongs.set(idx, song);
        }
        mActiveSong = song;
        for (LibraryModifiedListener listener : mListeners)
            listener.activeSongChanged(oldSong, song);

    }

    public Song getActiveSong() {
        return mActiveSong;
    }

    /**
     * Cleared songs raise no events; only songAdded fires, for the default song, which becomes
     * active, and for each song read back.
     */
    public void readFromDisk() {
        mActiveSong = null;
        mSongs.clear();
        addSong(new Song(null, Settings.getDefaultComposer(), true));

        File rootDir = new File(SavePath);
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        File[] dirs = rootDir.listFiles(fileFilter);
        // listFiles gives null when SavePath cannot be listed, leaving only the default song.
        if (dirs == null)
            return;

        // Most recently modified first
        Arrays.sort(dirs, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return (lhs.lastModified() > rhs.lastModified() ? -1 : (lhs.lastModified() < rhs.lastModified() ? 1 : 0));
            }
        });

        // Only subdirectories holding song.xml count, and a null from lazyFromXml skips one. The
        // directory name is the id that getDirForUid maps back to the folder.
        for (File dir : dirs) {
            File f = new File(dir, "song.xml");
            if (f.exists()) {
                Song song = Song.lazyFromXml(f, dir.getName());
                if (song != null) {
                    addSong(song);
                }
            }
        }
    }

    public Song saveSong(Song song, Context c) {
        return saveSong(song, c, false);
    }

    public Song saveSong(Song song, Context c, boolean deleteOld) {
        if (song.getTitle() == null)
            return null;

        String szSongId = song.getUID();
        String szSanitized = BaseUtils.sanitize(song.getTitle());
        String szPath = szSanitized;
        File fDir = getDirForUid(szPath);
        // Pick a directory that does not exist yet, trying numbered suffixes
        int n = 0;
        // The mkdirs inside the condition is what creates the directory. For title "Song" with
        // Song and Song0 present, the tries run Song, Song0, then Song1, which is created with n
        // at 2. After 256 tries the loop stops on suffix 255 whether or not that directory was
        // made.
        while ((fDir.exists() || !fDir.mkdirs()) && n < 256) {
            szPath = szSanitized + Integer.valueOf(n).toString();
            fDir = getDirForUid(szPath);
            n++;
        }
        if (song.save(c, szPath, getSongPathForUid(szPath))) {
            for (LibraryModifiedListener listener : mListeners)
                listener.songSaved(song);
            // Reloading replaces every Song object, so the saved song is found again by matching
            // its directory with fDir. It is then made active, which loads it fully.
            readFromDisk();

            Song szNewSong = null;
            for (Song szSong : mSongs)
                if (fDir.equals(szSong.getDir())) {
                    szNewSong = szSong;
                    break;
                }
            if (szNewSong != null) {
                setActiveSong(szNewSong);
                if (deleteOld) {
                    // szSongId was read before the save, so this finds the old song in the
                    // reloaded list. If it is absent, nothing is deleted.
                    final int songIndex= findSong(szSongId);
                    if (songIndex < 0 || songIndex >= getSongs().size())
                        return szNewSong;
                    deleteSong(getSongs().get(songIndex));
                }
                return szNewSong;
            }

        }
        return null;
    }

    /**
     * Deletes files one level deep and then the folder, ignoring each result; File.delete fails on
     * a non-empty folder. The song must be in mSongs, since remove(-1) throws, and mActiveSong is
     * left unchanged.
     */
    public boolean deleteSong(Song song) {
        if (song == null)
            return false;

        File fDir = getDirForUid(song.getUID());

        String[] children = fDir.list();
        for (int i = 0; children != null && i < children.length; i++) {
            new File(fDir, children[i]).delete();
        }

        fDir.delete();
        mSongs.remove(findSong(song.getUID()));

        for (LibraryModifiedListener listener : mListeners)
            listener.songDeleted(song);
        return true;
    }

    public Song saveActiveSong(String title, Context c) {
        // The new title stays on the song even if saveSong returns null.
        mActiveSong.setTitle(title);
        return saveSong(mActiveSong, c);
    }

    public List<Song> getSongs() { return mSongs; }

    @Override
    public void onChanged(Song song) {
        for (LibraryModifiedListener listener : mListeners)
            listener.songModified(song);
    }

    @Override
    public void onActiveSectionChanged(int which) {
        for (LibraryModifiedListener listener : mListeners)
            listener.songActiveSectionChanged(which);
    }

    @Override
    public void onActiveChannelChanged(int[] indices) {
        for (LibraryModifiedListener listener : mListeners)
            listener.songActiveChannelChanged(indices);
    }

    /**
     * Scans linearly and returns the first match or -1. A null szUid throws NullPointerException.
     */
    public int findSong(String szUid) {
        for (int i = 0; i < mSongs.size(); ++i)
            if (szUid.equals(mSongs.get(i).getUID()))
                return i;
        return -1;
    }

    private File getSongPathForUid(String szUid) {
        return new File(getDirForUid(szUid), "song.xml");
    }

    public static File getDirForUid(String szUid) {
        return new File(SavePath, szUid);
    }

    /**
     * A saved song, one with a directory, is marked not fully loaded, so setActiveSong re-reads
     * its file and replaces it in the list. The default song is reset in place instead. Both paths
     * send songModified for the now active object.
     */
    public void revertChanges() {
        if (getActiveSong().getDir() != null) {
            getActiveSong().mFullyLoaded = false;
            setActiveSong(mActiveSong);
            onChanged(mActiveSong);
        } else {
            getActiveSong().reset(true);    // Revert Default Song
            onChanged(mActiveSong);
        }//if-else
    }//revertChanges

}
