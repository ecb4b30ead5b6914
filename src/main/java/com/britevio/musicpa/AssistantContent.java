package com.britevio.musicpa;

import android.app.Activity;

import com.jalnovio.base.controls.TransparentView;
import com.jalnovio.musicpa.controls.SlidingSongInfoPanel;
import com.jalnovio.musicpa.data.Clipboard;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.helpers.AboutHelper;
import com.jalnovio.musicpa.helpers.DeriveChordHelper;
import com.jalnovio.musicpa.helpers.DetectChordHelper;
import com.jalnovio.musicpa.helpers.FreePlayHelper;
import com.jalnovio.musicpa.helpers.HelperBase;
import com.jalnovio.musicpa.helpers.HomeHelper;
import com.jalnovio.musicpa.helpers.LibraryHelper;
import com.jalnovio.musicpa.helpers.NotePainterHelper;
import com.jalnovio.musicpa.helpers.PlayMidiHelper;
import com.jalnovio.musicpa.helpers.SelectChordsHelper;
import com.jalnovio.musicpa.helpers.SongHelper;
import com.jalnovio.musicpa.helpers.SoundsHelper;
import com.jalnovio.musicpa.helpers.WriteNotesHelper;
import com.jalnovio.musicpa.sound.Sound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the assistant items shown in the user interface and the objects they share.
 */
public class AssistantContent {

    /**
     * The list of assistant items.
     */
    public static List<AssistantItem> ITEMS = new ArrayList<AssistantItem>();

    /**
     * A map of assistant items, by ID.
     */
    private static HashMap<AssistantIds, AssistantItem> ITEM_MAP = new HashMap<AssistantIds, AssistantItem>();

    /**
     * Shared by every helper. Both stay null until initialize() runs, and mSound is null again
     * after destroySound().
     */
    private static Sound mSound;
    private static Clipboard mClipboard;

    static {
        // Add items for home.
        addItem(new AssistantItem(AssistantIds.Home, R.string.activity_home, R.id.home_detail, R.layout.fragment_activity_home, 0, new HomeHelper()));
        // Add items for library
        addItem(new AssistantItem(AssistantIds.Library, R.string.activity_library, R.id.library_detail, R.layout.fragment_activity_library, R.drawable.ic_library, new LibraryHelper()));
        // Add items for list.
        addItem(new AssistantItem(AssistantIds.Song, R.string.song, R.id.song_detail, R.layout.fragment_activity_song, R.drawable.ic_gclef, new SongHelper()));
        // The order of these calls is the order of ITEMS. Each id should be added once: a second
        // add for the same id replaces the map entry but leaves both entries in the list.
        addItem(new AssistantItem(AssistantIds.FreePlay, R.string.activity_freeplay, R.id.freeplay_detail, R.layout.fragment_activity_freeplay, R.drawable.notes_metro, new FreePlayHelper()));
        addItem(new AssistantItem(AssistantIds.WriteNotes, R.string.activity_writenotes, R.id.writenotes_detail, R.layout.fragment_activity_writenotes, R.drawable.notes_entry, new WriteNotesHelper()));
        addItem(new AssistantItem(AssistantIds.SheetEditor, R.string.activity_sheeteditor, R.id.drawnotes_detail, R.layout.fragment_activity_drawnotes, R.drawable.notes_brush, new NotePainterHelper()));
        addItem(new AssistantItem(AssistantIds.LookupChord, R.string.activity_chords, R.id.chords_detail, R.layout.fragment_activity_lookupchord, R.drawable.chord_lookup, new SelectChordsHelper()));
        addItem(new AssistantItem(AssistantIds.DeriveChord, R.string.activity_derivechord, R.id.scales_detail, R.layout.fragment_activity_scales, R.drawable.chord_derive, new DeriveChordHelper()));
        addItem(new AssistantItem(AssistantIds.DetectChord, R.string.activity_detectchords, R.id.detectchord_detail, R.layout.fragment_activity_detectchord, R.drawable.chord_detect, new DetectChordHelper()));
        addItem(new AssistantItem(AssistantIds.PlayMidi, R.string.activity_playmidi, R.id.playmidi_detail, R.layout.fragment_activity_playmidi, R.drawable.home_midi, new PlayMidiHelper()));
        addItem(new AssistantItem(AssistantIds.About, R.string.activity_about, R.id.about_detail, R.layout.fragment_activity_about, android.R.drawable.ic_menu_info_details, new AboutHelper()));
        addItem(new AssistantItem(AssistantIds.Sounds, R.string.activity_sounds, R.id.fragment_activity_song_sounds, R.layout.fragment_activity_song_sounds, R.drawable.tracksandsounds, new SoundsHelper()));
        // This must run after every item is added, so that each helper receives the library. The
        // static block itself has to come after the ITEMS and ITEM_MAP initializers, because
        // static initializers run in textual order.
        recreateLibary();
    }

