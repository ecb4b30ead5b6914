/*
 * Renders one or more song channels as sheet music on an Android Canvas, either into a single tall
 * bitmap (createSheetImage) or across fixed-size PDF pages (appendSheetPdf). Both entry points
 * draw a small page-info line and the title header, then call drawSheetToCanvas. That method walks
 * sections and bars, drawing one column per bar with one row per channel, and wraps to a new row
 * when the canvas width runs out. A mutable DrawState carries section, bar and vertical position
 * between calls, so the PDF loop can resume on the next page where the previous page stopped.
 * Per-bar views come from getBarView, chosen by instrument type; start-of-row and end-of-section
 * views are built around them.
 */
package com.jalnovio.musicpa.sheetview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.widget.Toast;

import com.jalnovio.musicpa.data.ChordSchemaElement;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongChannel;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

public class SheetMusicUtil {
    /**
     * Only non-empty channels are drawn. Drawing happens on a 2048x8192 scratch bitmap, which is
     * then copied into a bitmap cropped to the height actually used.
     */
    public static Bitmap createSheetImage(Context context, Song song, SongChannel... channel) {
        ArrayList<SongChannel> songChannels = new ArrayList<>();
        for (SongChannel chan : channel) {
            if (!chan.isEmpty()) {
                songChannels.add(chan);
            }
        }

        // Returns null when no channels were passed or every channel is empty.
        if (songChannels.size() == 0) {
            return null;
        }

        // MaxY is set to Integer.MAX_VALUE below, so drawing never stops early. Content past 8192
        // pixels is simply outside the bitmap.
        int BitmapWidth = 2048, BitmapHeight = 8192;
        Bitmap bmp = null;
        try {
            bmp = Bitmap.createBitmap(BitmapWidth, BitmapHeight, Bitmap.Config.ARGB_8888);
            if (bmp == null) {
                return null;
            }
            bmp.setDensity(240);
        }
        catch (OutOfMemoryError e)
        {
            // Allocation failure shows a short message and returns null instead of propagating the
            // error.
            Toast.makeText(context, "Failed to generate sheet music. Please try again", Toast.LENGTH_SHORT).show();
            return null;
        }
        Canvas canvas = new Canvas(bmp);

        // Blank canvas
        Paint paint = new Paint();
        // A new ARGB_8888 bitmap starts transparent, so the whole area is filled white first.
        paint.setColor(Color.WHITE);
        Rect bmpRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRect(bmpRect, paint);

        int PageMargin = 5;
        // The page label uses the first kept channel's instrument type and is always page 1.
        drawPageInfo(canvas, songChannels.get(0).getInstrument().getType().name(), PageMargin, 1);

        DrawState drawState = new DrawState();
        drawState.MaxY = Integer.MAX_VALUE;
        // The header starts at y = PageMargin (5), and the y it returns becomes the top of the
        // first sheet row.
        drawState.CurY = drawSheetHeader(canvas, song.getTitle(), song.getComposer(), PageMargin);

        drawState = drawSheetToCanvas(context, song, songChannels, canvas, drawState);

        // Crops only when the content fits. If CurY went past 8192, the uncropped scratch bitmap
        // is returned. Example: CurY 1500 gives a 2048x1500 bitmap, while CurY 100 still gives a
        // height of 180.
        if (drawState.CurY <= bmp.getHeight()) {
            try {
                Bitmap finalBmp = Bitmap.createBitmap(BitmapWidth, Math.max(180, drawState.CurY), Bitmap.Config.ARGB_8888);
                finalBmp.setDensity(240);
                Canvas finalCanvas = new Canvas(finalBmp);
                // Both bitmaps have density 240, so the copy is drawn without scaling.
                finalCanvas.drawBitmap(bmp, 0, 0, null);
                bmp = finalBmp;
            }
            catch (OutOfMemoryError err)
            {
                // If the cropped copy cannot be allocated, the method returns null rather than the
                // scratch bitmap.
                bmp = null;
                Toast.makeText(context, "Failed to generate sheet music. Please try again", Toast.LENGTH_SHORT).show();
            }
        }

        return bmp;
    }

