/*
 * Tests the Library's sheet view and Share menu on a song saved by saved(), checking the files
 * written to the song's folder and the intents sent. Robolectric's PdfDocument has no writer, so
 * PdfHost supplies pages that can be drawn on and writes a short header that carries the page
 * count. MediaStoreHost answers the media store's call() with a file uri. Intents are taken from
 * the shadow activity's queue of started activities, and file contents are read straight from the
 * song's folder.
 */
package com.jalnovio.musicpa.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.io.AudioFile;
import com.jalnovio.musicpa.data.worker.SaveSongWorker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The Library's sheet view and Share menu on a saved song: the files they write and the intents
 * they send.
 */
@Config(shadows = ExportTest.PdfHost.class)
public class ExportTest extends LibraryTestBase {

    /** Robolectric has no PDF writer: this host gives pages to draw on, counts them and writes the count. */
    @Implements(PdfDocument.class)
    public static class PdfHost {
        /**
         * The document being shadowed; the real startPage is reached through it.
         */
        @RealObject PdfDocument real;
        int pages;

        @ForType(PdfDocument.class)
        interface Real {
            @Direct PdfDocument.Page startPage(PdfDocument.PageInfo info);
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            PdfDocument.Page page = reflector(Real.class, real).startPage(info);
            // The shadow canvas is given the page's width and height, so code drawing on the page
            // sees the page's size.
            ShadowLegacyCanvas canvas = Shadow.extract(page.getCanvas());
            canvas.setWidth(info.getPageWidth());
            canvas.setHeight(info.getPageHeight());
            return page;
        }

        @Implementation
        protected long nativeCreateDocument() {
            // The shadow methods ignore the doc handle, so any value can be returned here.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) throws Exception {
            // The size arguments are ignored, and each page's handle comes from Canvas's hidden
            // nInitRaster, called by reflection.
            Method canvas = Canvas.class.getDeclaredMethod("nInitRaster", long.class);    // a page to draw on
            canvas.setAccessible(true);
            return (long) canvas.invoke(null, 0L);
        }

        @Implementation
        protected void nativeFinishPage(long doc) {
            // Counts the finished pages; the count is written into the file.
            pages++;
        }

        @Implementation
        protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            // A two-page document is written as "%PDF-1.4\n% pages: 2\n", and the share test
            // checks that prefix.
            out.write(("%PDF-1.4\n% pages: " + pages + "\n").getBytes());
        }

