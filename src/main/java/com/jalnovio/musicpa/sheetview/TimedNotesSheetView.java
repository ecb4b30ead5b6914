/*
 * Lays out timed instrument keys on a one-bar sheet and draws them as notes, rests, ties, stems,
 * flags and beams. setNotes copies the keys from a NoteTrack and calls updateLayout. updateLayout
 * clears every SlotsGroup, splits each key into grid-aligned pieces with splitNote, and places
 * them as SheetNotes in a quarter-beat grid or a sixth-beat triplet grid. It then runs
 * lastChanceSheetNoteCorrection and fills the gaps with addRests. drawToCanvas walks every group,
 * and each drawing helper reads mNoteRectF, which getNoteRect must set just before the helper is
 * called. Subclasses supply the group ids, which groups are upside down, the note-to-position
 * mapping and the special glyphs.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Pair;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.controls.NoteDurationSpinner;
import com.jalnovio.musicpa.data.NoteDuration;
import com.jalnovio.musicpa.data.NoteDuration.BulletStyle;
import com.jalnovio.musicpa.data.NoteSlot;
import com.jalnovio.musicpa.data.NoteSlots;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.SheetNote;
import com.jalnovio.musicpa.data.SheetSegment;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Displays TimedInstrumentKeys, with it's abstract methods providing the mappings for a variety
 * of clef representations.
 */
public abstract class TimedNotesSheetView extends SheetView implements INotesView {

    /**
     * Static, so the two bitmaps are shared by every instance and loaded from resources only on
     * first use.
     */
    static Bitmap mCrotchet = null;
    static Bitmap mQuaverRest = null;

    /**
     * Eleven samples of a half circle for angles 0 to PI in tenths. X runs from 0 to 1 and Y rises
     * from 0 to 1 and falls back to 0.
     */
    static float[] SemiCircleXValues = new float[11];
    static float[] SemiCircleYValues = new float[11];

    Paint highlightPaint;
    protected ArrayList<TimedInstrumentKey> mKeys;
    /**
     * Built during field initialisation with one group per id from getSlotIds. Every id that
     * getIdFor can return must be a key here, or updateLayout skips that note.
     */
    protected HashMap<String, SlotsGroup> mSlotsGroups = createSlotsGroup(getSlotIds());

    /**
     * Highlight band in the same time units as key starts. A duration of 0 disables the band in
     * drawToCanvas.
     */
    double mHighlightStart = 0;
    double mHighlightDuration = 0;

    /**
     * A placed note is marked highlighted only when this flag is on and its key index in mKeys
     * equals mSelectedKeyIdx.
     */
    boolean mHighlightKey = false;

    Paint beamPaint = new Paint();
    Path beamPath = new Path();

    int mSelectedKeyIdx = -1;

    /**
     * Defaults to 4 and is replaced by setNotes. It sets the slot counts per group and the length
     * of the whole-bar rest.
     */
    float mBeatsPerBar = 4;

