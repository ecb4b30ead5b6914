/*
 * Supplies the rows of a song's track list: one per channel, plus an addable custom track when no
 * Custom1 channel exists and the version allows it. Each row's note track is registered in
 * syncedViews, so a horizontal scroll in one row is mirrored in all the others. The active sheet
 * (bar index) is highlighted across the rows and scrolled into view. mCache keeps the last view
 * built for each position so a rebuilt row's old note track can be unregistered. Clicks on
 * elements and on the view-sheet button are forwarded to the listeners set by the owner.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.controls.NotifyingScrollView;
import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.sheetview.SchemaElementView;
import com.leff.midi.util.MidiUtil;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackListAdapter extends ArrayAdapter<SongChannel> {
    /**
     * Note tracks whose scroll positions are kept in step; getView adds entries and drops them
     * when their position is rebuilt.
     */
    ArrayList<SongChannelView> syncedViews = new ArrayList<>();
    /**
     * Holds the sheet requested before the first row was built, or -1 when none is pending;
     * scrollToSheet resets it.
     */
    int mScrollToSheet = -1;
    int mActiveSheet = 0;
    Song mSong;
    /**
     * Guards against recursion, because scrollTo on the other views fires their own scroll
     * listeners, which would sync back again.
     */
    boolean mSyncing;
    boolean mInitialized = false;
    /**
     * Maps each position to the view last returned for it.
     */
    HashMap<Integer, View> mCache = new HashMap<>();
    ChordSchemaView.SchemaElementClickListener mRowClickListener;
    View.OnClickListener mViewSheetClickListener;

    public TrackListAdapter(Context context, Song song) {
        super(context, R.layout.fragment_activity_song_track, R.id.songrow_trackid, getChannels(song, context));
        mSong = song;
    }

    private static ArrayList<SongChannel> getChannels(Song song, Context context) {
        boolean found = false;
        // Copies the song's channels so that appending the addable track leaves the song
        // unchanged.
        ArrayList<SongChannel> channels = new ArrayList<>(song.getChannels());
        for (SongChannel channel : channels) {
            if (channel.getInstrument().getType().equals(Settings.Instrument.Custom1)) {
                found = true;
                break;
            }
        }

        // Offer an addable custom track when the song has none and the version allows it
        if (!found && !Settings.isFreeVersion(context)) {
            // The placeholder uses the Custom1 instrument on that instrument's default MIDI
            // channel.
            SongChannel addable = SongChannel.addableNoteTrack(song, InstrumentSound.create(Settings.Instrument.Custom1, null, -1, MidiUtil.defaultMidiChannel(Settings.Instrument.Custom1)));
            channels.add(addable);
        }
        return channels;
    }

    public void setOnViewSheetClickListener(View.OnClickListener listener) {
        mViewSheetClickListener = listener;
    }

    public void setOnSchemaElementClickListener(ChordSchemaView.SchemaElementClickListener listener) {
        mRowClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Unregisters the note track of the row previously built for this position, so stale rows
        // are no longer scrolled or highlighted.
        if (mCache.containsKey(position)) {
            syncedViews.remove(mCache.get(position).findViewById(R.id.songrow_track_notetrack));
            mCache.remove(position);
        }
        // The base adapter inflates or reuses the row and fills songrow_trackid from the item's
        // toString; that text is replaced with the channel id below.
        View v = super.getView(position, convertView, parent);
        final SongChannel channel = getItem(position);
        if (channel != null) {
            // Only tracks whose id contains Piano or Guitar stay enabled.
            if (!isEnabled(channel)) {
                v.setEnabled(false);
            }

            ImageView instrument = (ImageView) v.findViewById(R.id.songrow_track_instrument);
            if (instrument != null) {
                instrument.setBackgroundResource(DrawableForInstrument(channel.getInstrument().getType(), parent.getContext()));
            }
            SongChannelView noteTrack = (SongChannelView) v.findViewById(R.id.songrow_track_notetrack);
            if (noteTrack != null) {
                // Width is 0 before the list is laid out, so the parent width is passed on only
                // once it is known.
                if (parent.getWidth() != 0) {
                    noteTrack.setParentWidth(parent.getWidth());
                }
                noteTrack.setHighlightTime(false);
                // Removing before adding keeps one entry per view when a recycled row brings back
                // the same note track.
                syncedViews.remove(noteTrack);
                syncedViews.add(noteTrack);
                noteTrack.setOnScrollChangedListener(new NotifyingScrollView.ScrollListener() {
                    @Override
                    public void onScrollChanged(View view, int x, int y, int oldX, int oldY) {
                        if (!mSyncing) {
                            mSyncing = true;
                            syncScrollPosition(view, x, y);
                            mSyncing = false;
                        }
                    }
                });

                noteTrack.setStyle(ChordViewStyle.Text);
                noteTrack.setElementScale(2);
                // The color list holds one color per song element, in song order.
                noteTrack.setColorMapping(getColorMapping(mSong));
                noteTrack.setChannel(channel);
                noteTrack.setOnElementClickListener(new ChordSchemaView.SchemaElementClickListener() {
                    @Override
                    public void onElementClicked(View view, Button button) {
                        if (mRowClickListener != null) {
                            mRowClickListener.onElementClicked(view, button);
                        }
                    }

                    @Override
                    public void onElementLongClicked(View view, Button button) {

                    }
                });
            }
            TextView id = (TextView) v.findViewById(R.id.songrow_trackid);
            id.setText(channel.getId());

            v.setTag(channel);
            Button button = (Button) v.findViewById(R.id.songrow_viewsheet);
            button.setFocusable(false);
            // Empty channels get no view-sheet button; the tag lets the click listener tell which
            // channel was tapped.
            button.setVisibility(channel.isEmpty() ? View.GONE : View.VISIBLE);
            button.setTag(channel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mViewSheetClickListener != null) {
                        mViewSheetClickListener.onClick(view);
                    }
                }
            });
        }

        // Before the first row is finished, the sheet is only recorded. From the second row on,
        // each call scrolls to the sheet if it is off screen and refreshes the highlight in all
        // registered tracks.
        setActiveSheet(mActiveSheet);
        mInitialized = true;
        mCache.put(position, v);
        return v;
    }

    private ArrayList<Integer> getColorMapping(Song song) {
        ArrayList<Integer> retval = new ArrayList<>();

        for (int i = 0; i < song.size(); i++) {
            int version = SongStructureView.getVersion(i, song);
            // Each color depends on the element's name and on its version as computed by
            // SongStructureView.
            retval.add(SongStructureView.getColor(song.get(i).getName(), version));
        }

        return retval;
    }

    public void setActiveSheet(int sheetIdx) {
        mActiveSheet = sheetIdx;
        if (!mInitialized) {
            mScrollToSheet = mActiveSheet;
        } else {
            scrollToSheet(mActiveSheet, true);
        }
    }

    /**
     * With ifOutOfBounds set, the track scrolls only when the bar's element extends past either
     * edge. For example, a 500 px track with the element at x 450 and 100 px wide (550 > 500)
     * scrolls by 450, which brings the element's left edge to the track's left. The highlight is
     * updated in every registered track even when no track has that many bars.
     */
    public void scrollToSheet(int sheetIdx, boolean ifOutOfBounds) {

        // Scrolling the first view that has the bar is enough; the others follow via scroll syncing
        for (SongChannelView channelView : syncedViews) {
            if (channelView.getNumBars() > sheetIdx) {
                SchemaElementView element = (SchemaElementView) channelView.getElement(sheetIdx);
                Point vp = BaseUtils.getRelativePosition(element, channelView);
                if (!ifOutOfBounds || (vp.x < 0 || (vp.x + element.getWidth() > channelView.getWidth()))) {
                    channelView.smoothScrollBy(vp.x, vp.y);
                }
                break;
            }
        }

        for (SongChannelView channelView : syncedViews) {
            channelView.setHighlightBar(sheetIdx);
        }

        mScrollToSheet = -1;
    }

    protected void syncScrollPosition(View originalView, int x, int y) {
        // Views are compared by reference, so the view that scrolled is skipped.
        for (SongChannelView view : syncedViews) {
            if (view != originalView) {
                view.scrollTo(x, y);
            }
        }
    }

    /**
     * Instruments without a drawable map to 0, which removes the row icon's background.
     */
    private int DrawableForInstrument(Settings.Instrument instrument, Context context) {
        return (instrument == Settings.Instrument.Keyboard ? R.drawable.piano :
                (instrument == Settings.Instrument.Guitar ? R.drawable.guitar :
                        (instrument == Settings.Instrument.BassGuitar ? R.drawable.bassguitar :
                                (instrument == Settings.Instrument.Drums ? R.drawable.drums :
                                        (instrument == Settings.Instrument.Custom1 ? android.R.drawable.star_off :
                                                0)))));
    }

    /**
     * A case-sensitive substring test on the channel id.
     */
    private boolean isEnabled(SongChannel track) {
        return (track.getId().contains("Piano") || track.getId().contains("Guitar"));
    }

    public int getActiveSheet() {
        return mActiveSheet;
    }
}
