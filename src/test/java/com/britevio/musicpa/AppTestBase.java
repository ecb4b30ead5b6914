package com.britevio.musicpa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.helpers.HelperBase;
import com.jalnovio.musicpa.sound.IMidiEngine;
import com.jalnovio.musicpa.sound.Sound;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;


/**
 * Starts the app as its launcher activity, with storage mounted, storage and microphone granted, on a library read
 * anew from this test's storage, and on Home. The app keeps its screens and sound in static
 * fields, so each test class runs in a JVM of its own (surefire's reuseForks=false).
 * Also what the tests do as a user (clicks, touches, picks in spinners, menus, dialogs and file
 * lists) and what they read back: views, and the MIDI messages the app sends. ShadowAudioOut keeps
 * the sound it writes; each test starts with its lists empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** What the app has sent to its MIDI engine since recordMidi(), e.g. "sendNoteOn[0, 60, 100, 0]". */
    protected static final List<String> midi = Collections.synchronizedList(new ArrayList<String>());

    protected AssistantListActivity activity;

    @Before
    public void startApp() {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.setContext(app);   // the library's paths follow the free version, as in the app
        AssistantContent.recreateLibary();
        activity = Robolectric.buildActivity(AssistantListActivity.class).setup().get();
        idle();
        if (!activity.getString(R.string.activity_home).contentEquals(activity.getTitle())) {
            activity.onBackPressed();
            idle();
        }
        ShadowAudioOut.written.clear();
        ShadowAudioOut.played.clear();
    }

    /** Runs what the main thread has due. */
    protected void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass on the main thread, running what falls due. */
    protected void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the main thread until the condition holds; fails after 20 s. */
    protected void waitFor(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            try { Thread.sleep(10); } catch (InterruptedException e) { }
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /** The views of this type under root, in layout order. */
    protected static <T> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(root))
            out.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The first view of this type under root, or null. */
    protected static <T> T find(View root, Class<T> type) {
        List<T> all = views(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The first view under root that shows this text, or null. */
    protected static View withText(View root, String text) {
        for (TextView v : views(root, TextView.class))
            if (text.contentEquals(v.getText()))
                return v;
        return null;
    }

    /** Clicks the shown view on top that shows this text, as a tap would. */
    protected void clickText(String text) {
        View top = null;
        for (TextView v : views(activity.getWindow().getDecorView(), TextView.class))
            if (v.isShown() && text.contentEquals(v.getText()))
                top = v;
        assertNotNull(text, top);
        click(top);
    }

    /** Clicks the view with this id, as a tap would, and runs what follows on the main thread. */
    protected void click(int id) {
        click(view(id));
    }

    /** Clicks the view, as a tap would, and runs what follows on the main thread. */
    protected void click(View v) {
        v.performClick();
        idle();
    }

    /** Puts a finger down on (or moves or lifts it at) this point of the view. */
    protected void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** Taps the view at this point. */
    protected void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the view near its top left corner. */
    protected void tap(View v) {
        tap(v, 1, 1);
    }

    /** Taps a spinner and, in the list it opens, the entry with this text. */
    protected void pick(View spinner, String entry) {
        tap(spinner);
        click(withText(dialogView(), entry));
    }

    /** Taps a spinner and, in the list it opens, the entry at this index. */
    protected void choose(View spinner, int idx) {
        tap(spinner);
        pickEntry(idx);
    }

    /** Taps the entry at this index of the list dialog shown last. */
    protected void pickEntry(int idx) {
        click(dialogView().findViewWithTag(idx));
    }

    /** Picks an item that the popup menu shown last offers. */
    protected void pick(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    /** The views of the dialog shown last. */
    protected static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The alert dialog shown last. */
    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of the alert dialog shown last. */
    protected void button(int which) {
        click(dialog().getButton(which));
    }

    protected void ok() {
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks this file in the file dialog shown last. */
    protected void pickFile(String name) {
        ListView list = find(dialogView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(name)) list.performItemClick(null, i, i);
        idle();
    }

    protected static HelperBase helper(AssistantContent.AssistantIds id) {
        return AssistantContent.getItemById(id).helper;
    }

    protected static Library library() {
        return helper(AssistantContent.AssistantIds.Home).getLibrary();
    }

    /** Puts a recorder (once) between the sound and its MIDI engine, and empties midi. */
    protected static void recordMidi() {
        midi.clear();
        Sound sound = AssistantContent.getSound();
        Object engine = ReflectionHelpers.getField(sound, "mMidiEngine");
        if (!Proxy.isProxyClass(engine.getClass()))
            ReflectionHelpers.setField(sound, "mMidiEngine", Proxy.newProxyInstance(IMidiEngine.class.getClassLoader(),
                    new Class[]{IMidiEngine.class}, (proxy, method, args) -> {
                        if (method.getName().startsWith("send"))
                            midi.add(method.getName() + Arrays.toString(args));
                        return method.invoke(engine, args);
                    }));
    }

    /** The MIDI messages sent so far that match, e.g. "sendNoteOn.*". */
    protected static List<String> sent(String regex) {
        synchronized (midi) {
            return midi.stream().filter(m -> m.matches(regex)).collect(Collectors.toList());
        }
    }
}
