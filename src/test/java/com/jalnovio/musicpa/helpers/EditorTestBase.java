package com.jalnovio.musicpa.helpers;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.sheetview.SchemaElementView;
import com.jalnovio.musicpa.sheetview.SheetView;

import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** What the editor tests do as a user: touches, taps on bars, menu picks, dialog buttons. */
@Config(shadows = ShadowAudioOut.class, qualifiers = "w411dp-h891dp")
public abstract class EditorTestBase extends AppTestBase {

    @Before
    public void clearPlayed() {
        ShadowAudioOut.played.clear();
    }

    static HelperBase helper(AssistantContent.AssistantIds id) {
        return AssistantContent.getItemById(id).helper;
    }

    /** The notes of a track as "start-stop:note" items. */
    static String notes(NoteTrack track) {
        StringBuilder sb = new StringBuilder();
        for (TimedInstrumentKey k : track)
            sb.append(sb.length() > 0 ? " " : "").append(k.start).append('-').append(k.stop).append(':').append(k.Note);
        return sb.toString();
    }

    void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** Presses or releases the key of this note on the on-screen instrument. */
    void key(int note, boolean down) {
        touch(activity.findViewById(note), down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5);
    }

    /** Holds the touch long enough for a long press (the app times it with the wall clock). */
    void hold() throws InterruptedException {
        Thread.sleep(1100);
        idle(1100);
    }

    /** The view of a bar of a track in the bar list under this view. */
    static SchemaElementView bar(View v, int barIdx, int trackIdx) {
        if (v instanceof SchemaElementView && ((SchemaElementView) v).getIndex() == barIdx
                && ((SchemaElementView) v).getTrackIdx() == trackIdx)
            return (SchemaElementView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SchemaElementView found = bar(((ViewGroup) v).getChildAt(i), barIdx, trackIdx);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first view of this type under v. */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Picks an item that the popup menu shown last offers. */
    void pick(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of the alert dialog shown last. */
    void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Chooses an entry of a spinner: a tap opens its list, and a tap on the entry picks it. */
    void choose(View spinner, int idx) {
        touch(spinner, MotionEvent.ACTION_DOWN, 1, 1);
        touch(spinner, MotionEvent.ACTION_UP, 1, 1);
        pickEntry(idx);
    }

    /** Taps an entry of the list dialog shown last. */
    void pickEntry(int idx) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.getWindow().getDecorView().findViewWithTag(idx).performClick();
        idle();
    }

    /** Opens the Sheet editor, which keeps its bar and mode, on bar 0, painting eighths. */
    NotePainterHelper openSheetEditor() {
        click(R.id.drawnotes_detail);
        bar(view(R.id.drawnotes_detail_notesection), 0, 0).performClick();
        if (((ToggleButton) view(R.id.drawnotes_detail_paint_onoff)).isChecked())
            click(R.id.drawnotes_detail_paint_onoff);
        choose(view(R.id.drawnotes_detail_duration), 3);
        ShadowAudioOut.played.clear();
        return (NotePainterHelper) helper(AssistantContent.AssistantIds.SheetEditor);
    }

    /** The staff the Sheet editor paints on. */
    SheetView staff() {
        return (SheetView) ((ViewGroup) view(R.id.drawnotes_detail_drawablesheet)).getChildAt(1);
    }

    /**
     * Where the staff shows this eighth of the bar (column) and this staff step (row, counted
     * down from the top line of the treble staff).
     */
    float[] at(float column, int row) {
        SheetView staff = staff();
        int step = (int) (staff.getLineStepDp() * staff.getResources().getDisplayMetrics().density);
        float margin = staff.getMarginX();
        return new float[] { margin + step / 2f + column * (staff.getWidth() - 2 * margin) / 8,
                3 * step + row * (staff.getHeight() - 6f * step) / (staff.isDoubleClef() ? 20 : 8) };
    }

    /** Taps the staff at this column and row. */
    void paint(int column, int row) {
        float[] p = at(column, row);
        touch(staff(), MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(staff(), MotionEvent.ACTION_UP, p[0], p[1]);
    }

    /** Moves one finger over the staff from one point to the other, quickly. */
    void drag(float[] from, float[] to) {
        long t = SystemClock.uptimeMillis();
        View staff = staff();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 3) / 3f;
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, action, from[0] + f * (to[0] - from[0]), from[1] + f * (to[1] - from[1]), 0);
            staff.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** Spreads two fingers on the staff apart. */
    void pinchOut() {
        View staff = staff();
        float cx = staff.getWidth() / 2f, cy = staff.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = cy;
        }
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP };
        float[] spans = { 60, 60, 100, 140, 160, 160, 160 };
        for (int i = 0; i < actions.length; i++) {
            coords[0].x = cx - spans[i];
            coords[1].x = cx + spans[i];
            int n = i == 0 || i == actions.length - 1 ? 1 : 2;
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            staff.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** True once the app has played samples that are not all silent. */
    static boolean played() {
        synchronized (ShadowAudioOut.played) {
            for (short[] samples : ShadowAudioOut.played)
                for (short s : samples)
                    if (s != 0)
                        return true;
        }
        return false;
    }
}