    /**
     * Returns one NoteTrack per channel for the given section, in channel order. Every channel
     * must have a track at that index.
     */
    private static ArrayList<NoteTrack> getSectionTracks(ArrayList<SongChannel> channels, int sectionIndex) {
        ArrayList<NoteTrack> retval = new ArrayList<>();
        for (SongChannel chan : channels) {
            retval.add(chan.getTrack(sectionIndex).toNoteTrack());
        }

        return retval;
    }

    /**
     * Requires at least one channel; the section count is read from the first one. It resumes from
     * the SectionIndex, BarIndex and CurY in initDrawState, updates that same object and returns
     * it. Drawing always resumes at the left margin.
     */
    public static DrawState drawSheetToCanvas(Context context, Song song, ArrayList<SongChannel> songChannels, Canvas canvas, DrawState initDrawState) {
        DrawState drawState = initDrawState;

        // Horizontal margin of the sheet rows
        int marginX = 30;
        int curX = marginX;

        // Fixed bar width is (canvas width - 60) / 5.3. For example, 2048 gives about 375 px, and
        // a 595-wide PDF page gives about 100.
        float targetElementsPerRow = 5.3f;

        int numSections = songChannels.get(0).getTracks().size();

        while (drawState.SectionIndex < numSections ) {
            ArrayList<NoteTrack> noteTracks = getSectionTracks(songChannels, drawState.SectionIndex);

            // The column width is one bar's width; its height is all tracks' bar heights stacked.
            RectF colRect = measureColumn(context, canvas, marginX, noteTracks);

            // The wrap test uses only the bar width. The start-of-row view drawn at the beginning
            // of a new row is not included.
            if (curX + colRect.width() > canvas.getWidth()) {
                // Reached the end of a row; start a new row.
                drawState.CurY += (int) colRect.height();
                curX = marginX;
            }

            ChordSchemaElement barElement = new ChordSchemaElement();
            // All channels use the first track's beats per bar. Example: bar 2 with 4 beats gives
            // Start 8 and Duration 4.
            barElement.Duration = noteTracks.get(0).getBeatsPerBar();
            barElement.Start = drawState.BarIndex * noteTracks.get(0).getBeatsPerBar();

            int dy = 0; // Vertical offset of the current track within the column

            // At the start of a row, each track gets a leading view such as a clef, tab or drum
            // header. Bars start after the widest of these leading views, so bars in all tracks
            // line up.
            if (curX == marginX) {
                // Draw Begin Section view
                int xRight = 0;

                for(NoteTrack noteTrack : noteTracks) {
                    SchemaElementView bv = getBarView(context, noteTrack, barElement);
                    bv.setElementFixedWidth((int) ((canvas.getWidth() - marginX * 2) / targetElementsPerRow));

                    // Only the top track receives the section title and tempo text.
                    SchemaElementView startBv = getStartOfRowView(context, song, drawState.SectionIndex, drawState.BarIndex, bv, noteTrack == noteTracks.get(0));

                    RectF rect = new RectF(curX,
                            drawState.CurY + dy,
                            curX + startBv.calculateWidth(canvas.getWidth()),
                            drawState.CurY + dy + startBv.calculateHeight());

                    // This is the only page-limit check. If a row-start view would pass MaxY, the
                    // method returns with SectionIndex and BarIndex still pointing at this bar, so
                    // the next call redraws it first.
                    if (rect.bottom > drawState.MaxY) {
                        // We're past the end of the page.
                        return drawState;
                    }

                    startBv.drawToCanvas(canvas, rect);

                    if (rect.right > xRight) {
                        xRight = (int) rect.right;
                    }
                    dy += (int) rect.height();
                }

                curX = xRight;
                dy = 0;
            }

            // Draws this bar for each track, stacked downward by accumulating dy.
            for(NoteTrack noteTrack : noteTracks)
            {
                SchemaElementView bv = getBarView(context, noteTrack, barElement);
                bv.setElementFixedWidth((int) ((canvas.getWidth() - marginX * 2) / targetElementsPerRow));

                RectF rect = new RectF(curX,
                        drawState.CurY + dy,
                        curX + bv.calculateWidth(canvas.getWidth()),
                        drawState.CurY + dy + bv.calculateHeight());

                bv.drawToCanvas(canvas, rect);

                dy += (int) rect.height();
            }

            // Select new X and Y
            curX += (int) colRect.width();

            // Resets dy so the end-of-section views start again at the top track.
            dy = 0;

            // Moves to the next bar. On the last bar of the section, end views are drawn to the
            // right of it instead.
            if (drawState.BarIndex < noteTracks.get(0).getNumBars() - 1) {
                drawState.BarIndex++;
            }
            else {
                // End of section
                for (NoteTrack noteTrack : noteTracks) {
                    SchemaElementView bv = getBarView(context, noteTrack, barElement);
                    bv.setElementFixedWidth((int) ((canvas.getWidth() - marginX * 2) / targetElementsPerRow));

                    // A SheetView gets an EndOfSheetView and a TabView gets an EndOfTabView.
                    SchemaElementView endView = getEndOfSectionView(context, bv);

                    RectF rect = new RectF(curX,
                            drawState.CurY + dy,
                            curX + endView.calculateWidth(canvas.getWidth()),
                            drawState.CurY + dy + endView.calculateHeight());

                    endView.drawToCanvas(canvas, rect);

                    dy += (int) rect.height();
                }

                // A section always ends its row, so the next section begins on a fresh row at the
                // left margin.
                drawState.CurY += (int) colRect.height();

                curX = marginX;

                drawState.SectionIndex++;
                // The bar index restarts for the new section; the section index has already
                // advanced.
                drawState.BarIndex = 0;

                if (drawState.SectionIndex >= numSections) {
                    break;
                }
            }
        }

        return drawState;
    }