    /**
     * Lazily loaded image drawn for one-beat rests in drawRest.
     */
    public Bitmap getCrotchet() {
        if (mCrotchet == null) {
            mCrotchet = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.crotchet)).getBitmap();
        }
        return mCrotchet;
    }

    /**
     * Lazily loaded image drawn for half-beat rests in drawRest.
     */
    public Bitmap getQuaverRest() {
        if (mQuaverRest == null) {
            mQuaverRest = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.quaver_rest)).getBitmap();
        }
        return mQuaverRest;
    }

    /**
     * Creates an empty group for each id, with its upside-down setting taken from the subclass.
     */
    private HashMap<String, SlotsGroup> createSlotsGroup(String[] slotIds) {
        HashMap<String, SlotsGroup> slots = new HashMap<String, SlotsGroup>();
        for (String id : slotIds) {
            slots.put(id, new SlotsGroup(id, isUpsideDown(id)));
        }
        return slots;
    }

    static {
        // The x & Y values for a half circle, calculated and stored beforehand to save time
        // when drawing.
        for (int j = 0; j <= 10; j++) {
            // Worked values: j=0 gives (0,0), j=5 gives (0.5,1) and j=10 gives (1,0). Scaled by a
            // width and a height, the points trace an arc from the note to the note plus that
            // width.
            SemiCircleXValues[j] = 0.5f - (float) Math.cos(j / 10.0f * Math.PI) * 0.5f;
            SemiCircleYValues[j] = (float) Math.sin(j / 10.0f * Math.PI);
        }
    }

    public TimedNotesSheetView(Context context) {
        super(context);
        init();
    }

    public TimedNotesSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The highlight colour has alpha 50 of 255, so the band is translucent over the notes. Beams
     * are solid black fills.
     */
    private void init() {
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.argb(50, 0x33, 0xb5, 0xe5));
        beamPaint.setColor(Color.BLACK);
        beamPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Ids of the slot groups this clef layout uses. clearSlots expects each one to be present in
     * mSlotsGroups.
     */
    protected abstract String[] getSlotIds();

    /**
     * When true for a group, stems and beams are placed below the notes and bridges and shifts are
     * mirrored.
     */
    protected abstract boolean isUpsideDown(String key);

    /**
     * Maps a vertical position from getPosition to the id of the group that holds it.
     */
    protected abstract String getIdFor(int position);

    /**
     * Called at the end of updateLayout after all notes are placed, so gaps are known. The
     * overload below does the work per rest position.
     */
    protected abstract void addRests();

    /**
     * Checks the combined occupancy of all given groups, so a note in any of them blocks a rest.
     * Rests are added only to the first group. It tries a whole-bar rest, then each two-beat
     * block, then each one-beat and half-beat block inside busy blocks. Worked example, 16 slots:
     * one note at slot 0 lasting one beat makes slots 0-7 busy. Slots 0-3 are busy and slots 4-7
     * are empty, so a one-beat rest goes at slot 4. Slots 8-15 are empty, so a two-beat rest goes
     * at slot 8.
     */
    protected void addRests(int restPosition, SlotsGroup... slotsGroups) {
        // Can't assume the position of the rest, have to find any gaps and fill them in.
        int twoBeats = 8;
        int oneBeat = 4;
        int halfBeat = 2;

        // Builds a separate group for counting, so the merge step leaves the groups that receive
        // rests as they are.
        SlotsGroup mergedGroup = new SlotsGroup(slotsGroups[0]);
        for (int i = 1; i < slotsGroups.length; i++)
            mergedGroup.merge(slotsGroups[i]);
        // An empty bar gets one rest lasting mBeatsPerBar beats, in the middle slot. With 16 slots
        // that is slot 8.
        if (countNotes(mergedGroup.SlotsQuaver, 0, mergedGroup.SlotsQuaver.size() - 1, mergedGroup.SlotsTriplets) == 0) { // Whole bar rest
            slotsGroups[0].SlotsQuaver.get(slotsGroups[0].SlotsQuaver.size() / 2).add(new SheetNote(null, restPosition, new NoteDuration(0, mBeatsPerBar, 0, BulletStyle.FourBeats, false, false, 0, false), 0, false, 0, 0));
        } else {
            for (int i = 0; i < mergedGroup.SlotsQuaver.size(); i += twoBeats) {
                if (countNotes(mergedGroup.SlotsQuaver, i, i + twoBeats - 1, mergedGroup.SlotsTriplets) == 0) // 2 beat rest
                    slotsGroups[0].SlotsQuaver.get(i).add(new SheetNote(null, restPosition, new NoteDuration(0, 2, 0, BulletStyle.TwoBeats, false, false, 0, false), 0, false, 0, 0));
                else {
                    // The inner loops also stop at the slot count, so the last block of a bar
                    // whose slot count is not a multiple of 8 is only partly scanned.
                    for (int j = i; j < i + twoBeats && j < mergedGroup.SlotsQuaver.size(); j += oneBeat) {
                        if (countNotes(mergedGroup.SlotsQuaver, j, j + oneBeat - 1, mergedGroup.SlotsTriplets) == 0) // 1 beat rest
                            slotsGroups[0].SlotsQuaver.get(j).add(new SheetNote(null, restPosition, new NoteDuration(0, 1, 0, BulletStyle.OneBeat, false, false, 0, false), 0, false, 0, 0));
                        else {
                            for (int k = j; k < j + oneBeat && k < mergedGroup.SlotsQuaver.size(); k += halfBeat) {
                                if (countNotes(mergedGroup.SlotsQuaver, k, k + halfBeat - 1, mergedGroup.SlotsTriplets) == 0) // half beat rest
                                    slotsGroups[0].SlotsQuaver.get(k).add(new SheetNote(null, restPosition, new NoteDuration(0, 0.5, 0, BulletStyle.HalfBeat, false, false, 0, false), 0, false, 0, 0));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts notes that sound anywhere in slots start..stop. It scans from slot 0 rather than from
     * start, so a note that began earlier and is still held into the range counts. Triplet notes
     * overlapping the same part of the bar are added.
     */
    private int countNotes(NoteSlots slots, int start, int stop, NoteSlots triplets) {
        int count = 0;
        // Beats per slot, for example 4 beats over 16 slots gives 0.25.
        double slotDuration = mBeatsPerBar / slots.size();

        for (int j = 0; j <= stop && j < slots.size(); j++) {
            for (SheetNote note: slots.get(j)) {
                // Last slot the note covers. The small epsilon keeps a note that ends exactly on a
                // boundary out of the next slot. Example: duration 0.5 at j=2 gives
                // (0.49999/0.25)=1.99996, truncated to 1, so endSlot is 3 rather than 4.
                int endSlot = j + (int) ((note.Duration.Duration - 0.00001) / slotDuration);
                if (endSlot >= start) {
                    count++;
                }
            }
        }
        // Now for triplets!
        if (triplets != null) {
            // Converts the quaver range to fractions of the bar and then to triplet indices. The
            // start is floored and the stop is ceiled so partly overlapping triplet slots count.
            // Example with 16 and 24 slots: range 4..7 becomes 0.25..0.4375, then triplet slots
            // 6..11. Passing null stops further recursion.
            double dStart = ((double) start) / slots.size();
            double dStop = ((double) stop) / slots.size();
            int tripStart = (int) (triplets.size() * dStart);
            int tripEnd = (int) Math.ceil(triplets.size() * dStop);
            count += countNotes(triplets, tripStart, tripEnd, null);
        }
        return count;
    }

    @Override
    public void setNotes(NoteTrack notes) {
        // Copies each key so that updateLayout's clamping of start, stop and Comment changes only
        // the view's copies, not the track.
        mTrackId = notes.getId();
        mBeatsPerBar = notes.getBeatsPerBar();
        mKeySignature = notes.getKeySignature();
        mKeys = new ArrayList<TimedInstrumentKey>();
        for (TimedInstrumentKey note : notes) {
            TimedInstrumentKey copy = new TimedInstrumentKey(note);
            mKeys.add(copy);
        }
        // ClefType.All gives a double clef with a G clef, and Treble gives a G clef only.
        setIsDoubleClef(notes.getClefType() == NoteTrack.ClefType.All);
        setIsGclef(notes.getClefType() == NoteTrack.ClefType.All || notes.getClefType() == NoteTrack.ClefType.Treble);
        updateLayout();
    }

    /**
     * Replaces every group's grids with fresh ones sized for the current mBeatsPerBar. It relies
     * on each id from getSlotIds having a group.
     */
    private void clearSlots() {
        String[] slotIds = getSlotIds();
        for (String groupId : slotIds) {
            mSlotsGroups.get(groupId).clear(mBeatsPerBar);
        }
    }

    /**
     * Maps a key's note number to a vertical sheet position, which is used both to pick the group
     * and as the SheetNote position.
     */
    protected abstract int getPosition(int key);

    @Override
    protected void updateLayout() {
        clearSlots();
        if (mKeys != null) {
            //Organise the notes into slots.
            for (int ki = 0; ki < mKeys.size(); ki++) {
                TimedInstrumentKey key = mKeys.get(ki);
                int val = key.Note;
                int offset = getPosition(val);
                SlotsGroup slotsGroup = mSlotsGroups.get(getIdFor(offset));
                // Keys whose position maps to no group are logged and skipped.
                if (slotsGroup == null) {
                    System.out.print("TimedNotesSheetView:updateLayout(): Slot group does not exist for " + offset);
                    continue;
                }

                ArrayList<TimedInstrumentKey> solution = splitNote(key);
                for (int i = 0; i < solution.size(); i++) {
                    // If note starts before start of main element
                    float bridgeFromDistance = 0, bridgeToDistance = 0;
                    TimedInstrumentKey splitKey = solution.get(i);
                    // For a piece starting before the bar, a backward tie is recorded, capped at
                    // one bar length. The start is clamped to 0, and the comment is dropped so
                    // drawHeader does not print it at the bar start.
                    if (splitKey.start < 0) {
                        bridgeFromDistance = (float) Math.max(-mElement.Duration, splitKey.start);
                        splitKey.Comment = null;
                        splitKey.start = 0;
                    }

                    // If note finishes after end of main element
                    if (splitKey.stop > mElement.Duration) {
                        splitKey.stop = mElement.Duration;
                        bridgeToDistance = (float) Math.min(mElement.Duration, mElement.Duration - splitKey.start);
                    } else {
                        // Every piece except the last gets a tie reaching to the start of the next
                        // piece.
                        if (solution.size() > 1 && i < solution.size() - 1) {
                            bridgeToDistance = (float) (solution.get(i + 1).start - splitKey.start);
                        }
                    }
                    NoteDuration durationStyle = NoteDurationSpinner.DurationToDurationStyle(splitKey.getDuration());
                    // Slot index is the start divided by the slot length, a sixth of a beat for
                    // triplets and a quarter otherwise. Examples: a quaver-grid start of 1.5 gives
                    // slot 6, and a triplet start of 1/3 gives slot 2. Indices past the grid are
                    // dropped below.
                    int idx = Math.max(0, (int) Math.round(splitKey.start / (durationStyle.Three ? 1.0 / 6.0 : 1.0 / 4.0)));
                    NoteSlots slots;
                    if (durationStyle.Three) {
                        slots = slotsGroup.SlotsTriplets;
                    } else {
                        slots = slotsGroup.SlotsQuaver;
                    }
                    if (idx < slots.size()) {
                        NoteSlot noteSlot = slots.get(idx);
                        if (noteSlot != null) {
                            // ki is the index of the unsplit key, so every piece of the selected
                            // key is highlighted.
                            noteSlot.add(new SheetNote(splitKey, offset, durationStyle, isSpecial(splitKey.Note), mHighlightKey && ki == mSelectedKeyIdx, bridgeFromDistance, bridgeToDistance));
                        }
                    }
                }
            }

            lastChanceSheetNoteCorrection();
            addRests();
        }
        invalidate();
    }

    //Given a timedInstrument key, return an arrayList of keys that fit into our time slots.
    protected ArrayList<TimedInstrumentKey> splitNote(TimedInstrumentKey key)
    {
        // A key whose start matches one of the positions generated for its duration, or any
        // triplet, is returned whole. Otherwise it is broken greedily into aligned power-of-two
        // multiples of a quarter beat.
        ArrayList<TimedInstrumentKey> list = new ArrayList<TimedInstrumentKey>();
        // The duration is capped at the bar length before choosing a style.
        NoteDuration dur = NoteDurationSpinner.DurationToDurationStyle(Math.min(mElement.Duration, key.getDuration()));

        double[] positions = Utils.generatePositions(dur.DurationForPositioning, mElement.Duration, false);
        for (int j = 0; j < positions.length; j++)
        {
            // Compare as floats to allow some floating point tolerance.
            if (dur.Three || Float.compare((float) Math.max(0, key.start), (float) positions[j]) == 0)
            {
                list.add(key);
                return list;
            }
        }

        // A quarter beat, the size of one quaver-grid slot.
        double shortestDuration = 1 / (float)4;
        positions = Utils.generatePositions(shortestDuration, mElement.Duration, false);
        int nearestPos = BaseUtils.indexOfNearest(key.start, positions);
        // Only the part from the clamped start onward is divided into pieces.
        double remainingLength = key.stop - Math.max(key.start, 0);
        // Pieces are taken while more than half a slot is left to place.
        for (int i = nearestPos; i < positions.length && remainingLength > shortestDuration / 2; i++)
        {
            // Tries j of 16, 8, 4, 2 and 1, which is 4, 2, 1, 0.5 and 0.25 beats, and takes the
            // largest that fits and is aligned (i divisible by j). i then skips the slots covered.
            // Example: i=1 with 2 beats left allows only j=1, a quarter-beat piece. Next, i=2
            // takes j=2 and i=4 takes j=4, leaving a quarter beat for i=8.
            for (int j = 16; j >= 1; j /= 2)
            {
                double duration = shortestDuration * j;
                if (i % j == 0 && duration <= remainingLength)
                {
                    list.add(new TimedInstrumentKey(key.Note, key.Origin, positions[i], positions[i] + duration));
                    remainingLength -= duration;
                    i += j - 1;
                    break;
                }
            }
        }

        // A leftover above half a slot, which occurs when positions run out, is added to the last
        // piece or becomes the only piece. A smaller leftover is dropped.
        if (remainingLength > shortestDuration / 2)
        {
            if (list.size() == 0)
            {
                list.add(new TimedInstrumentKey(key.Note, key.Origin, key.start, key.start + remainingLength));
            }
            else
            {
                list.get(list.size() - 1).stop += remainingLength;
            }
        }
        return list;
    }

    /**
     * Empty by default. Subclasses may adjust placed notes before rests are computed.
     */
    protected void lastChanceSheetNoteCorrection() {
    }

    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {
        // Text size scales with the drawing width, one twentieth of it.
        textPaint.setTextSize(drawingRectF.width() / 20.0f);
        if (getDrawBackground()) {
            canvas.drawRect(drawingRectF, backgroundPaint);
        }

        // Triplet grids are drawn before quaver grids within each group.
        for (SlotsGroup group : mSlotsGroups.values()) {
            drawGroup(canvas, drawingRectF, group.SlotsTriplets, true, group.UpsideDown);
            drawGroup(canvas, drawingRectF, group.SlotsQuaver, false, group.UpsideDown);
        }

        if (mDrawEndBarLine)
            drawEndBarLines(canvas, drawingRectF);

        drawSheetLines(canvas, drawingRectF);
        drawHeader(canvas, drawingRectF, Paint.Align.CENTER);


        if (mHighlightDuration > 0) {
            // Uses the same time-to-x scale as the notes. Example: width 400, margin 20 and
            // Duration 4 give a scale of 90, so start 1 with duration 1 spans x 110 to 200.
            double scaleX = (drawingRectF.width() - 2 * marginX) / mElement.Duration;
            float x1 = (float) (marginX + mHighlightStart * scaleX);
            float x2 = (float) (marginX + (mHighlightStart + mHighlightDuration) * scaleX);
            canvas.drawRect(drawingRectF.left + x1, drawingRectF.top, drawingRectF.left + x2, drawingRectF.bottom, highlightPaint);
        }

        // This local shadows the field. The label is the track id when enabled, followed by the
        // 1-based index when enabled. Examples: id "T" with index 2 gives "T 3", and index only
        // gives "3".
        String mTrackId = null;
        if (mDrawTrackId) {
            mTrackId = this.mTrackId;
        }
        if (mIndex > -1 && mDrawIndex) {
            mTrackId = (mTrackId != null ? mTrackId + " " : "") + Integer.valueOf(mIndex + 1).toString();
        }

        if (mTrackId != null) {
            Rect rect = new Rect();
            textPaint.getTextBounds(mTrackId, 0, mTrackId.length(), rect);

            // Right-aligned inside the margin, just below the top edge.
            canvas.drawText(mTrackId, drawingRectF.right - rect.width() - marginX, drawingRectF.top + rect.height() + 2,
                    textPaint);
        }
    }

    private boolean mDrawBackground = true;

    public void setDrawBackground(boolean b) {
        mDrawBackground = b;
    }

    private boolean getDrawBackground() {
        return mDrawBackground;
    }

    /**
     * For each note, getNoteRect sets mNoteRectF from the slot index, the per-note shift and the
     * position, and every glyph helper then reads it. Stems, flags and beams come after all heads.
     */
    private void drawGroup(Canvas canvas, RectF drawingRectF, NoteSlots slots, boolean three, boolean upsideDown) {

        for (int i = 0; i < slots.size(); i++) {
            NoteSlot slot = slots.get(i);
            for (int j = 0; j < slot.size(); j++) {
                SheetNote note = slot.get(j);
                float noteRegionWidth = drawingRectF.width() - marginX * 2;
                float shiftX = slot.getShift(j) * getNoteWidthPx();
                float scaleX = noteRegionWidth / slots.size();

                // Ensure that the close note appears after the far note when upsidedown. This is a simple Z-index feature
                if (upsideDown)
                    shiftX = -shiftX;

                getNoteRect(mNoteRectF, drawingRectF, shiftX + marginX, i, scaleX, note.Position);
                // A null Original marks a rest created by addRests.
                if (note.Original == null) {
                    drawRest(canvas, note.Duration);
                } else if (note.Special > 0) {
                    drawSpecial(canvas, note.Special, note.Duration, note.Highlighted);
                } else {
                    drawNote(canvas, note.Duration, note.Highlighted);
                }

                if (note.Duration.Dot) {
                    drawDot(canvas);
                }
                drawMissingNoteLine(canvas, note.Position);

                if (note.BridgeFromDistance != 0) {
                    // Backward tie width. The distance is negative and an extra two margins are
                    // added, so the arc extends left past the margins.
                    float distX = (-2 * marginX + (noteRegionWidth / (float) mElement.Duration) * note.BridgeFromDistance);
                    drawBridge(canvas, drawingRectF, distX, upsideDown);
                }
                if (note.BridgeToDistance != 0) {
                    float pos = i * (float) mElement.Duration / slots.size();
                    // Forward tie width. The extra two margins are added only when the tie reaches
                    // the bar end. Example: 16 slots over Duration 4 at i=12 gives pos 3, and a
                    // distance of 1 reaches 4.
                    float distX = ((pos + note.BridgeToDistance >= (float) mElement.Duration) ? 2 * marginX : 0) + ((noteRegionWidth / (float) mElement.Duration) * note.BridgeToDistance);
                    drawBridge(canvas, drawingRectF, distX, upsideDown);
                }
            }
        }
        drawFlags(canvas, drawingRectF, slots, three, upsideDown);
    }

    protected abstract void drawSpecial(Canvas canvas, int specialFlag, NoteDuration duration, boolean highlight);

    /**
     * A four-beat rest fills the upper half of the note box and a two-beat rest fills the lower
     * half. The bitmap rests are scaled to the box width with their aspect ratio kept and are
     * centred vertically. Example: a 20x60 image in a 10x10 box gets a height of 30, overhanging
     * by 10 above and below.
     */
    private void drawRest(Canvas canvas, NoteDuration duration) {
        if (duration.BulletStyle == BulletStyle.FourBeats) {
            canvas.drawRect(mNoteRectF.left, mNoteRectF.top, mNoteRectF.right, mNoteRectF.centerY(), notePaint);
        } else if (duration.BulletStyle == BulletStyle.TwoBeats) {
            canvas.drawRect(mNoteRectF.left, mNoteRectF.centerY(), mNoteRectF.right, mNoteRectF.bottom, notePaint);
        } else if (duration.BulletStyle == BulletStyle.OneBeat) {
            Bitmap restSymbol = getCrotchet();
            Rect srcRect = new Rect(0, 0, restSymbol.getWidth(), restSymbol.getHeight());
            double ratio = ((double) srcRect.width()) / srcRect.height();
            double targetHeight = mNoteRectF.width() / ratio;
            double pad = (targetHeight - mNoteRectF.height()) / 2;
            Rect targetRect = new Rect((int) mNoteRectF.left, (int) (mNoteRectF.top - pad), (int) mNoteRectF.right, (int) (mNoteRectF.bottom + pad));
            canvas.drawBitmap(restSymbol, srcRect, targetRect, null);
        } else if (duration.BulletStyle == BulletStyle.HalfBeat) {
            Bitmap quaverRest = getQuaverRest();
            Rect srcRect = new Rect(0, 0, quaverRest.getWidth(), quaverRest.getHeight());
            double ratio = ((double) srcRect.width()) / srcRect.height();
            double targetHeight = mNoteRectF.width() / ratio;
            double pad = (targetHeight - mNoteRectF.height()) / 2;
            Rect targetRect = new Rect((int) mNoteRectF.left, (int) (mNoteRectF.top - pad), (int) mNoteRectF.right, (int) (mNoteRectF.bottom + pad));
            canvas.drawBitmap(quaverRest, srcRect, targetRect, null);
        }
    }

    /**
     * Draws an inner arc, two line steps high, out to distX and then an outer arc, 2.2 steps high,
     * back, so the two curves bound a thin crescent starting 2 pixels above the note. If a point
     * leaves the drawing rect the outward arc stops there, and the return leg starts one sample
     * earlier.
     */
    private void drawBridge(Canvas canvas, RectF drawingRectF, float distX, boolean upsideDown) {
        float bridgeInnerHeight = mLineStep * 2;
        float bridgeOuterHeight = mLineStep * 2.2f;

        Path path = new Path();

        path.moveTo(mNoteRectF.centerX(), mNoteRectF.top - 2);
        int i;
        float x;
        float y;

        for (i = 1; i <= 10; i++) {
            x = mNoteRectF.centerX() + SemiCircleXValues[i] * distX;
            y = mNoteRectF.top - 2 - SemiCircleYValues[i] * bridgeInnerHeight;

            path.lineTo(x, y);
            if (x < drawingRectF.left || x > drawingRectF.right)
                break;
        }
        i--;

        for (; i > 0; i--) {
            x = mNoteRectF.centerX() + SemiCircleXValues[i] * distX;
            y = mNoteRectF.top - 2 - SemiCircleYValues[i] * bridgeOuterHeight;

            path.lineTo(x, y);
        }

        canvas.drawPath(path, notePaint);
    }

    private void drawDot(Canvas canvas) {
        // Placed right of the head at 0.9 of its width from the centre, halfway between its top
        // and centre, with a radius of an eighth of a line step.
        canvas.drawCircle(mNoteRectF.centerX() + mNoteRectF.width() * 0.9f, (mNoteRectF.top + mNoteRectF.centerY()) / 2, mLineStep / 8, notePaint);
    }

    @Override
    protected void drawHeader(Canvas canvas, RectF drawingRectF, Paint.Align align) {
        super.drawHeader(canvas, drawingRectF, align);
        if (mKeys != null) {
            for (TimedInstrumentKey key : mKeys) {
                if (key.Comment != null && key.start >= 0) {
                    float scaleX = (drawingRectF.width() - 2 * marginX) / (float) mElement.Duration;
                    float x = marginX + (float) key.start * scaleX;
                    canvas.drawText(key.Comment, drawingRectF.left + x, drawingRectF.top + getHeaderHeight() / 2.0f, textPaint);
                }
            }
        }
    }

    /**
     * Splits the grid into segments. A one-slot segment gets a stem and a flag. A longer one gets
     * a computed beam, a second beam or a triplet "3", and a stem from each occupied slot up to
     * the beam.
     */
    protected void drawFlags(Canvas canvas, RectF drawingRectF, NoteSlots slots, boolean three, boolean upsideDown) {

        if (slots == null)
            return;

        float scaleX = (drawingRectF.width() - 2 * marginX) / slots.size();
        int stemHeight = getStemHeight();

        ArrayList<SheetSegment> segments = getSegments(slots, three);

        for (SheetSegment segment : segments) {
            NoteSlot slot = slots.get(segment.Start);

            if (slot.isEmpty())
                continue;

            //Get the highest note in this slot, needed to know where the stem should end (when upsidedown).
            int max = slot.getLastNote().Position;

            //Get the lowest note in this slot, disregarding any shifted notes. This is needed to know
            //where the situation is where the shortest flag stops.
            int min = slot.getFirstNonShiftedNote().Position;

            if (segment.Start == segment.Stop) {
                //A flick to get the height of the note in pixels, must be a better way?
                getNoteRect(mNoteRectF, drawingRectF, marginX, segment.Start, scaleX, upsideDown ? max : min);
                float yCenter = mNoteRectF.centerY();

                getNoteRect(mNoteRectF, drawingRectF, marginX, segment.Stop, scaleX, upsideDown ? min : max);
                // The spread between the chord's outer notes is added to the stem length so that
                // the stem clears the whole chord.
                int yDiff = (int) Math.abs(mNoteRectF.centerY() - yCenter);
                // The stem depends on the shortest note's Stem flag, while drawFlag is called
                // regardless and receives the duration.
                if (slot.getShortestNote().Duration.Stem) {
                    drawStem(canvas, stemHeight + yDiff, upsideDown);
                }
                drawFlag(canvas, stemHeight + yDiff, upsideDown, slot.getShortestNote().Duration);
                continue;
            }

            // Sets segment.StartPos and StopPos, which drawBeam, drawThree and distanceTo below
            // read.
            calculateBeam(drawingRectF, segment, scaleX, slots, upsideDown);

            Pair<PointF, PointF> line;
            line = new Pair<PointF, PointF>(segment.StartPos, segment.StopPos);

            drawBeam(canvas, line, upsideDown);
            if (segment.NumBeams == 2) {
                line = new Pair<PointF, PointF>(segment.StartPos, segment.StopPos);
                line.first.y += upsideDown ? -10 : 10;
                line.second.y += upsideDown ? -10 : 10;
                drawBeam(canvas, line, upsideDown);
            } else if (three) {
                drawThree(canvas, segment, upsideDown);
            }

            // Each stem starts from the note farthest from the beam and runs to the beam line at
            // that slot.
            for (int j = segment.Start; j <= segment.Stop; j++) {
                NoteSlot intSlot = slots.get(j);
                if (intSlot.isEmpty())
                    continue;
                int intMax = intSlot.getLastNote().Position;
                int intMin = intSlot.getFirstNonShiftedNote().Position;
                getNoteRect(mNoteRectF, drawingRectF, marginX, j, scaleX, upsideDown ? intMin : intMax);
                drawStem(canvas, (int) distanceTo(upsideDown, segment, j, mNoteRectF.centerY()), upsideDown);
            }
        }
    }

    private void drawThree(Canvas canvas, SheetSegment segment, boolean upsideDown) {
        Rect rect = new Rect();
        textPaint.getTextBounds("3", 0, 1, rect);
        // Centres the "3" on the beam midpoint, below it when upside down and 5 pixels above it
        // otherwise.
        float x = (segment.StartPos.x + segment.StopPos.x) / 2 - 4;
        float y = (segment.StartPos.y + segment.StopPos.y) / 2;
        canvas.drawText("3", x, y + (upsideDown ? rect.height() + 5 : -5), textPaint);
    }

    private void drawBeam(Canvas canvas, Pair<PointF, PointF> line, boolean upsideDown) {
        // A quadrilateral half a line step thick, extending down from the line, or up when upside
        // down. beamPath is a reused field, so it is reset first.
        int beamThickness = mLineStep / 2;
        beamPath.reset();
        beamPath.moveTo(line.first.x, line.first.y);
        beamPath.lineTo(line.second.x, line.second.y);
        beamPath.lineTo(line.second.x, line.second.y + (upsideDown ? -1 : 1) * beamThickness);
        beamPath.lineTo(line.first.x, line.first.y + (upsideDown ? -1 : 1) * beamThickness);
        beamPath.close();
        canvas.drawPath(beamPath, beamPaint);
    }

    /**
     * Both ends sit at the stem x of the end slots, a stem height beyond the highest note when
     * upside down, or beyond the lowest non-shifted note otherwise.
     */
    private void calculateBeam(RectF drawingRectF, SheetSegment segment, float scaleX, NoteSlots slots, boolean upsideDown) {
        float stemHeight = getStemHeight();
        int max;
        int min;
        // Place the beam a stem height away from the end notes, then push it further out
        // wherever an inner note would get a stem that is too short.
        if (upsideDown) {

            max = slots.get(segment.Start).getLastNote().Position;
            getNoteRect(mNoteRectF, drawingRectF, marginX, segment.Start, scaleX, max);
            segment.StartPos = new PointF(getStemX(upsideDown), mNoteRectF.centerY() + stemHeight);

            max = slots.get(segment.Stop).getLastNote().Position;
            getNoteRect(mNoteRectF, drawingRectF, marginX, segment.Stop, scaleX, max);
            segment.StopPos = new PointF(getStemX(upsideDown), mNoteRectF.centerY() + stemHeight);
            for (int i = segment.Start + 1; i < segment.Stop; i++) {
                if (slots.get(i).isEmpty())
                    continue;
                max = slots.get(i).getLastNote().Position;
                // Example: with stemHeight 30 and an inner note 20 from the line, both ends move
                // 10 further. The beam shifts parallel, so its slope is kept.
                float distToLine = Math.abs(distanceTo(upsideDown, segment, i, getNoteY(drawingRectF, max)));
                if (distToLine < stemHeight) {
                    segment.StartPos.y += stemHeight - distToLine;
                    segment.StopPos.y += stemHeight - distToLine;
                }
            }
        } else {
            min = slots.get(segment.Start).getFirstNonShiftedNote().Position;
            getNoteRect(mNoteRectF, drawingRectF, marginX, segment.Start, scaleX, min);
            segment.StartPos = new PointF(getStemX(upsideDown), mNoteRectF.centerY() - stemHeight);

            min = slots.get(segment.Stop).getFirstNonShiftedNote().Position;
            getNoteRect(mNoteRectF, drawingRectF, marginX, segment.Stop, scaleX, min);
            segment.StopPos = new PointF(getStemX(upsideDown), mNoteRectF.centerY() - stemHeight);
            for (int i = segment.Start + 1; i < segment.Stop; i++) {
                if (slots.get(i).isEmpty())
                    continue;
                min = slots.get(i).getFirstNonShiftedNote().Position;
                float distToLine = Math.abs(distanceTo(upsideDown, segment, i, getNoteY(drawingRectF, min)));
                if (distToLine < stemHeight) {
                    segment.StartPos.y -= stemHeight - distToLine;
                    segment.StopPos.y -= stemHeight - distToLine;
                }
            }
        }
    }

    /**
     * The returned list holds the unflagged single segments first, then the beamed runs in slot
     * order.
     */
    private ArrayList<SheetSegment> getSegments(NoteSlots slots, boolean three) {
        ArrayList<SheetSegment> segments = new ArrayList<SheetSegment>();
        SheetSegment currentSegment = null;
        int nextRequiredSlot = Integer.MAX_VALUE;
        int numSlotsStartOfSegment = Integer.MAX_VALUE;
        boolean endSegment = false;

        // Elements with no beams each get a segment of their own and are left out of the analysis below.
        for (int i = 0; i < slots.size(); i++) {
            // The flag count of the shortest note decides whether a slot can be beamed.
            if (!slots.get(i).isEmpty() && slots.get(i).getShortestNote().Duration.NumFlags == 0) {
                segments.add(new SheetSegment(i, i, 0));
            }
        }

        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).isEmpty() || slots.get(i).getShortestNote().Duration.NumFlags != 0) {
                if (!slots.get(i).isEmpty()) {
                    int slotsPerBeat;
                    if (three)
                        slotsPerBeat = 6;
                    else
                        slotsPerBeat = 4;
                    // Grid slots spanned by the shortest note. A quaver of 0.5 beat spans 2 slots,
                    // and a triplet quaver of 1/3 beat spans round(2) = 2.
                    int numSlots = (int) Math.round(slots.get(i).getShortestNote().Duration.Duration * slotsPerBeat);
                    // This means that even demi-semiquavers will be accounted for!
                    if (numSlots == 0)
                        numSlots = 1;

                    //If the slot is arriving later than expected, or if its note is longer than the
                    //first note of the segment, we won't connect them with a beam or group them together in a segment.
                    if (i > nextRequiredSlot || numSlotsStartOfSegment < numSlots) {
                        if (currentSegment != null)
                            segments.add(currentSegment);

                        currentSegment = new SheetSegment(i, i, 0);
                        numSlotsStartOfSegment = Integer.MAX_VALUE;
                    } else {
                        if (currentSegment == null) {
                            currentSegment = new SheetSegment(i, i, 0);
                            numSlotsStartOfSegment = numSlots;
                        } else {
                            currentSegment = new SheetSegment(currentSegment.Start, i, slots.get(i).getLongestNote().Duration.NumFlags);
                        }
                    }

                    // The next slot that can join the run. In the triplet grid the allowance is
                    // doubled.
                    if (three) {
                        nextRequiredSlot = i + numSlots * 2;
                    } else {
                        nextRequiredSlot = i + numSlots;
                    }
                    // Closes a triplet run on its third note. Example with numSlots 2: notes at
                    // slots 0, 2 and 4, where 4 % 6 == 4, end the segment.
                    if (three && i % (numSlots * 3) == numSlots * 2)
                        endSegment = true;
                    else
                        endSegment = false;
                }

                if (currentSegment != null && endSegment) {
                    segments.add(currentSegment);
                    currentSegment = null;
                    numSlotsStartOfSegment = Integer.MAX_VALUE;
                }
            }
        }
        if (currentSegment != null) {
            segments.add(currentSegment);
        }
        return segments;
    }

    /**
     * Signed vertical distance from noteY to the beam line at slot xCur, interpolated between
     * StartPos and StopPos. It is positive when the beam lies on the stem side. It needs Start !=
     * Stop, so drawFlags never calls it for one-slot segments. Example: StartPos.y 100, StopPos.y
     * 80, slots 0..4, xCur 2 and noteY 150 give a line y of 90 and a result of 60.
     */
    private float distanceTo(boolean upsideDown, SheetSegment segment, int xCur, float noteY) {
        float scale = (float) (xCur - segment.Start) / (segment.Stop - segment.Start);
        return (upsideDown ? -1 : 1) * (noteY - segment.StartPos.y + (segment.StartPos.y - segment.StopPos.y) * scale);
    }

    @Override
    public ArrayList<TimedInstrumentKey> getNotes() {
        // Returns the view's own list, whose keys carry any clamping done by updateLayout.
        return mKeys;
    }

    @Override
    public void highlightTime(double start, double dur) {
        // Only stored and repainted, because the band is drawn in drawToCanvas without a relayout.
        mHighlightStart = start;
        mHighlightDuration = dur;
        invalidate();
    }

    public void setHighlightedKey(int idx) {
        // A relayout is needed because the highlighted state is fixed into each SheetNote when it
        // is placed.
        if (mSelectedKeyIdx != idx) {
            mSelectedKeyIdx = idx;
            updateLayout();
        }
    }

    public void setHightlightKey(boolean highlight) {
        // Re-lays out only when the flag changes, for the same reason as setHighlightedKey.
        if (mHighlightKey != highlight) {
            mHighlightKey = highlight;
            updateLayout();
        }
    }

    /**
     * Holds the two grids for one group, quaver slots at four per beat and triplet slots at six
     * per beat. The initial sizes of 16 and 24 suit 4 beats until clear resizes them.
     */
    class SlotsGroup {
        public String ID;
        public NoteSlots SlotsQuaver = new NoteSlots(16);
        public NoteSlots SlotsTriplets = new NoteSlots(24);
        public boolean UpsideDown;

        public SlotsGroup(String id, boolean upsideDown) {
            this.ID = id;
            this.UpsideDown = upsideDown;
        }

        /**
         * Builds a new group from another one's id, orientation and slots, as used by addRests for
         * its merged view.
         */
        public SlotsGroup(SlotsGroup other) {
            this.ID = other.ID;
            this.UpsideDown = other.UpsideDown;
            this.SlotsQuaver = new NoteSlots(other.SlotsQuaver);
            this.SlotsTriplets = new NoteSlots(other.SlotsTriplets);
        }

        public void clear(float beatsPerBar) {
            // The slot counts are truncated. Examples: 3 beats give 12 and 18, and 2.5 beats give
            // 10 and 15.
            int semiQuaversPerBar = (int) (4 * beatsPerBar);
            int tripletsPerBar = (int) (6 * beatsPerBar);
            SlotsQuaver = new NoteSlots(semiQuaversPerBar);
            SlotsTriplets = new NoteSlots(tripletsPerBar);
        }

        /**
         * Combines another group's notes into this one, quaver grid with quaver grid and triplet
         * grid with triplet grid.
         */
        public void merge(SlotsGroup other) {
            this.SlotsQuaver.merge(other.SlotsQuaver);
            this.SlotsTriplets.merge(other.SlotsTriplets);
        }
    }
}
