package com.jalnovio.musicpa.helpers;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.instruments.Keyboard;

import org.junit.Test;

public class ChordsProbeTest extends AppTestBase {
    @Test
    public void probe() throws Exception {
        System.out.println("engine " + AssistantContent.getSound().getMidiEngine().getClass());
        System.out.println("bpm " + AssistantContent.getItemById(AssistantContent.AssistantIds.FreePlay).helper.getLibrary().getActiveSong().getBpm());
        click(R.id.freeplay_detail);
        System.out.println("title " + activity.getTitle());
        FreePlayHelper h = (FreePlayHelper) AssistantContent.getItemById(AssistantContent.AssistantIds.FreePlay).helper;
        Keyboard kb = (Keyboard) h.getInstrument();
        View key = kb.getOctaveByIndex(5).getKey(0);
        System.out.println("key id " + key.getId() + " active " + kb.isActive() + " w " + key.getWidth());
        long t = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(300);
        key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(300);
        System.out.println("ts " + h.getLibrary().getActiveSong().getActiveSection().getTimeSignature().Numerator);
        System.out.println("time " + System.currentTimeMillis() + " " + SystemClock.uptimeMillis());
    }
}