    /**
     * The width is taken from the first track whose bar view reports a non-zero width. The height
     * sums every track. Start is set to one bar's length, so the second bar's notes are what get
     * measured.
     */
    private static RectF measureColumn(Context context, Canvas canvas, float MarginX, ArrayList<NoteTrack> noteTracks) {
        RectF rect = new RectF();

        for (NoteTrack noteTrack : noteTracks) {
            ChordSchemaElement barElement = new ChordSchemaElement();
            barElement.Duration = noteTrack.getBeatsPerBar();
            barElement.Start = noteTrack.getBeatsPerBar();

            SchemaElementView bv = getBarView(context, noteTrack, barElement);
            // The literal 5.3 matches targetElementsPerRow in drawSheetToCanvas, keeping measured
            // and drawn widths equal.
            bv.setElementFixedWidth((int) ((canvas.getWidth() - MarginX * 2) / 5.3f));

            if (rect.width() == 0) {
                rect.right = bv.calculateWidth(canvas.getWidth());
            }

            rect.bottom += bv.calculateHeight();
        }

        return rect;
    }

    private static SchemaElementView getStartOfRowView(Context context, Song song, int sectionIdx, int barIdx, SchemaElementView bv, boolean drawBarTitle) {
        // Section Header view
        ChordSchemaElement barElement = new ChordSchemaElement((ChordSchemaElement) bv.getTag());

        // The section name appears only on bar 0. Later rows inside a section get an empty title.
        String title = barIdx == 0 ? song.get(sectionIdx).getName().toString() : "";
        if (drawBarTitle) {
            // The tempo is truncated to an int, so 120.7 becomes "120 bpm". It is set only on bar
            // 0 of the top track.
            barElement.MetaShort = barIdx == 0 ? Integer.valueOf((int) song.get(sectionIdx).getBpm()).toString() + " bpm" : "";
        }

        SchemaElementView resultSchemaElement = null;

        // Returns null when bv matches none of the three checked view types. DrumNotesBarView is
        // tested before NotesBarView, so a view matching both gets the drum header.
        if (bv instanceof TabView) {
            TabTabView ttv = new TabTabView(context, (TabView) bv);
            resultSchemaElement = ttv;
            ttv.setTag(barElement);
            if (drawBarTitle) {
                ttv.setText(title);
            }
        } else if (bv instanceof com.jalnovio.musicpa.sheetview.DrumNotesBarView) {
            BeginDrumSheetView bsv = new BeginDrumSheetView(context, (DrumNotesBarView) bv);
            resultSchemaElement = bsv;
            bsv.setTag(barElement);
            bsv.setTimeSignature(song.get(sectionIdx).getTimeSignature());
            if (drawBarTitle) {
                bsv.setText(title);
            }
        } else if (bv instanceof com.jalnovio.musicpa.sheetview.NotesBarView) {
            // Classic notation
            ClefSheetView csv = new ClefSheetView(context, (NotesBarView) bv);
            resultSchemaElement = csv;
            csv.setTag(barElement);
            csv.setKeySignature(song.get(sectionIdx).getKeySignature());
            csv.setTimeSignature(song.get(sectionIdx).getTimeSignature());

            if (drawBarTitle) {
                csv.setText(title);
            }
        }

        return resultSchemaElement;
    }

