package com.britevio.musicpa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.controls.SliderPopup;
import com.jalnovio.base.controls.SliderValue;
import com.jalnovio.base.controls.TransparentView;
import com.jalnovio.base.controls.WhatsNewPopup;
import com.jalnovio.musicpa.controls.SlidingSongInfoPanel;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.WhatsNew;
import com.jalnovio.musicpa.data.WhatsNewVersion;
import com.jalnovio.musicpa.helpers.HelperBase;
import com.jalnovio.musicpa.instruments.IInstrument;

import java.util.ArrayList;

/**
 * An activity representing a list of Assistant items and the details
 * of the selected item.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link AssistantListFragment} and the item details
 * (if present) is a {@link AssistantDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link AssistantListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class AssistantListActivity extends FragmentActivity
    implements AssistantListFragment.Callbacks, SlidingSongInfoPanel.SongInfoPanelListener {

    /**
     * Request code that matches the storage permission reply in onRequestPermissionsResult.
     */
    private final int PERMISSION_STORAGE = 200;
    /**
     * The currently selected assistant item.
     */
    private static AssistantContent.AssistantIds mSelectedId = AssistantContent.AssistantIds.Home;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private TransparentView mHelpOverlay;
    private SlidingSongInfoPanel mSidePanel;
    /**
     * Set when storage access is granted and consumed in onResume, which reloads the library.
     */
    private boolean mRecreateLibrary;

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Forces the AsyncTask class to load here, on the UI thread. Any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable e) {
            // Ignored.
        }
        // The request is asynchronous and onCreate carries on without waiting. A library read
        // before access was granted is reloaded after the grant, through mRecreateLibrary.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_STORAGE);
        }
        Settings.setContext(this);
        // Fullscreen applies in landscape, or in portrait on screens under 6 inches diagonal.
        boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Hide the Android notification bar to make more screen space for our UI.
        if (!isPortrait || (BaseUtils.getScreenDiagonalInch(this) < 6)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (isPortrait) {
            getActionBar().show();
        } else {
            getActionBar().hide();
        }
        // Make sure we make use of the media volume control.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_assistant_list);
        // Random access list
        if (findViewById(R.id.assistant_detail_container) != null) {
            // A detail container in the layout means list and detail are shown side by side.
            getFragment().setActivateOnItemClick(true);
            getFragment().setSelection(0);
        }
        // Transparent request area
        mHelpOverlay = (TransparentView) findViewById(R.id.assistant_detail_help);
        // Side panel
        mSidePanel = (SlidingSongInfoPanel) findViewById(R.id.assistant_detail_sidepanel);
        // The activity receives refresh requests from the side panel through onRefreshNeeded.
        mSidePanel.setListener(this);
        // Drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            // Locked closed, so swiping cannot open the drawer.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_launcher_new, R.string.dummy, R.string.dummy) {

                /** Called when the drawer slides. */
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Menu items are refreshed while the drawer moves.
                    getFragment().updateMenuItems();
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
        // Initialize contents
        AssistantContent.setHomePageCallback(this);
        AssistantContent.setHelpOverlay(mHelpOverlay);
        AssistantContent.setInfoPanel(mSidePanel);
        AssistantContent.initialize(this);
        // Saved state is always cleared in onSaveInstanceState, so this runs on every creation,
        // including rotation, and restores the static mSelectedId.
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            onItemSelected(mSelectedId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The library is reloaded first, then the current item is re-selected so its view shows
        // the new library.
        if (mRecreateLibrary) {
            AssistantContent.recreateLibary();
            Recreate();
            mRecreateLibrary = false;
        }
    }

    /**
     * super is not called and the bundle is emptied, so no fragment state is restored. onCreate
     * rebuilds the detail fragment from mSelectedId.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Discard the state so nothing is restored later.
        outState.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Only one permission is requested, so only the first result is checked. An empty
            // array means the request was cancelled.
            case PERMISSION_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage access granted: reload the library on resume.
                    mRecreateLibrary = true;
                }
                return;
            }
        }
    }

    private AssistantListFragment getFragment() {
        return (AssistantListFragment) getSupportFragmentManager().findFragmentById(R.id.assistant_list);
    }

    /**
     * Callback method from {@link AssistantListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(AssistantContent.AssistantIds id) {
        // Get old helper in case need to invoke on-passive
        HelperBase oldHelper = getActiveHelper();

        // Set new helper, and de-activate old one if needed
        mSelectedId = id;
        // The id must have a registered item; getActiveHelper() dereferences the lookup without a
        // null check.
        HelperBase helper = getActiveHelper();

        // Reactivate logic if not active
        if (oldHelper != helper) {
            // The old helper is deactivated only when it differs, so re-selecting the current item
            // keeps it active.
            oldHelper.setActive(false);
        }
        if (!helper.isActive()) {
            helper.setActive(true);
        }

        // Reinitialize menu items
        invalidateOptionsMenu();

        // Show the detail view in this activity by adding or replacing the
        // detail fragment using a fragment transaction.
        Bundle arguments = new Bundle();
        // The detail fragment maps this ordinal back through AssistantIds.values().
        arguments.putInt(AssistantDetailFragment.ARG_ITEM_ID, id.ordinal());
        AssistantDetailFragment detail = new AssistantDetailFragment();
        detail.setArguments(arguments);
        // replace() keeps a single detail fragment in the container.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.assistant_detail_container, detail).commit();

        // update title
        AssistantContent.AssistantItem item = AssistantContent.getItemById(id);
        this.setTitle(getString(item.content));

        // Collapse drawer
        if (mDrawerLayout != null) {
            // The list checkmark and drawer closing apply only to layouts with a drawer.
            getFragment().setItemChecked(mSelectedId);
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        // If active, ensure that the song we were playing, is autosaved.
        Library library = getActiveHelper().getLibrary();
        // A song is autosaved only when it has notes, is unsaved, and is either untitled or
        // already titled as a draft. Songs with any other title are left alone.
        if (library != null) {
            Song song = library.getActiveSong();

            // Was active song saved in the first place
            if (song != null && !song.isSaved() && song.hasNotes()) {
                // Drafts are stored under the draft title.
                if (song.getTitle() == null) {
                    // An untitled song is given the draft title before saving.
                    song.setTitle(Song.DRAFT);
                    library.saveSong(song, this);
                } else if (song.getTitle().equals(Song.DRAFT)) {
                    library.saveSong(song, this,
                        true);
                }
            }
        }
        // Invoke close event.
        getActiveHelper().onPause();

        // Continue on.
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.application_settings_menu, menu);

        // Set the checked values
        menu.findItem(R.id.application_settings_useflats).setChecked(Settings.UseFlats());
        menu.findItem(R.id.application_settings_lefthanded).setChecked(Settings.IsLeftHandedInstrument());
        menu.findItem(R.id.application_settings_glissando).setChecked(Settings.IsGlissando());
        menu.findItem(R.id.application_settings_midi_noteon_only).setChecked(Settings.MidiInputHasNoNoteoff());

        // Allow active helper to update the menu.
        getActiveHelper().setMenu(menu);
        // We're done.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Side panel is currently open?
        if ((mSidePanel != null) && (mSidePanel.isOpen())) {
            // An open side panel consumes the back press before any other handling.
            mSidePanel.onClose();
            return;
        }

        // Passing through drawer layout
        if (mDrawerLayout != null) {
            // Only handle presses if home
            if (mSelectedId.equals(AssistantContent.AssistantIds.Home)) {
                // Let the helper handle the press first.
                HelperBase helper = getActiveHelper();
                // On Home, the helper gets first chance at the press. Navigation up happens only
                // when it declines.
                if (!helper.handleBackPress()) {
                    NavUtils.navigateUpTo(this, new Intent(this, AssistantListActivity.class));
                }
            } else {
                // All other pages go back to home
                onItemSelected(AssistantContent.AssistantIds.Home);
            }
        } else {
            // Allow navigate up on all others
            NavUtils.navigateUpTo(this, new Intent(this, AssistantListActivity.class));
        }
    }

    private HelperBase getActiveHelper() {
        return AssistantContent.getItemById(mSelectedId).helper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        // The drawer toggle gets first chance at the item. The branches below run only when it
        // does not consume it.
        if (mDrawerToggle == null || !mDrawerToggle.onOptionsItemSelected(item)) {
            // Enable action to return to home
            if (item.getItemId() == android.R.id.home) {
                NavUtils.navigateUpTo(this, new Intent(this,
                    AssistantListActivity.class));
            } else if (item.getItemId() == R.id.application_settings_useflats) {
                // Use flats
                item.setChecked(item.isChecked() ? false : true);
                Settings.setUseFlats(item.isChecked());
                // Simplest way to ensure all gets updated is to redraw view
                Recreate();
            } else if (item.getItemId() == R.id.application_settings_lefthanded) {
                // Right-hand / left-hand Indic
                item.setChecked(item.isChecked() ? false : true);
                Settings.setIsLeftHandedInstrument(item.isChecked());
                // Simplest way to ensure all gets updated is to redraw view
                Recreate();
            } else {
                // This item also falls through to the final else branch, so it ends with
                // super.onOptionsItemSelected.
                if (item.getItemId() == R.id.application_settings_instrumentsize) {
                    // Change the width and height of the instrument.
                    createAndShowSliderPopup();
                }
                if (item.getItemId() == R.id.application_settings_glissando) {
                    // Glissando on/off
                    item.setChecked(item.isChecked() ? false : true);
                    // The glissando and note-on-only branches return true without calling super.
                    Settings.setGlissando(item.isChecked());
                } else {
                    if (item.getItemId() == R.id.application_settings_midi_on) {
                        Toast.makeText(AssistantListActivity.this, AssistantContent.getSound().getMidiEngine().getStatus(), Toast.LENGTH_LONG).show();
                    }
                    if (item.getItemId() == R.id.application_settings_midi_noteon_only) {
                        // Treat MIDI input as note-on events only.
                        item.setChecked(item.isChecked() ? false : true);
                        Settings.SetMidiHasNoNoteOff(item.isChecked());
                    } else {
                        if (item.getItemId() == R.id.application_settings_help) {
                            // Help overlay on/off
                            getActiveHelper().showHelpScreen();
                        }
                        if (item.getItemId() == R.id.application_settings_about) {
                            onItemSelected(AssistantContent.AssistantIds.About);
                        }
                        if (item.getItemId() == R.id.application_settings_whatsnew) {
                            // See what the new stuff is.
                            try {
                                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                // Only changes from one version before the latest up to the latest
                                // are collected.
                                int current = WhatsNew.getLastWhatsNew();
                                ArrayList<WhatsNewVersion.WhatsNewElement> changes = WhatsNew.aggregateChanges(current - 1, current, Settings.isFreeVersion(packageInfo));

                                WhatsNewPopup popup = new WhatsNewPopup(this, packageInfo.versionName, changes);
                                popup.setOnCloseListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });

                                popup.setOnFeedbackListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        Uri uri = Uri.parse("mailto:feedback@musicapp.example?subject=Music PA");
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                });

                                popup.setOnRateListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            Uri uri = Uri.parse("market://details?id=" + getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.packageName);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                popup.show();
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // Handle normal items
                        result = super.onOptionsItemSelected(item);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Create and show the slider popup screen.
     */
    private void createAndShowSliderPopup() {
        // Prepopulate values to show in popup.
        int valueX = Math.round(5 * Settings.getInstrumentScaleX());
        SliderValue sliderX = new SliderValue(2, valueX, 10, 1);
        sliderX.Title = getString(R.string.width);
        sliderX.Listener = new SliderValue.OnValueChangedListener() {
            @Override
            public void OnValueChanged(int value) {
                // Float division keeps fractional scales: slider 7 becomes 1.4, where integer
                // division would give 1.
                float scale = value / 5.0f;
                Settings.setInstrumentScaleX(scale);
                // Apply new sizes on the instrument
                IInstrument instrument = getActiveHelper().getInstrument();
                if (instrument != null) {
                    // Setting the instrument again with its current type applies the new size.
                    getActiveHelper().setInstrument(instrument.getType(), true);
                }
            }
        };

        // Prepopulate values to show in popup.
        int valueY = Math.round(5 * Settings.getInstrumentScaleY());
        SliderValue sliderY = new SliderValue(2, valueY, 10, 1);
        sliderY.Title = getString(R.string.height);
        sliderY.Listener = new SliderValue.OnValueChangedListener() {
            @Override
            public void OnValueChanged(int value) {
                // Same conversion as the width slider, for example 8 becomes 1.6.
                float scale = value / 5.0f;
                Settings.setInstrumentScaleY(scale);
                // Apply new sizes on the instrument
                IInstrument instrument = getActiveHelper().getInstrument();
                if (instrument != null) {
                    getActiveHelper().setInstrument(instrument.getType(), true);
                }
            }
        };

        // Create popup object and link up event handlers.
        SliderPopup popup = new SliderPopup(this, getString(R.string.settings_detail_instrumentsize), "", sliderX, sliderY);
        popup.setOnOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // Finally, show the popup
        popup.show(Gravity.TOP);
    }

    /**
     * Recreate the screens by selecting the active item again.
     */
    private void Recreate() {
        // Re-selecting rebuilds the detail fragment, title and menu for the current item.
        onItemSelected(mSelectedId);
    }

    @Override
    public void onRefreshNeeded(String action) {
        // The screen is rebuilt only when the active helper reports that the action requires it.
        if (getActiveHelper().refreshNeeded(action)) {
            Recreate();
        }
    }

}
