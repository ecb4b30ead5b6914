package com.jalnovio.musicpa.helpers;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.io.WavFileOut;
import com.jalnovio.musicpa.instruments.Keyboard;
import com.jalnovio.musicpa.instruments.ScrollableInstrument;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class SoundsTest extends JobTestBase {

    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    SoundsHelper helper() {
        return (SoundsHelper) AssistantContent.getItemById(AssistantContent.AssistantIds.Sounds).helper;
    }

    void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        idle();
    }

    void pick(View spinner, String entry) {
        touch(spinner, MotionEvent.ACTION_DOWN);
        touch(spinner, MotionEvent.ACTION_UP);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry).performClick();
        idle();
    }

    /** Presses and releases A4 on the screen's keyboard; returns the loudest sample played. */
    int playA4() throws Exception {
        waitFor(() -> !AssistantContent.getSound().isInitializing());
        View key = ((Keyboard) helper().getInstrument()).getOctaveByIndex(5).getKey(9);
        loudest = 0;
        touch(key, MotionEvent.ACTION_DOWN);
        waitFor(() -> loudest > 0);
        Thread.sleep(300);
        touch(key, MotionEvent.ACTION_UP);
        return loudest;
    }

    @org.junit.Before
    public void noSets() throws Exception {
        File[] sets = Library.DbSamplesPath.listFiles();
        if (sets != null) for (File set : sets) { for (File f : set.listFiles()) f.delete(); set.delete(); }
    }

    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

    void newSet(String name) {
        click(R.id.song_detail_addnewsamples);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void explore2() throws Exception {
        List<String> midi = recordMidi();
        click(R.id.home_track_samples);
        newSet("Mine");
        SimpleSpinner samples = view(R.id.sounds_detail_samples);
        System.out.println("after new: " + java.util.Arrays.toString(Library.DbSamplesPath.list()) + " toast " + ShadowToast.getTextOfLatestToast() + " entries " + java.util.Arrays.toString(samples.getEntries()) + " sel " + samples.getSelectedItem());
        File set = new File(Library.DbSamplesPath, "Keyboard_0");
        System.out.println("desc: " + read(new File(set, "description.txt")));
        click(R.id.song_detail_addnewsamples);
        System.out.println("2nd: " + java.util.Arrays.toString(Library.DbSamplesPath.list()) + " toast " + ShadowToast.getTextOfLatestToast());
        // import
        short[] sine = new short[22050];
        for (int i = 0; i < sine.length; i++) sine[i] = (short) (8000 * Math.sin(2 * Math.PI * 220 * i / 22050));
        WavFileOut.write(new File(android.os.Environment.getExternalStorageDirectory(), "a3.wav"), false, 22050, sine);
        android.widget.ListView list = view(R.id.sounds_detail_samples_list);
        System.out.println("list count " + list.getCount() + " children " + list.getChildCount());
        withText(list, activity.getString(R.string.text_import)).performClick();
        idle();
        android.widget.ListView files = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < files.getCount(); i++)
            if (files.getItemAtPosition(i).equals("a3.wav")) files.performItemClick(null, i, i);
        idle();
        System.out.println("after import desc: " + read(new File(set, "description.txt")) + " list count " + list.getCount());
        // synth
        idle();
        withText(list, activity.getString(R.string.synthesize)).performClick();
        idle();
        AlertDialog synth = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = synth.getWindow().getDecorView();
        pick(root.findViewById(R.id.popup_synth_sound_voice), "Saw");
        ((android.widget.SeekBar) root.findViewById(R.id.popup_synth_sound_hipass)).setProgress(0);
        ((android.widget.SeekBar) root.findViewById(R.id.popup_synth_sound_lfo_intensity)).setProgress(0);
        ((android.widget.SeekBar) root.findViewById(R.id.popup_synth_sound_lopass)).setProgress(120);
        short[] open = ((com.jalnovio.musicpa.controls.WaveFormView) root.findViewById(R.id.popup_synth_sound_final)).getData().clone();
        ((android.widget.SeekBar) root.findViewById(R.id.popup_synth_sound_lopass)).setProgress(57);
        short[] cut = ((com.jalnovio.musicpa.controls.WaveFormView) root.findViewById(R.id.popup_synth_sound_final)).getData().clone();
        System.out.println("rough open " + rough(open) + " cut " + rough(cut));
        loudest = 0;
        root.findViewById(R.id.popup_synth_sound_final).performClick();
        waitFor(() -> loudest > 0);
        System.out.println("preview loudest " + loudest);
        synth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("after synth desc: " + read(new File(set, "description.txt")) + " list count " + list.getCount());
    }

    @Test
    public void explore3() throws Exception {
        List<String> midi = recordMidi();
        click(R.id.home_track_samples);
        newSet("Rec");
        File set = new File(Library.DbSamplesPath, "Keyboard_0");
        int[] t = {0};
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++) a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t[0]++ / 22050));
                try { Thread.sleep(20); } catch (InterruptedException e) { }
                return n;
            }
        });
        android.widget.ListView list = view(R.id.sounds_detail_samples_list);
        withText(list, activity.getString(R.string.record_sample)).performClick();
        idle();
        Thread.sleep(300); idle();
        AlertDialog rec = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("rec showing " + rec.isShowing() + " t " + t[0]);
        rec.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Thread.sleep(500); idle();
        System.out.println("after rec desc: " + read(new File(set, "description.txt")) + " list count " + list.getCount() + " showing " + rec.isShowing() + " midi " + midi);
        System.out.println("wav len " + new File(set, "0.wav").length());
        // B6
        System.out.println("before 2nd t=" + t[0]);
        withText(list, activity.getString(R.string.record_sample)).performClick();
        System.out.println("started 2nd t=" + t[0]);
        idle();
        Thread.sleep(300); idle();
        System.out.println("leaving t=" + t[0] + " showing " + ShadowDialog.getLatestDialog().isShowing());
        activity.onBackPressed();
        idle();
        System.out.println("after leave desc: " + read(new File(set, "description.txt")) + " title " + activity.getTitle() + " showing " + ShadowDialog.getLatestDialog().isShowing());
        for (int k = 0; k < 30; k++) {
            Thread.sleep(100);
            System.out.println("t=" + t[0]);
            idle();
        }
    }

    @Test
    public void explore4() throws Exception {
        List<String> midi = recordMidi();
        File set = new File(Library.DbSamplesPath, "Keyboard_0");
        set.mkdirs();
        Files.write(new File(set, "description.txt").toPath(), "instrument=Keyboard\nid=Two\n440.0=0.wav\n".getBytes());
        short[] sine = new short[22050];
        for (int i = 0; i < sine.length; i++) sine[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050));
        WavFileOut.write(new File(set, "0.wav"), false, 22050, sine);
        java.util.List<org.robolectric.shadows.ShadowMediaPlayer> players = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(sp));
        click(R.id.home_track_samples);
        pick(view(R.id.sounds_detail_samples), "Two");
        android.widget.ListView list = view(R.id.sounds_detail_samples_list);
        System.out.println("rows " + list.getCount() + " " + list.getChildCount());
        list.getChildAt(0).findViewById(R.id.soundrow_play).performClick();
        idle();
        System.out.println("players " + players.size() + " " + (players.isEmpty() ? "" : players.get(0).getState()));
        SimpleSpinner note = list.getChildAt(0).findViewById(R.id.soundrow_midinote);
        System.out.println("note sel " + note.getSelectedItem());
        pick(note, com.jalnovio.musicpa.data.SetOfKeys.KeyToUnicodeString(72, true));
        System.out.println("after rekey: " + read(new File(set, "description.txt")));
        list.getChildAt(0).findViewById(R.id.soundrow_more).performClick();
        idle();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.songsound_edit));
        idle();
        AlertDialog ed = (AlertDialog) ShadowDialog.getLatestDialog();
        com.jalnovio.musicpa.controls.TruncateWaveFormView tw = find(ed.getWindow().getDecorView(), com.jalnovio.musicpa.controls.TruncateWaveFormView.class);
        System.out.println("tw " + tw.getWidth() + "x" + tw.getHeight());
        tw.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, tw.getWidth()), Math.max(1, tw.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        tw.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tw.getWidth() / 2f, 5, 0));
        tw.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, tw.getWidth() / 2f, 5, 0));
        System.out.println("start " + tw.getStartIndex() + " stop " + tw.getStopIndex());
        ed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("after trim wav " + new File(set, "0.wav").length());
        list.getChildAt(0).findViewById(R.id.soundrow_more).performClick();
        idle();
        menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.songsound_delete));
        idle();
        System.out.println("after delete: " + read(new File(set, "description.txt")) + " exists " + new File(set, "0.wav").exists() + " rows " + list.getCount());
        // MIDI page
        SimpleSpinner prog = view(R.id.sounds_detail_midiprogram);
        System.out.println("programs " + java.util.Arrays.toString(prog.getEntries()) + " sel " + prog.getSelectedItem());
        midi.clear();
        pick(prog, prog.getEntries()[4]);
        SimpleSpinner ch = view(R.id.sounds_detail_midichannel);
        System.out.println("channels " + java.util.Arrays.toString(ch.getEntries()) + " sel " + ch.getSelectedItem());
        pick(ch, "3");
        com.jalnovio.musicpa.data.InstrumentSound is = helper().getSong().getActiveChannel().getInstrument();
        System.out.println("after midi: " + is.getProgram() + " ch " + is.getMidiChannel() + " midi " + midi);
    }

    static double rough(short[] x) {
        double d = 0, e = 0;
        for (int i = 1; i < x.length; i++) { d += Math.pow(x[i] - x[i - 1], 2); e += Math.pow(x[i], 2); }
        return d / e;
    }

    @Test
    public void explore1() throws Exception {
        File set = new File(Library.DbSamplesPath, "Keyboard_0");
        set.mkdirs();
        Files.write(new File(set, "description.txt").toPath(), "instrument=Keyboard\nid=Loud\n440.0=0.wav\n".getBytes());
        short[] square = new short[22050];
        for (int i = 0; i < square.length; i++) square[i] = (short) ((i / 25) % 2 == 0 ? 30000 : -30000);
        WavFileOut.write(new File(set, "0.wav"), false, 22050, square);

        List<String> midi = recordMidi();
        click(R.id.home_track_samples);
        System.out.println("title " + activity.getTitle() + " dbpath " + Library.DbSamplesPath);
        SimpleSpinner samples = view(R.id.sounds_detail_samples);
        System.out.println("spinner " + samples + " entries " + (samples == null ? null : java.util.Arrays.toString(samples.getEntries())));
        System.out.println("midi page " + view(R.id.sounds_detail_midiprogram));
        System.out.println("A4 default " + playA4() + " midi " + midi);
        pick(samples, "Loud");
        System.out.println("sound id " + AssistantContent.getItemById(AssistantContent.AssistantIds.Home).helper.getLibrary().getActiveSong().getActiveChannel().getInstrument().getSoundID());
        System.out.println("A4 loud " + playA4() + " midi " + midi);
        click(R.id.song_detail_addnewsamples);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText("Mine");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("after new: " + java.util.Arrays.toString(Library.DbSamplesPath.list()) + " toast " + ShadowToast.getTextOfLatestToast() + " entries " + java.util.Arrays.toString(samples.getEntries()));
    }
}