    /**
     * Returns null for views that are neither SheetView nor TabView.
     */
    private static SchemaElementView getEndOfSectionView(Context context, SchemaElementView bv) {
        SchemaElementView resultSchemaElement = null;

        if (bv instanceof SheetView) {
            EndOfSheetView esv = new EndOfSheetView(context, (SheetView) bv);

            resultSchemaElement = esv;
        }
        else if (bv instanceof TabView) {
            EndOfTabView esv = new EndOfTabView(context, (TabView) bv);

            resultSchemaElement = esv;
        }

        return resultSchemaElement;
    }

    /**
     * The view type follows the instrument type: guitar and bass become tablature, drums a drum
     * bar, Text a text bar, and anything else classic notation. Each view gets the notes in
     * [round(Start), round(Start) + Duration). The third subset argument is false for tab and drum
     * tracks and true for the others. The tag set here is what getStartOfRowView later reads back
     * with getTag.
     */
    private static SchemaElementView getBarView(Context context, NoteTrack noteTrack, ChordSchemaElement barElement) {
        SchemaElementView resultSchemaElement = null;

        if (noteTrack.getInstrument().getType() == Settings.Instrument.Guitar || noteTrack.getInstrument().getType() == Settings.Instrument.BassGuitar) {
            NoteTrack barNotes = (NoteTrack) noteTrack.subset(Math.round(barElement.Start), Math.round(barElement.Start) + barElement.Duration, false);

            SoloTabView bv = new SoloTabView(context, noteTrack.getInstrument().getType());
            resultSchemaElement = bv;
            bv.setDrawTrackId(false);
            bv.setDrawBackground(false);
            bv.setDrawBarLine(true);
            bv.setTag(barElement);
            bv.setNotes(barNotes);
        } else if (noteTrack.getInstrument().getType() == Settings.Instrument.Drums) {

            NoteTrack barNotes = (NoteTrack) noteTrack.subset(Math.round(barElement.Start), Math.round(barElement.Start) + barElement.Duration, false);

            DrumNotesBarView nbv = new DrumNotesBarView(context);
            resultSchemaElement = nbv;

            nbv.setDrawTrackId(false);
            nbv.setDrawBackground(false);
            nbv.setDrawEndBarLine(true);
            nbv.setTag(barElement);
            nbv.setNotes(barNotes);
        } else if (noteTrack.getInstrument().getType() == Settings.Instrument.Text) {
            NoteTrack barNotes = (NoteTrack) noteTrack.subset(Math.round(barElement.Start), Math.round(barElement.Start) + barElement.Duration, true);

            TextBarView tbv = new TextBarView(context);
            resultSchemaElement = tbv;
            resultSchemaElement.setTag(barElement);
            tbv.setNotes(barNotes);
        } else {
            // Classic notation
            NoteTrack barNotes = (NoteTrack) noteTrack.subset(Math.round(barElement.Start), Math.round(barElement.Start) + barElement.Duration, true);
            NotesBarView nbv = new NotesBarView(context);
            resultSchemaElement = nbv;
            nbv.setDrawTrackId(false);
            // Only classic notation takes its key signature from the track itself.
            nbv.setKeySignature(noteTrack.getKeySignature());
            nbv.setDrawBackground(false);

            nbv.setDrawEndBarLine(true);

            nbv.setTag(barElement);
            nbv.setNotes(barNotes);
        }

        return resultSchemaElement;
    }

    /**
     * This class-level margin is cast to int for the PDF path. createSheetImage uses its own local
     * value of 5.
     */
    private static final float PageMargin = 5;

