/*
 * Lays out a chord schema as flowing, clickable child views, one per ChordSchemaElement, drawn as
 * text, as a mini sheet, or in Sheet style as a staff for keyboard and a tab otherwise. Each child
 * is tagged with its element, so the layout can rebuild in another style without going back to the
 * schema. update clears and rebuilds the children and the parallel elements list together, and
 * each added view becomes the scroll target that onLayout consumes by scrolling a parent
 * ScrollView. Clicks go to the registered SchemaElementClickListener.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;

import com.jalnovio.base.controls.FlowLayout;
import com.jalnovio.musicpa.data.ChordSchema;
import com.jalnovio.musicpa.data.ChordSchemaElement;
import com.jalnovio.musicpa.interfaces.ITrack;
import com.jalnovio.musicpa.sheetview.ChordTabView;
import com.jalnovio.musicpa.sheetview.ClefSheetView;
import com.jalnovio.musicpa.sheetview.GrandStaffChordView;
import com.jalnovio.musicpa.sheetview.MiniChordSheetView;
import com.jalnovio.musicpa.sheetview.SchemaElementView;
import com.jalnovio.musicpa.sheetview.SheetView;
import com.jalnovio.musicpa.sheetview.TextChordView;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

public class ChordSchemaView extends FlowLayout implements ITrack.TrackChangedListener, View.OnClickListener, View.OnLongClickListener {

    public interface SchemaElementClickListener{
        void onElementClicked(View v, Button btn);
        void onElementLongClicked(View v, Button btn);
    }
    AttributeSet mAttributeSet;
    SchemaElementClickListener mListener;

    public ChordSchemaView(Context ctx, AttributeSet atts) {
        super(ctx, atts);
        mAttributeSet = atts;
        // Runs once, on the first global layout when the real width is known: it sizes each
        // element view present so far, asks the grandparent to relayout, then removes itself. It
        // needs a parent and grandparent, and views added later get widths only through
        // setElementScale.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int parentWidth = getWidth();
                for (SchemaElementView v : elements) {
                    int width = v.calculateWidth(parentWidth);
                    v.setDesiredWidth(width);
                }
                getParent().getParent().requestLayout();
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    ChordSchema mSchema = null;
    ChordViewStyle mStyle = ChordViewStyle.Text;
    /**
     * Kept in the same order as the child views, which scrollToView(int) relies on.
     */
    ArrayList<SchemaElementView> elements = new ArrayList<SchemaElementView>();
    int mSheetScale = 4;
    /**
     * Elements shorter than this get no label and no padding.
     */
    final static int MinDurationForText = 2;

    /**
     * Cycles Text, Sheet, MiniSheet, then back to Text, which differs from the enum's declared
     * order.
     */
    public ChordViewStyle OnNextStyle(){
        if(mStyle == ChordViewStyle.Text){
            setStyle(ChordViewStyle.Sheet);
        } else if (mStyle == ChordViewStyle.Sheet){
            setStyle(ChordViewStyle.MiniSheet);
        } else if (mStyle == ChordViewStyle.MiniSheet){
            setStyle(ChordViewStyle.Text);
        }
        return mStyle;
    }
    public ChordViewStyle getStyle(){
        return mStyle;
    }

    public void setStyle(ChordViewStyle style){
        mStyle = style;
        // Elements are read from the current views' tags before update removes those views, so the
        // rebuild keeps the same elements in the new style.
        ArrayList<ChordSchemaElement> elems = getElements();
        update(elems);
    }

    private ArrayList<ChordSchemaElement> getElements() {
        ArrayList<ChordSchemaElement> elems = new ArrayList<ChordSchemaElement>();
        for(SchemaElementView child : elements){
            if(child.getTag() == null)
                continue;
            elems.add((ChordSchemaElement)child.getTag());
        }
        return elems;
    }

    public void setListener(SchemaElementClickListener listener) {
        mListener = listener;
    }
    public void Changed(ITrack schema) {
        // Reacts only when the notified track is the very instance last shown, compared by
        // reference.
        if(schema == mSchema){
            update(mSchema);
        }
    }

    public void ChordElementAdded(ChordSchemaElement element) {
        // Needs mSchema, which only update(ChordSchema) sets; the stored mSheetScale is applied so
        // new views match existing ones.
        SchemaElementView view = CreateElementView(mSchema.getInstrument().getType(), mStyle, element, getWidth(), getContext());
        view.setElementScale(mSheetScale);

        if(view instanceof SheetView){
            SheetView sheetView = (SheetView)view;
            sheetView.setKeySignature(mSchema.getKeySignature());
        }
        // Marked out of bounds when the element starts at or past the schema's maximum position;
        // with a maximum of 16, an element starting at 16 is out.
        view.setOutOfBounds(element.Start >= mSchema.getMaxPosition());
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(4, 4);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        elements.add(view);
        addView(view, params);
        // Each new view replaces the scroll target, so after a full update the next layout scrolls
        // to the last element.
        scrollToView = view;
    }

    public static SchemaElementView CreateElementView(Settings.Instrument instrument, ChordViewStyle style, ChordSchemaElement element, int parentWidth, Context ctx){
        SchemaElementView view;
        if(style == ChordViewStyle.Text) {
            view = CreateTextView(element, parentWidth, ctx);
        }
        else if (style == ChordViewStyle.MiniSheet) {
            view = CreateMinimalistSheetView(element, parentWidth, ctx);
        }
        else if(style == ChordViewStyle.Sheet) {
            if(instrument == Settings.Instrument.Keyboard)
                view = CreateSheetView(element, parentWidth, ctx);
            else
                view = CreateTabView(element, parentWidth, ctx);
        } else {
            view = null;
        }
        return view;
    }

    public static MiniChordSheetView CreateMinimalistSheetView(ChordSchemaElement element, int parentWidth, Context ctx) {
        MiniChordSheetView textView = new MiniChordSheetView(ctx);
        // A duration of 1 gives an unlabelled, unpadded view, while 2 or more gets the chord name
        // when Keys is set; the tag is set in every case, which getElements depends on.
        if(element.Duration >= MinDurationForText) {
            if(element.Keys != null)
                textView.setText(element.Keys.getName());
            textView.setPadding(2, 2, 2, 2);
        }
        textView.setTag(element);
        return textView;
    }
    private static ChordTabView CreateTabView(ChordSchemaElement element, int parentWidth, Context ctx) {
        ChordTabView textView = new ChordTabView(ctx);
        if(element.Duration >= MinDurationForText) {
            if(element.Keys != null)
                textView.setText(element.Keys.getName());
            textView.setPadding(2, 2, 2, 2);
        }
        textView.setTag(element);
        return textView;
    }

    public static SheetView CreateSheetView(ChordSchemaElement element, int parentWidth, Context ctx) {
        SheetView sheetView;
        // Elements whose Meta is exactly gclef become a clef view; all others, including a null
        // Meta, become a grand-staff chord view.
        if(element.Meta != null && element.Meta.compareTo("gclef")==0) {
            ClefSheetView clefView = new ClefSheetView(ctx);
            sheetView = clefView;
            if(element.Duration >= MinDurationForText) {
                if(element.Keys != null)
                    clefView.setText(element.Keys.getName());
                clefView.setPadding(2, 2, 2, 2);
            }
            clefView.setTag(element);
        } else {
            GrandStaffChordView chordView = new GrandStaffChordView(ctx);
            sheetView = chordView;
            if(element.Duration >= MinDurationForText) {
                if(element.Keys != null)
                    chordView.setText(element.Keys.getName());
                chordView.setPadding(2, 2, 2, 2);
            }
            chordView.setTag(element);
        }
        return sheetView;
    }

    public static TextChordView CreateTextView(ChordSchemaElement element, int parentWidth, Context ctx) {
        TextChordView textView = new TextChordView(ctx);
        if(element.Duration >= MinDurationForText) {
            if(element.Keys != null)
                textView.setText(element.Keys.getName());
            textView.setPadding(2, 2, 2, 2);
        }
        textView.setTag(element);
        return textView;
    }

    public void update(ChordSchema schema) {
        mSchema = schema;
        // The cast relies on ChordSchema being an ArrayList of elements.
        update((ArrayList<ChordSchemaElement>)schema);
    }
    public void update(ArrayList<ChordSchemaElement> elements) {
        // Clearing the children and the elements list together keeps both in step before each
        // element is re-added in order.
        removeAllViews();
        this.elements.clear();
        for(ChordSchemaElement element : elements){
            ChordElementAdded(element);
        }
    }

    public void setElementScale(int sizeIdx) {
        // Stored so views added later get the same scale; existing views are rescaled and resized
        // against the current width.
        mSheetScale = sizeIdx;
        for (SchemaElementView elem : elements) {
            elem.setElementScale(sizeIdx);
            elem.setDesiredWidth(elem.calculateWidth(getWidth()));
        }
        requestLayout();
    }

    View scrollToView = null;
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Scrolling after layout uses the target's settled top; it runs only when the direct
        // parent is a ScrollView, and clearing the target makes it scroll once.
        if(scrollToView != null && getParent() instanceof ScrollView) {
            int idx = scrollToView.getTop();
            ((ScrollView)getParent()).smoothScrollTo(0, idx);
            scrollToView = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Sends this layout and the clicked child, which must be a SchemaElementView.
            mListener.onElementClicked(this, (SchemaElementView) v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if(mListener != null){
            mListener.onElementLongClicked(this, (SchemaElementView)v);
            // The long click is consumed only when a listener handles it.
            return true;
        }
        return false;
    }

    public void scrollToView(ChordSchemaElement elem) {
        int index = getElements().indexOf(elem);
        // Only a found element after the first scrolls; the first (0) and a missing one (-1) are
        // ignored.
        if(index > 0){
            scrollToView(index);
        }
    }
    public void scrollToView(int index){
        // The scroll waits for the next layout pass, which requestLayout triggers.
        scrollToView = this.getChildAt(index);
        requestLayout();
    }
}
