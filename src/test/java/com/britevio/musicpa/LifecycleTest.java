/*
 * Tests the activity's pause and permission paths against the files the library writes. The draft
 * test adds notes to the first track of the active section and pauses through Instrumentation. It
 * then counts the folders under Library.SavePath whose names start with Song.DRAFT; a second pause
 * must reuse the same folder, not add one. The grant test starts a second activity with write
 * storage denied and saves a song through a separate Library. It then grants the permission and
 * answers the request, so the app's library can read the song on reload.
 */
package com.britevio.musicpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation;
import android.content.pm.PackageManager;

import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentKeys;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.Song;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

/** Jobs 13 (autosave a draft on pause) and 14 (reload the library after the storage grant). */
public class LifecycleTest extends AppTestBase {

    @Test
    public void pauseSavesTheSongAsDraftThenOverwritesIt() {
        Instrumentation app = InstrumentationRegistry.getInstrumentation();
        addNote(60);
        app.callActivityOnPause(activity);
        // One pause yields exactly one draft folder, and the active song is then marked saved.
        assertEquals(1, draftDirs().size());
        assertTrue(library().getActiveSong().isSaved());

        // Resumes before editing again, so the next pause follows a resume as it would on a
        // device.
        app.callActivityOnResume(activity);
        addNote(64);
        app.callActivityOnPause(activity);
        ArrayList<File> drafts = draftDirs();
        assertEquals(1, drafts.size());
        Song draft = library().getActiveSong();
        assertEquals(drafts.get(0), draft.getDir());
        // The active song is now the draft in that folder; a size of 2 shows that the second note
        // reached the overwritten draft.
        assertEquals(2, ((NoteTrack) draft.get(0).get(0)).size());
    }

    @Test
    public void storageGrantReloadsTheLibrary() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<AssistantListActivity> start = Robolectric.buildActivity(AssistantListActivity.class).setup();
        idle();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(start.get()).getLastRequestedPermission();
        // 200 is the request code the app uses, and the same code is passed back below.
        assertEquals(200, request.requestCode);

        // A song the app's library hasn't read yet.
        Song tune = new Song("Tune", null, true);
        // A separate Library instance writes the song, so the app's own library cannot list it
        // until it reloads.
        new Library().saveSong(tune, start.get());
        assertFalse(hasTune());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start.get().onRequestPermissionsResult(200, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The reload is expected on this pause and resume after the grant; idle() lets it run.
        start.pause().resume();
        idle();
        assertTrue(hasTune());
    }

    private boolean hasTune() {
        for (Song song : library().getSongs())
            if ("Tune".equals(song.getTitle()))
                return true;
        return false;
    }

    private static void addNote(int note) {
        // Casts the first track of the active section to NoteTrack, so the starting song must
        // begin with a note track.
        NoteTrack track = (NoteTrack) library().getActiveSong().getActiveSection().get(0);
        track.addKeys(new InstrumentKeys("n", new InstrumentKey(note, null)), 1, true);
    }

    private static ArrayList<File> draftDirs() {
        ArrayList<File> dirs = new ArrayList<File>();
        for (File dir : new File(Library.SavePath).listFiles())
            if (dir.getName().startsWith(Song.DRAFT))
                dirs.add(dir);
        return dirs;
    }
}