    /**
     * Appends pages for one channel, each 595x842 points (A4). Page numbers start at pageCounter,
     * while the visible label shows pageCounter + 1. It returns the counter for the next page,
     * which is unchanged when the channel is empty. The loop ends when drawSheetToCanvas has
     * advanced SectionIndex past the track count.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int appendSheetPdf(Context context, Song song, SongChannel songChannel, PdfDocument pdfDoc, int pageCounter) {
        if (!songChannel.isEmpty()) {
            DrawState ds = new DrawState();

            while (ds.SectionIndex < songChannel.getTracks().size())
            {
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageCounter).create();
                PdfDocument.Page page = pdfDoc.startPage(pageInfo);

                Canvas canvas = page.getCanvas();
                canvas.setDensity(320);

                drawPageInfo(canvas, songChannel.getInstrument().getType().name(), (int) PageMargin, pageCounter + 1);

                // Every page starts drawing at the top. The title header is drawn only while the
                // state is still at bar 0 of section 0, which happens on the first page.
                ds.CurY = 0;
                if (ds.BarIndex == 0 && ds.SectionIndex == 0) {
                    ds.CurY = drawSheetHeader(canvas, song.getTitle(), song.getComposer(), (int) PageMargin);
                }

                // With MaxY at the page height, drawSheetToCanvas returns at the first row that
                // would overflow, and the loop continues on a new page.
                ds.MaxY = canvas.getHeight();

                ArrayList<SongChannel> chans = new ArrayList<SongChannel>();
                chans.add(songChannel);

                ds = drawSheetToCanvas(context, song, chans, canvas, ds);

                // PdfDocument requires each started page to be finished before the next startPage.
                pdfDoc.finishPage(page);

                pageCounter++;
            }
        }

        return pageCounter;
    }

    /**
     * Draws the centred title, falling back to "Draft" when it is null, then the composer if one
     * is given. The curY parameter is the starting y and the return value is the y below the
     * header. Example: title text 24 px high at curY 5 gives a baseline at 29 and returns 41
     * (24*3/2 = 36), before any composer line is added.
     */
    public static int drawSheetHeader(Canvas canvas, String title, String composer, int curY) {
        Paint p = new Paint();
        p.setTypeface(Typeface.SERIF);
        p.setColor(Color.BLACK);
        p.setTextSize(32);
        p.setFakeBoldText(true);
        p.setTextAlign(Paint.Align.CENTER);
        Rect textSize = new Rect();

        if (title == null) {
            title = "Draft";
        }
        p.getTextBounds(title, 0, title.length(), textSize);
        canvas.drawText(title, canvas.getWidth() / 2, curY + textSize.height(), p);

        curY += textSize.height() * 3 / 2;

        if (composer != null) {
            p.setTextSize(14);
            p.getTextBounds(composer, 0, composer.length(), textSize);
            canvas.drawText(composer, canvas.getWidth() / 2, curY + textSize.height() / 2, p);

            curY += textSize.height() * 3 / 2;
        }

        return curY;
    }

    public static void drawPageInfo(Canvas canvas, String instrumentName, int margin, int pageNumber) {
        Paint p = new Paint();
        p.setTypeface(Typeface.SERIF);
        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(Color.BLACK);
        p.setTextSize(10);
        Rect textSize = new Rect();

        // When Settings.isFreeVersion() is true, "Free" is appended and a second line is drawn 2.5
        // text heights down.
        String watermark = "Generated with Music PA#" + (Settings.isFreeVersion() ? "Free" : "");
        p.getTextBounds(watermark, 0, watermark.length(), textSize);
        canvas.drawText(watermark, margin, textSize.height() + margin, p);

        if (Settings.isFreeVersion()) {
            watermark = "Please purchase the full version";
            canvas.drawText(watermark, margin, (int) (textSize.height() * 2.5 + margin), p);
        }

        String title = instrumentName + " Page " + pageNumber;
        p.getTextBounds(title, 0, title.length(), textSize);
        // Right-aligned by hand: x = width - text width - 2*margin. For example, 595 - 60 - 10
        // gives x = 525.
        canvas.drawText(title, canvas.getWidth() - textSize.width() - (margin * 2), textSize.height() + margin, p);
    }

    /**
     * A mutable cursor passed between drawing calls. BarIndex is the bar within section
     * SectionIndex, CurY is the top of the next row, and MaxY is the lowest y a row-start view may
     * reach. New instances start with every field at zero.
     */
    static class DrawState {
        public int BarIndex;
        public int SectionIndex;

        public int MaxY;
        public int CurY;
    }
}
