/*
 * A drum kit panel that inflates a layout of ten buttons and tags each with an InstrumentKey
 * holding its MIDI drum note and label. Touches on a button update a shared set of pressed keys
 * and notify the registered press listeners, while long presses notify a separate listener list.
 * Highlighting maps any incoming note to the nearest drum note and shows it through the matching
 * button's pressed state. Most of the keyboard-oriented interface methods are empty or return
 * empty, zero or null values, because the drum kit has no chords, scales, anchors or note range.
 */
package com.jalnovio.musicpa.instruments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentKeys;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.leff.midi.util.MidiUtil;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;
import java.util.HashMap;

public class Drums extends RelativeLayout implements IInstrument
{
    /**
     * Keyed by MIDI note, so each drum needs a distinct note; a repeated note would overwrite the
     * earlier button in this map.
     */
    HashMap<Integer, Button> mDrumButtons = new HashMap<Integer, Button>();
    boolean mActive = true;
    ArrayList<KeyPressedCallback> mCallbacks = new ArrayList<KeyPressedCallback>();
    ArrayList<KeyPressedCallback> mLongCallbacks = new ArrayList<KeyPressedCallback>();
    /**
     * Holds the keys whose buttons are currently held down, kept up to date by the touch listener
     * below.
     */
    InstrumentKeys mPressedKeys = new InstrumentKeys("Drums");

    Button hihat;
    Button footHihat;
    Button rideCymbal;
    Button crashCymbal;
    Button snareDrum;
    Button crossStickSnareDrum;
    Button bassDrum;
    Button hiTom;
    Button midTom;
    Button lowTom;

    public Drums(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Must run before the addButton calls, which look up their buttons in the inflated views.
        LayoutInflater.from(context).inflate(getLayoutResource(), this);

        hihat = addButton(R.id.drums_hihat, 44, "Hi-Hat");
        footHihat = addButton(R.id.drums_hihat_foot, 46, "Foot Hi-Hat");
        rideCymbal = addButton(R.id.drums_cymbal, 51, "Ride Cymbal");
        crashCymbal = addButton(R.id.drums_crash_cymbal, 49, "Crash Cymbal");
        snareDrum = addButton(R.id.drums_snare, 38, "Snare");
        crossStickSnareDrum = addButton(R.id.drums_snare_cs, 37, "Cross-Stick Snare");
        bassDrum = addButton(R.id.drums_bass, 36, "Bass");
        hiTom = addButton(R.id.drums_hitom, 50, "Hi Tom");
        midTom = addButton(R.id.drums_midtom, 47, "Mid Tom");
        lowTom = addButton(R.id.drums_lowtom, 43, "Low Tom");

        for (Button b : mDrumButtons.values())
        {
            // set on touch listener to send the actual up/down
            b.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event)
                {
                    // The tag was set by addButton, so each button always carries its own
                    // InstrumentKey.
                    InstrumentKey key = (InstrumentKey) v.getTag();

                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        mPressedKeys.add(key);
                        for (KeyPressedCallback cb : mCallbacks)
                        {
                            cb.OnPressed(v, key, true);
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        mPressedKeys.remove(key);

                        for (KeyPressedCallback cb : mCallbacks)
                        {
                            cb.OnPressed(v, key, false);
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        if (mPressedKeys.contains(key)) {
                            mPressedKeys.remove(key);

                            for (KeyPressedCallback cb : mCallbacks)
                            {
                                cb.OnPressed(v, key, false);
                            }
                        }
                    }

                    // Returning false leaves the event unconsumed, so the button still runs its
                    // own touch handling, including pressed-state feedback and long-click
                    // detection.
                    return false;
                }

            });

            // set on long-press listener to send only note ON
            b.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Long presses report only a press to the long-press listeners; the release
                    // still arrives through the touch listener above.
                    for (KeyPressedCallback cb : mLongCallbacks)
                    {
                        cb.OnPressed(v, (InstrumentKey) v.getTag(), true);
                    }

