/*
 * Builds the rows of a list of samples, each given as a (frequency, WAV file path) pair. A
 * non-null item gets a row inflated from a layout. The row shows the frequency in Hz, a MIDI note
 * spinner preset from that frequency, more and play buttons tagged with the row position, and the
 * waveform read from the WAV file. A null item instead becomes a table row of three buttons:
 * record, import and synthesize. The more and play listeners are attached when a row is built, so
 * they must be set before rows are drawn. The record, import, synthesize and note listeners are
 * read from their fields only when an event fires.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.data.io.WavFileIn;
import com.britevio.musicpa.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SoundListAdapter extends ArrayAdapter<Pair<Float,String>> {

    boolean mSyncing;
    /**
     * Listeners for the row controls. Any of them may stay null; the wrappers below skip a null
     * listener and the buttons then have no handler.
     */
    View.OnClickListener mRecordNewSampleListener;
    View.OnClickListener mSynthesizeNewSampleListener;
    View.OnClickListener mImportNewSampleListener;
    View.OnClickListener mDeleteClickListener;
    View.OnClickListener mMoreClickListener;
    View.OnClickListener mPlayClickListener;
    AdapterView.OnItemSelectedListener mOnNoteSelectedListener;

    public SoundListAdapter(Context context, ArrayList<Pair<Float,String>> items) {
        // The layout and text view id go to ArrayAdapter, but getView is overridden and builds
        // every row itself; items are read back through getItem(position).
        super(context, R.layout.fragment_activity_song_sound, R.id.soundrow_sampleid, items);
    }

    public void setOnImportSampleListener(View.OnClickListener listener) {
        mImportNewSampleListener = listener;
    }

    public void setOnRecordNewSampleListener(View.OnClickListener listener) {
        mRecordNewSampleListener =  listener;
    }

    public void setOnSynthesizeNewSampleListener(View.OnClickListener listener) {
        mSynthesizeNewSampleListener =  listener;
    }

    public void setOnMoreClickListener(View.OnClickListener listener) {
        mMoreClickListener =  listener;
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        mDeleteClickListener =  listener;
    }

    public void setOnPlayClickListener(View.OnClickListener listener) {
        mPlayClickListener = listener;
    }

    public void setOnNoteSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mOnNoteSelectedListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        // A null element is allowed in the list and selects the button row in the else branch
        // below.
        Pair<Float,String> item = getItem(position);

        if (item != null) {
            // A new row is inflated on every call and convertView is not used, so each row's views
            // and listeners are set up from scratch.
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_activity_song_sound, parent, false);

            TextView tvName = (TextView) rowView.findViewById(R.id.soundrow_sampleid);
            // Two decimals, so 440.0f shows as "440.00 Hz"; the decimal separator follows the
            // default locale.
            tvName.setText(String.format("%.2f",item.first) + " Hz");


            Button moreBtn = (Button)rowView.findViewById(R.id.soundrow_more);
            // The row position is stored as the tag so one shared listener can find the clicked
            // item through view.getTag().
            moreBtn.setTag(Integer.valueOf(position));
            moreBtn.setOnClickListener(mMoreClickListener);

            Button playBtn = (Button)rowView.findViewById(R.id.soundrow_play);
            playBtn.setTag(Integer.valueOf(position));
            playBtn.setOnClickListener(mPlayClickListener);

            // Spinner entries cover MIDI keys 24..84; selection index is offset by 24
            SimpleSpinner mNoteSpinner = (SimpleSpinner)rowView.findViewById(R.id.soundrow_midinote);
            mNoteSpinner.setEntries(MidiKeyRangeUnicode(24, 84));
            // Converts the frequency to a key number and subtracts the first key; for example, key
            // 69 becomes spinner index 45. Keys outside 24..84 give an index outside the 61
            // entries.
            mNoteSpinner.setSelection(SetOfKeys.FromFreq(item.first) - 24);
            mNoteSpinner.setTag(Integer.valueOf(position));
            mNoteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
                    if (mOnNoteSelectedListener != null) {
                        // Adds the offset back, so index 45 reaches the listener as key 69. The
                        // parent passed on is the spinner, whose tag holds the row position.
                        mOnNoteSelectedListener.onItemSelected(parent, view, position + 24, id);
                    }
                }
                @Override
                public void onNothingSelected( AdapterView<?> parent) {
                    if (mOnNoteSelectedListener != null) {
                        mOnNoteSelectedListener.onNothingSelected(parent);
                    }
                }
            });

            WaveFormView mForm = (WaveFormView) rowView.findViewById(R.id.soundrow_sampleform);
            try {
                // A failed open or read is only logged, and the row is still returned, just
                // without waveform data.
                WavFileIn Wav = new WavFileIn(new File(item.second));
                try {
                    mForm.setBackgroundColor(Color.TRANSPARENT);
                    short[] Data = Wav.getSamples(0);
                    // Passes the whole sample array, its length and four times the file's sample
                    // rate.
                    mForm.setData(Data,Data.length, Wav.getSampleRate()*4);
                } finally {
                    // In the finally block, so the file is closed even if reading or drawing the
                    // samples throws.
                    Wav.Close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // A null item stands for the row of record / import / synthesize buttons
            TableLayout layout = new TableLayout(getContext());
            rowView = layout;
            TableRow row = new TableRow(getContext());
            // The 60 dp button size is converted to pixels once and used for the width and height
            // of each button and for the row height.
            int nButtonSize = (int)(BaseUtils.DpToPx(getContext().getResources(), 60));
            HomeButton mRecordBtn = new HomeButton(getContext());
            mRecordBtn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            mRecordBtn.setPadding(0, 0, 0, (int)(BaseUtils.DpToPx(getContext().getResources(), 5)));
            mRecordBtn.setText(R.string.record_sample);
            mRecordBtn.setWidth(nButtonSize);
            mRecordBtn.setHeight(nButtonSize);
            mRecordBtn.setBackgroundResource(android.R.drawable.ic_btn_speak_now);
            // The field is read at click time, so a listener set after the row is built still
            // takes effect, and a null listener is ignored.
            mRecordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mRecordNewSampleListener != null) {
                        mRecordNewSampleListener.onClick(view);
                    }
                }
            });
            HomeButton mSynthBtn = new HomeButton(getContext());
            mSynthBtn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            mSynthBtn.setPadding(0, 0, 0, (int)(BaseUtils.DpToPx(getContext().getResources(), 5)));
            mSynthBtn.setText(R.string.synthesize);
            mSynthBtn.setWidth(nButtonSize);
            mSynthBtn.setHeight(nButtonSize);
            mSynthBtn.setBackgroundResource(R.drawable.waveforms);
            mSynthBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSynthesizeNewSampleListener != null) {
                        mSynthesizeNewSampleListener.onClick(view);
                    }
                }
            });
            HomeButton mImportBtn = new HomeButton(getContext());
            mImportBtn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            mImportBtn.setPadding(0, 0, 0, (int)(BaseUtils.DpToPx(getContext().getResources(), 5)));
            mImportBtn.setText(R.string.text_import);
            mImportBtn.setWidth(nButtonSize);
            mImportBtn.setHeight(nButtonSize);
            mImportBtn.setBackgroundResource(R.drawable.ic_import );
            mImportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mImportNewSampleListener != null) {
                        mImportNewSampleListener.onClick(view);
                    }
                }
            });
            // Width 0 with weight 1 makes the three buttons share the row width equally. They are
            // placed as record, import, synthesize, not in the order they were created.
            row.addView(mRecordBtn, new TableRow.LayoutParams(0, nButtonSize, 1.0f));
            row.addView(mImportBtn, new TableRow.LayoutParams(0, nButtonSize, 1.0f));
            row.addView(mSynthBtn, new TableRow.LayoutParams(0, nButtonSize, 1.0f));
            layout.addView(row, TableLayout.LayoutParams.FILL_PARENT, nButtonSize);
        }

        return rowView;
    }

    private String[] MidiKeyRangeUnicode(int nStart, int nStop) {
        // Both ends are inclusive, so 24..84 gives 61 entries and entry i names key i + nStart.
        String[] elems = new String[nStop - nStart + 1];
        for (int i = 0; i < elems.length; i++) {
            elems[i] = SetOfKeys.KeyToUnicodeString(i + nStart, true);
        }
        return elems;
    }
}