    /**
     * Create library as object by reading from disk.
     */
    static void recreateLibary() {
        // A fresh Library replaces the one each helper held, so all helpers always share one
        // instance.
        Library library = new Library();
        library.readFromDisk();
        for (AssistantItem item : ITEMS) {
            item.helper.setLibrary(library);
        }
    }

    /**
     * Return an assistant item by id.
     *
     * @param id The id.
     * @return The item.
     */
    public static AssistantItem getItemById(AssistantIds id) {
        // Returns null for an id with no registered item, such as Dictate.
        return ITEM_MAP.get(id);
    }

    /**
     * Add/update an item to the collection.
     *
     * @param item The item.
     */
    private static void addItem(AssistantItem item) {
        ITEMS.add(item);
        // A put with an existing id overwrites the earlier map entry.
        ITEM_MAP.put(item.id, item);
    }

    /**
     * Get an instance of the sound object.
     *
     * @return The sound object.
     */
    public static Sound getSound() {
        // May be null before initialize() or after destroySound().
        return mSound;
    }

    /**
     * Initialize the application (assuming it hasn't been initialized before).
     *
     * @param context      The activity context
     */
    public static void initialize(Activity context) {
        // Sound and clipboard are created only once, until destroySound() clears mSound. The next
        // call then builds a new Sound and also a new Clipboard, replacing the previous clipboard
        // object.
        if (mSound == null) {
            mSound = new Sound(context);
            mClipboard = new Clipboard();
        }
        // Helpers are re-initialized on every call, even when the sound already exists, so they
        // pick up the latest activity context.
        for (AssistantItem item : ITEMS) {
            item.helper.init(mSound, mClipboard, context);
        }
    }

    /**
     * Destroy the sound engine through destruction of the sound-object.
     */
    public static void destroySound() {
        if (mSound != null) {
            mSound.destroy();
            // Clearing the field lets the next initialize() build a new engine.
            mSound = null;
        }
    }

    /**
     * Set the callback for the home page.
     *
     * @param callback the callback.
     */
    static void setHomePageCallback(AssistantListFragment.Callbacks callback) {
        // The cast relies on Home being registered with a HomeHelper in the static block.
        HomeHelper homeHelper = (HomeHelper) ((AssistantContent.getItemById(AssistantContent.AssistantIds.Home)).helper);
        homeHelper.setCallback(callback);
    }

    /**
     * Set the help overlay.
     *
     * @param helpOverlay The help overlay.
     */
    static void setHelpOverlay(TransparentView helpOverlay) {
        // Every helper gets the same overlay instance.
        for (AssistantItem item : ITEMS) {
            item.helper.setHelpOverlay(helpOverlay);
        }
    }

    /**
     * Set the side panel.
     *
     * @param sidePanel The side panel.
     */
    static void setInfoPanel(SlidingSongInfoPanel sidePanel) {
        for (AssistantItem item : ITEMS) {
            item.helper.setInfoPanel(sidePanel);
        }
    }

    /**
     * View item
     */
    public static class AssistantItem {
        /**
         * Key used in ITEM_MAP. Its ordinal also travels in the detail fragment's arguments.
         */
        public AssistantIds id;
        /**
         * String resource used as the activity title when the item is selected.
         */
        public int content;
        public int viewId;
        public int layoutId;
        public int iconResourceId;
        public HelperBase helper;

        /**
         * Constructor: to create an Assistant item.
         * @param id The id of the item.
         * @param content The content ID.
         * @param viewId The view ID.
         * @param layoutId The layout Id.
         * @param iconResourceId The icon resource id.
         * @param helper The helper object to use in the view
         */
        AssistantItem(AssistantIds id, int content, int viewId, int layoutId, int iconResourceId, HelperBase helper) {
            this.id = id;
            this.content = content;
            this.viewId = viewId;
            this.layoutId = layoutId;
            this.iconResourceId = iconResourceId;
            this.helper = helper;
        }
    }

    /**
     * Assistant IDs.
     */
    public enum AssistantIds {
        Home,
        Library,
        Song,
        FreePlay,
        WriteNotes,
        SheetEditor,
        /**
         * Has no registered item, so lookups for it return null. The enum order matters because
         * ordinals are passed between the activity and the detail fragment.
         */
        Dictate,
        LookupChord,
        DeriveChord,
        DetectChord,
        PlayMidi,
        About,
        Sounds
    }
}