                    // Returning false does not mark the long press as consumed.
                    return false;
                }

            });
        }
    }

    private Button addButton(int resourceId, int midiKey, String description)
    {
        // The id must exist in the layout from getLayoutResource, otherwise the lookup gives null
        // and setTag fails.
        Button b = (Button) findViewById(resourceId);
        b.setTag(new InstrumentKey(midiKey, description));
        mDrumButtons.put(midiKey, b);

        return b;
    }

    /**
     * Protected so a subclass can supply another layout, which must contain the same ten button
     * ids.
     */
    protected int getLayoutResource()
    {
        return R.layout.drums;
    }

    @Override
    public InstrumentKeys ChordToKeys(int baseNote, SetOfKeys keys, int[] anchors, boolean all)
    {
        // Drums have no chord shapes, so an empty key set named "empty" comes back for any input.
        return new InstrumentKeys("empty");
    }

    @Override
    public void setActive(boolean active)
    {
        mActive = active;
    }

    @Override
    public boolean isActive()
    {
        return mActive;
    }

    @Override
    public Settings.Instrument getType()
    {
        return Settings.Instrument.Drums;
    }

    @Override
    public InstrumentKeys getAllPressedKeys()
    {
        // Returns the live set, not a copy, so callers see later presses and releases.
        return mPressedKeys;
    }

    @Override
    public void HighlightKeys(ArrayList<InstrumentKey> keys)
    {
        // Every button is cleared first, so after this call exactly the given keys are shown as
        // pressed.
        for (Button button : mDrumButtons.values())
        {
            button.setPressed(false);
        }

        for (InstrumentKey key : keys)
        {
            HighlightKey(key);
        }
    }

    @Override
    public void HighlightKeysAlt(ArrayList<InstrumentKey> keys)
    {
    }

    @Override
    public InstrumentKeys ScaleToKeys(SetOfKeys keys)
    {
        return null;
    }

    @Override
    public void HighlightKey(InstrumentKey key)
    {
        // Any note is first mapped to the nearest drum note; if no button uses that note the call
        // does nothing.
        int note = MidiUtil.convertNoteToNearestDrumNote(key.Note);
        Button b = mDrumButtons.get(note);
        if (b != null) {
            b.setPressed(true);
        }
    }

    @Override
    public boolean isKeyHighlighted(InstrumentKey key)
    {
        int note = MidiUtil.convertNoteToNearestDrumNote(key.Note);
        Button b = mDrumButtons.get(note);
        if (b != null) {
            // Reports the button's pressed state, which is true both while a finger holds it and
            // while it is highlighted.
            return b.isPressed();
        }

        return false;
    }

    @Override
    public void UnhighlightKey(InstrumentKey key)
    {
        int note = MidiUtil.convertNoteToNearestDrumNote(key.Note);
        Button b = mDrumButtons.get(note);
        if (b != null) {
            b.setPressed(false);
        }
    }

    @Override
    public void clearHighlightedKeys()
    {
    }

    @Override
    public void setAnchors(int[] anchors)
    {
    }

    @Override
    public int[] getAnchors()
    {
        return null;
    }

    @Override
    public void addOnKeyPressedListener(KeyPressedCallback callback)
    {
        mCallbacks.add(callback);
    }

    @Override
    public void addOnKeyLongPressedListener(KeyPressedCallback callback)
    {
        mLongCallbacks.add(callback);
    }

    @Override
    public int getNoteMin()
    {
        return 0;
    }

    @Override
    public int getNoteMax()
    {
        // With a range from 0 to Integer.MAX_VALUE, no note is ever treated as out of range for
        // the drums.
        return Integer.MAX_VALUE;
    }

    @Override
    public void greyOutNonScale(SetOfKeys keys)
    {
    }

    @Override
    public int getDefaultBaseX()
    {
        return 0;
    }

    @Override
    public int getTotalWidth()
    {
        return 0;
    }

    @Override
    public int getTotalHeight()
    {
        return 0;
    }

    @Override
    public ArrayList<String> getOrigins()
    {
        return new ArrayList<String>();
    }

    @Override
    public String getOriginFor(int note, int min, int max)
    {
        return null;
    }
}
