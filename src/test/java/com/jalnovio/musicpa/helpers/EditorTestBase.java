package com.jalnovio.musicpa.helpers;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.britevio.musicpa.ShadowAudioOut;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.sheetview.SchemaElementView;
import com.jalnovio.musicpa.sheetview.SheetView;

import org.robolectric.annotation.Config;

/** What the editor tests do as a user: keys, long presses, bars, the scale lock, strokes on the staff. */
@Config(qualifiers = "w411dp-h891dp")
public abstract class EditorTestBase extends AppTestBase {

    /** The notes of a track as "start-stop:note" items. */
    static String notes(NoteTrack track) {
        StringBuilder sb = new StringBuilder();
        for (TimedInstrumentKey k : track)
            sb.append(sb.length() > 0 ? " " : "").append(k.start).append('-').append(k.stop).append(':').append(k.Note);
        return sb.toString();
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
        for (SchemaElementView bar : views(v, SchemaElementView.class))
            if (bar.getIndex() == barIdx && bar.getTrackIdx() == trackIdx)
                return bar;
        return null;
    }

    /** Opens WriteNotes, writing eighths. */
    WriteNotesHelper openWriteNotes() {
        click(R.id.writenotes_detail);
        choose(view(R.id.writenotes_detail_duration), 3);
        return (WriteNotesHelper) helper(AssistantContent.AssistantIds.WriteNotes);
    }

    /** The cursor's place in WriteNotes, e.g. "2 1/2". */
    String position() {
        return ((TextView) view(R.id.writenotes_detail_position)).getText().toString();
    }

    /** Locks the scale (behind the free-version check) on this base note, from the lock button. */
    void lockScale(View lock, int baseNote) {
        click(lock);
        choose(dialog().findViewById(R.id.popup_scale_lock_basenote), baseNote);
        ok();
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
        tap(staff(), p[0], p[1]);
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
}
