/*
 * A view that draws upcoming MIDI notes as rounded bars lined up over the keys of a Keyboard, with
 * time running upward from the bottom edge. The init method turns the chosen channels of a MIDI
 * file into a list of timed notes in milliseconds. Each update call cuts from that list the slice
 * for the current time over a window sized to the view height, then asks for a redraw. Drawing
 * copies the slice under the same lock the async update uses, then places each note horizontally
 * by its octave and key within the keyboard.
 */
package com.jalnovio.musicpa.instruments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.leff.midi.MidiFile;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.util.MidiUtil;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

public class FallingNotes extends View
{
	final float WhiteKeyWidth = Settings.InstrumentScaleToWhiteKeyWidthInDp(Settings
			.getInstrumentScaleX());
	/**
	 * With 3 ms per dp, a view 600 px tall at density 2 (300 dp) covers 900 ms.
	 */
	final int TimeSpanPerDp = 3; // Ms
	ArrayList<TimedInstrumentKey> mFallingNotes;
	ArrayList<TimedInstrumentKey> mFallingNotesForTimeSlice;
	Keyboard mKeyboard;
	double mRelativeToKeyboard = 0.0;
	double mSpanInTicks = 1.0;

    Paint whitePaint = new Paint();
    Paint bluePaint = new Paint();
    Paint blackPaint = new Paint();
    Paint redPaint = new Paint();

    int mTimeSpan = 1000; // Time span in milliseconds, initialized with defaults

    public FallingNotes(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        bluePaint.setColor(getResources().getColor(R.color.blue_ics));
        whitePaint.setColor(Color.WHITE);
        blackPaint.setColor(Color.BLACK);
        redPaint.setColor(Color.RED);
        setBackgroundColor(Color.rgb(30, 30, 30));
        invalidate();
    }

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		DrawToCanvas(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Only when a height ratio and a keyboard are both set does the view take the keyboard's
		// width and a scaled copy of its height; otherwise normal measuring applies.
		if (mRelativeToKeyboard != 0.0 && mKeyboard != null)
		{
			setMeasuredDimension(mKeyboard.getTotalWidth(),
					(int) (mKeyboard.getTotalHeight() * mRelativeToKeyboard));
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Recalculate the number of milliseconds required to fill the screen
		mTimeSpan = (int) (TimeSpanPerDp * h / getResources().getDisplayMetrics().density);
	}

	public void init(MidiFile file, ArrayList<Integer> channels, double speedFactor)
	{
		ArrayList<MidiEvent> keys = MidiUtil.getNotesByChannel(file, channels, true);
		// Must run before either update method, so that slices are taken from loaded notes.
		mFallingNotes = MidiUtil.GetFallingNotesInMs(keys, speedFactor, file.getResolution());
	}

    public void updateFromTickAsync(long timeMs)
    {
        synchronized (this)
        {
            // Locking and postInvalidate let this be called from a thread other than the UI
            // thread.
            mFallingNotesForTimeSlice =
                    MidiUtil.GetKeysSliceClamped(mFallingNotes, timeMs, mTimeSpan);
            postInvalidate();
        }
    }

	public void updateFromTickSync(long timeMs)
	{
        // Uses invalidate with no lock, so this version is meant for calls on the UI thread.
        mFallingNotesForTimeSlice = MidiUtil.GetKeysSliceClamped(mFallingNotes, timeMs, mTimeSpan);
        invalidate();
    }

    private void DrawToCanvas(Canvas canvas)
    {
        // Check if we can already draw
        if (mKeyboard != null && mFallingNotesForTimeSlice != null)
        {
            // Clone the array of trackNotes, so we can modify it safely
            ArrayList<TimedInstrumentKey> fallingNotes;
            synchronized (this)
            {
                fallingNotes = new ArrayList<TimedInstrumentKey>(mFallingNotesForTimeSlice);
            }

            int whiteKeyWidthPx = (int) BaseUtils.DpToPx(getResources(), WhiteKeyWidth);
            int height = canvas.getHeight();

            // The ratio of Height to Time
            double ratio = (double) height / (double) mTimeSpan;

            // Draw individual trackNotes
            for (TimedInstrumentKey key : fallingNotes)
            {
                int octave = key.Note / 12;

                // Notes in octaves outside the keyboard's first to last shown octave are skipped,
                // so getOctaveByIndex is only asked for octaves that exist.
                if (key.Note >= 0
                        && octave >= mKeyboard.getOctave(0).getOctaveIndex()
                        && octave <= mKeyboard.getOctave(Settings.getNumberOfOctaves() - 1)
                                .getOctaveIndex())
                {
                    // Horizontal offset of this octave relative to the first one
                    int octaveOffset =
                            (octave - mKeyboard.getOctave(0).getOctaveIndex()) * 7 * whiteKeyWidthPx;

                    // The key's own left and right are relative to its octave, so adding the
                    // octave offset gives the position across the whole keyboard.
                    KeyboardKey kkey = mKeyboard.getOctaveByIndex(octave).getKey(key.Note % 12);
                    int left = octaveOffset + kkey.getLeft();
                    int right = octaveOffset + kkey.getRight();

                    // Note that, we draw upwards
                    int bottom = (height - (int) (key.start * ratio));
                    // Start maps to the bottom and stop to the top; with the ratio above, start
                    // 300 and stop 450 give bottom 400 and top 300.
                    int top = (height - (int) (key.stop * ratio));

                    if (kkey instanceof WhiteKey)
                    {
                        // A coloured outline is drawn first, then a fill inset by 2 px, leaving a
                        // 2 px border: blue and white for white keys, red and black for black
                        // keys.
                        canvas.drawRoundRect(new RectF(left, top, right, bottom), 2.0f, 2.0f,
                                bluePaint);
                        canvas.drawRoundRect(new RectF(left + 2, top + 2, right - 2, bottom - 2),
                                2.0f, 2.0f, whitePaint);
                    }
                    else
                    {
                        canvas.drawRoundRect(new RectF(left, top, right, bottom), 2.0f, 2.0f,
                                redPaint);
                        canvas.drawRoundRect(new RectF(left + 2, top + 2, right - 2, bottom - 2),
                                2.0f, 2.0f, blackPaint);
                    }
                }
            }
        }
    }

	public void setKeyboard(Keyboard keyboard)
	{
		mKeyboard = keyboard;
	}

}