        @Implementation
        protected void nativeClose(long doc) {
        }
    }

    /** The device's media store: a scanned file gets a uri naming it. */
    public static class MediaStoreHost extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Ignores the method name and returns a file uri for the path in arg under
            // EXTRA_STREAM.
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return result;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * These members do nothing, because only call() is used.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Intent started() {
        // Takes the next started intent from the shadow's queue and returns null when there is
        // none, so waitFor can poll it.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Picks an item of the Share menu and returns what was sent. */
    Intent share(int itemId) {
        click(R.id.library_detail_share);
        pick(itemId);
        return started();
    }

    @Test
    public void viewSheetOpensTheScannedPngs() throws Exception {
        // Registered under the "media" authority so the scan request in the view-sheet path gets a
        // uri back.
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        Song song = saved("Tune");
        click(R.id.library_detail_viewsheet);
        Intent[] view = new Intent[1];
        // The one-element array lets the lambda store the intent that waitFor is polling for.
        waitFor(() -> (view[0] = started()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        File png = new File(view[0].getData().getPath());
        assertEquals(song.getDir(), png.getParentFile());
        // Either track's PNG may come first, so both names are accepted.
        assertTrue(png.getName().equals("Piano.png") || png.getName().equals("Bass.png"));
    }

    @Test
    public void shareSendsMidiMusicXmlAndPdfThroughTheFileProvider() throws Exception {
        ComponentName receiver = new ComponentName("org.example", "Receiver");
        // A receiver activity is registered for ACTION_SEND of any type, so the intent has
        // somewhere to resolve.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(receiver);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(receiver, filter);
        Song song = saved("Tune");
        // The MIDI file is deleted so that sharing has to write it again.
        new File(song.getDir(), "Tune.mid").delete();   // made again when missing
        boolean useFlats = Settings.UseFlats();

        // Each row holds the extension, the MIME type and the prefix the file must start with; the
        // PDF row expects two pages.
        String[][] formats = {{"mid", "audio/midi", "MThd"}, {"xml", "application/vnd.recordare.musicxml+xml", "<?xml"},
                {"pdf", "application/pdf", "%PDF-1.4\n% pages: 2"}};
        int[] items = {R.id.song_menu_export_midi, R.id.song_menu_export_musicxml, R.id.song_menu_export_pdf};
        for (int i = 0; i < items.length; i++) {
            Intent sent = share(items[i]);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(formats[i][1], sent.getType());
            assertEquals(Uri.parse("content://com.britevio.musicpa.free/musicpa/Tune/Tune." + formats[i][0]),
                    sent.getParcelableExtra(Intent.EXTRA_STREAM));
            // ISO-8859-1 maps each byte to one char, so the binary MIDI header "MThd" can be
            // compared as text.
            String text = new String(Files.readAllBytes(new File(song.getDir(), "Tune." + formats[i][0]).toPath()), "ISO-8859-1");
            assertTrue(text, text.startsWith(formats[i][2]));
        }
        String xml = new String(Files.readAllBytes(new File(song.getDir(), "Tune.xml").toPath()), "UTF-8");
        // The title has to appear both as the work title and as the credit text.
        assertTrue(xml, xml.contains("<work-title>Tune</work-title>") && xml.contains("<credit-words>Tune</credit-words>"));  // no composer: no "(by null)"
        assertEquals(useFlats, Settings.UseFlats());    // the MusicXML export left the app's setting alone
    }

    @Test
    public void audioExportIsPaidAndBehindTheCheckWritesWavAndM4a() throws Exception {
        Song song = saved("Tune");
        for (int item : new int[]{R.id.song_menu_export_wav, R.id.song_menu_export_m4a}) {
            share(item);
            // Without the paid version, each audio item opens the upgrade dialog instead of
            // writing a file.
            assertEquals(activity.getString(R.string.upgrade_now), shadowOf(dialog()).getTitle());
        }
        // The folder still holds 4 entries, so neither audio file was written.
        assertEquals(4, song.getDir().list().length);

        // Behind the check: the worker the menu would start
        SaveSongWorker worker = new SaveSongWorker(song.getDir(), "Tune", AudioFile.MimeTypeWave, AssistantContent.getSound());
        worker.execute(song);
        waitFor(() -> worker.getStatus() == AsyncTask.Status.FINISHED);
        AudioInputStream wav = AudioSystem.getAudioInputStream(new File(song.getDir(), "Tune.wav"));
        assertEquals(22050f, wav.getFormat().getSampleRate(), 0);
        // 8 bars of 3/4 are 24 beats, and at 100 bpm one beat is 0.6 s, giving 14.4 s. Rounded up
        // to 15 s, that is 330750 frames.
        assertEquals(15 * 22050, wav.getFrameLength());     // 8 bars of 3/4 at 100 bpm (14.4 s), in whole seconds
        byte[] pcm = wav.readAllBytes();
        // Samples are 16-bit, two bytes each, and the loop keeps the first and last sample that is
        // not zero.
        int first = -1, last = 0;
        for (int i = 0; i < pcm.length / 2; i++)
            if (pcm[2 * i] != 0 || pcm[2 * i + 1] != 0) {
                last = i;
                first = first < 0 ? i : first;
            }
        // Sound has to begin within the first 220 samples, about 10 ms.
        assertTrue(first >= 0 && first < 220);      // C4 and the bass from the start
        // The last sound falls between 39690 and 52920 samples, that is between 1.8 s and 2.4 s.
        assertTrue(last > 1.8 * 22050 && last < 2.4 * 22050);  // the G4 at beat 3 (1.8 s) is the last sound

        // The registered encoder copies its input to its output with 8192-byte buffers, so the M4A
        // file keeps the raw PCM.
        ShadowMediaCodec.addEncoder(AudioFile.MimeTypeMp4A_LATM, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (input, output) -> output.put(input)));
        SaveSongWorker m4aWorker = new SaveSongWorker(song.getDir(), "Tune", AudioFile.MimeTypeMp4A_LATM, AssistantContent.getSound());
        m4aWorker.execute(song);
        waitFor(() -> m4aWorker.getStatus() == AsyncTask.Status.FINISHED);
        File m4a = new File(song.getDir(), "Tune.m4a");
        // 2 bytes per sample, times 15 s, times 22050 Hz, gives 661500 bytes.
        assertEquals(2 * 15 * 22050, m4a.length());     // Robolectric's pass-through codec and muxer keep the PCM
    }
}
