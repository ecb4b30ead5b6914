/*
 * Builds the home screen: it wires the song, track and section buttons, fills up to three rows of
 * tool buttons from the assistant item list, and shows the help screen or a what's-new popup
 * depending on the stored last-run version code. setView does all the wiring and is the entry
 * point; setCallback and setHelperAdapter must supply mCallback and mHelperAdapter first, because
 * setView calls mHelperAdapter.updateItems() directly. Channel changes made in the instruments
 * overlay flow into the active song, then refresh the adapter and the tool buttons. The overlay is
 * held in mPopup, and onDismissed and handleBackPress both close it through the same fade-out.
 */
package com.jalnovio.musicpa.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.controls.PopupLayer;
import com.jalnovio.base.controls.WhatsNewPopup;
import com.jalnovio.musicpa.controls.HelperAdapter;
import com.jalnovio.musicpa.controls.HomeButton;
import com.jalnovio.musicpa.controls.SongTracksView;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.SongSection;
import com.jalnovio.musicpa.data.WhatsNew;
import com.jalnovio.musicpa.data.WhatsNewVersion;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.AssistantListFragment;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

public class HomeHelper extends HelperBase implements PopupLayer.PopupEventHandler {

	LinearLayout mHomeLayout;
	/**
	 * Receives the assistant id for each navigation button press; every click handler checks it
	 * for null, so presses before setCallback are ignored.
	 */
	AssistantListFragment.Callbacks mCallback;
	HelperAdapter mHelperAdapter;
	/**
	 * Non-null while the instruments overlay is attached to the root view; onDismissed clears it
	 * once the fade-out has finished.
	 */
	PopupLayer mPopup = null;

	@Override
	public boolean onHomeScreen() {
		return true;
	}

	@Override
	protected void addHelpItems(ArrayList<HelpInfo> helpItems) {
		// Each entry pairs a help text with the view ids it describes; 0 is used for entries that
		// point at no particular view.
		helpItems.add(new HelpInfo(R.string.help_app, new int[]{0}));
		helpItems.add(new HelpInfo(R.string.help_app_help, new int[]{0}));
		helpItems.add(new HelpInfo(R.string.help_app_library, new int[]{R.id.home_song_library} ));
		helpItems.add(new HelpInfo(R.string.help_app_song, new int[]{R.id.home_song_song} ));
		helpItems.add(new HelpInfo(R.string.help_app_playmidi, new int[]{R.id.home_song_midi} ));
		helpItems.add(new HelpInfo(R.string.help_app_track, new int[]{R.id.home_track_instrument} ));
		helpItems.add(new HelpInfo(R.string.help_app_sections, new int[]{R.id.home_track_section} ));
		helpItems.add(new HelpInfo(R.string.help_app_sound, new int[]{R.id.home_track_samples} ));
		helpItems.add(new HelpInfo(R.string.help_app_lead, new int[]{R.id.freeplay_detail, R.id.writenotes_detail, R.id.drawnotes_detail, R.id.dictate_detail} ));
		helpItems.add(new HelpInfo(R.string.help_app_rhythm, new int[]{R.id.chords_detail, R.id.scales_detail, R.id.detectchord_detail} ));
	}

	@Override
	public void setView(final View view) {
		// Re-running with the same view is skipped, so listeners are not attached twice and the
		// first-run check is not repeated.
		if (view != this.getView()) {
			super.setView(view);

			// The section headers are shown only in portrait; in landscape they are removed from
			// the layout with GONE rather than hidden.
			boolean portrait = (this.getView().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			int[] headerITems = new int[] {R.id.home_header_song, R.id.home_header_track, R.id.home_header_tools };
			for (int id : headerITems) {
				this.getView().findViewById(id).setVisibility(portrait ? View.VISIBLE : View.GONE);
			}

			HomeButton song = (HomeButton)this.getView().findViewById(R.id.home_song_library);
			AssistantContent.AssistantItem item = AssistantContent.getItemById(AssistantContent.AssistantIds.Library);
			// Each navigation button is shown only if its assistant's helper is enabled.
			song.setVisibility(item.helper.isEnabled() ? View.VISIBLE : View.GONE);
			song.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mCallback != null) {
						mCallback.onItemSelected(AssistantContent.AssistantIds.Library);
					}
				}
			});

			song = (HomeButton)this.getView().findViewById(R.id.home_song_song);
			item = AssistantContent.getItemById(AssistantContent.AssistantIds.Song);
			song.setVisibility(item.helper.isEnabled() ? View.VISIBLE : View.GONE);
			song.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mCallback != null) {
						mCallback.onItemSelected(AssistantContent.AssistantIds.Song);
					}
				}
			});

			song = (HomeButton)this.getView().findViewById(R.id.home_song_midi);
			item = AssistantContent.getItemById(AssistantContent.AssistantIds.PlayMidi);
			song.setVisibility(item.helper.isEnabled() ? View.VISIBLE : View.GONE);
			song.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mCallback != null) {
						mCallback.onItemSelected(AssistantContent.AssistantIds.PlayMidi);
					}
				}
			});

			HomeButton instrument = (HomeButton)this.getView().findViewById(R.id.home_track_instrument);
			instrument.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Builds a fresh tracks view on every tap and overlays it on the root view
					// inside a PopupLayer; the root must be a RelativeLayout for the cast further
					// down.
					SongTracksView songTracksView = new SongTracksView(view.getContext(), null);
					songTracksView.setListener(new SongTracksView.SongTracksViewListener() {
						@Override
						public void onInstrumentClicked(SongTracksView sender, View v, int index) {
							// A plain tap makes the tapped channel the only active one, then
							// closes the overlay.
							getLibrary().getActiveSong().setActiveChannels(index);
							sender.highlightChannel(index);
							mHelperAdapter.updateItems();
							updateToolButtons();

							if (mPopup != null) {
								onDismissed(mPopup);
							}
						}

						@Override
						public void onEditInstrumentClicked(SongTracksView sender, View v, int index) {
							ArrayList<Integer> alChannels = getLibrary().getActiveSong().getActiveChannelIndexList();
							// Toggles the channel while keeping at least one active: with [0,2]
							// active, tapping 2 gives [0]; tapping 0 then leaves [0], because the
							// last active channel is never removed.
							if (alChannels.size() > 1 && alChannels.contains(index))
								alChannels.remove((Integer) index);
							else if (!alChannels.contains(index))
								alChannels.add(index);

							getLibrary().getActiveSong().setActiveChannels(BaseUtils.asArray(alChannels));
							sender.highlightChannels(alChannels);
							mHelperAdapter.updateItems();
							updateToolButtons();
						}

						@Override
						public void onInstrumentLongClicked(SongTracksView sender, View v, int index) {
							ArrayList<Integer> alChannels = getLibrary().getActiveSong().getActiveChannelIndexList();
							if (alChannels.size() > 1 && alChannels.contains(index))
								alChannels.remove((Integer) index);
							else if (!alChannels.contains(index))
								alChannels.add(index);

							getLibrary().getActiveSong().setActiveChannels(BaseUtils.asArray(alChannels));
							sender.highlightChannels(alChannels);
							mHelperAdapter.updateItems();
							updateToolButtons();

							if (mPopup != null) {
								onDismissed(mPopup);
							}
						}
					});
					songTracksView.setSong(getLibrary().getActiveSong());

					// Dark, mostly opaque background (alpha 200 of 255), so the screen behind
					// stays faintly visible.
					songTracksView.setBackgroundColor(Color.argb(200, 0, 0, 10));

					int padding = (int) BaseUtils.DpToPx(HomeHelper.this.getView().getResources(), 10);
					// Horizontal padding is twice the 10 dp vertical padding.
					songTracksView.setPadding(padding*2,padding,padding*2,padding);
					mPopup = new PopupLayer(view.getContext(), null);
					mPopup.setView(songTracksView, HomeHelper.this);
					RelativeLayout rl = (RelativeLayout) HomeHelper.this.getView();
					rl.addView(mPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
			});

			HomeButton section = (HomeButton)this.getView().findViewById(R.id.home_track_section);
			section.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles the sections panel: a tap closes it if it is open and opens it
					// otherwise.
					if (mSlidingPanel.isOpen())
						mSlidingPanel.onClose();
					else
						mSlidingPanel.open();
				}
			});

			HomeButton sounds = (HomeButton)this.getView().findViewById(R.id.home_track_samples);
			sounds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mCallback != null) {
						mCallback.onItemSelected(AssistantContent.AssistantIds.Sounds);
					}
				}
			});

			mHelperAdapter.updateItems();
			updateToolButtons();
			showFirstTimeInfo();
		}
	}

	@Override
	public boolean refreshNeeded(String action) {
		// Only "Selection" and "Sections" actions trigger a refresh; a null action never does.
		return action != null && (action.equals("Selection") || action.equals("Sections"));
	}

	/**
	 * Rewrites the labels of the instrument, section and sound buttons from the active song, then
	 * clears and rebuilds every tool row.
	 */
	private void updateToolButtons() {

		SongChannel channel = getLibrary().getActiveSong().getActiveChannel();
		SongSection section = getLibrary().getActiveSong().getActiveSection();

		String instrumentName = channel.getId();
		Settings.Instrument instrument = channel.getInstrument().getType();

		HomeButton instBtn = (HomeButton)getView().findViewById(R.id.home_track_instrument);
		instBtn.setBackgroundResource(getResourceFor(instrument));

		// A trailing "+" marks that several channels are active; for example, an id of "Bass" with
		// two active channels shows as "Bass+".
		if (getLibrary().getActiveSong().getActiveChannelIndices().length > 1)
			instrumentName += "+";
		instBtn.setText(instrumentName);

		instBtn = (HomeButton)getView().findViewById(R.id.home_track_section);
		instBtn.setText(section.getName().toString());

		instBtn = (HomeButton)getView().findViewById(R.id.home_track_samples);
		boolean active = AssistantContent.getItemById(AssistantContent.AssistantIds.Sounds).helper.isEnabled();
		instBtn.setEnabled(active);
		// When the Sounds assistant is disabled, the button is greyed out and shows the "multiple"
		// text instead of a sound id.
		if (active) {
			String sound = channel.getInstrument().getSoundID();
			instBtn.setText(sound);
		}
		else {
			instBtn.setText(R.string.multiple);
		}

		TableRow[] rows = {
				(TableRow) getView().findViewById(R.id.home_tools_row),
				(TableRow) getView().findViewById(R.id.home_tools_row2),
				(TableRow) getView().findViewById(R.id.home_tools_row3)
		};
		for (TableRow row : rows) {
			row.removeAllViews();
		}
		// The index counts only the items actually added, so it stays consecutive even when some
		// items are skipped.
		int index = 0;
		for (AssistantContent.AssistantItem item : AssistantContent.ITEMS) {
			if (item.helper.isEnabled() && item.helper.onHomeScreen())
				AddItem(item, index++, rows);
		}
	}

	/**
	 * Maps an instrument type to its button background; any type without a case returns 0.
	 */
	private static int getResourceFor(Settings.Instrument instrument) {
		switch (instrument) {
			case Keyboard:
				return R.drawable.piano;
			case Guitar:
				return R.drawable.guitar;
			case BassGuitar:
				return R.drawable.bassguitar;
			case Drums:
				return R.drawable.drums;
			case Custom1:
				return android.R.drawable.star_off;
		}
		return 0;
	}

	/**
	 * Creates a 100 dp square tool button and picks a row for it. In landscape, the button goes
	 * into the first row that has fewer than 7 children. In portrait, rows hold up to 4 buttons
	 * and a new row starts whenever the helper type changes. For example, after three Lead buttons
	 * in the first row, a Rhythm button lands in the empty second row. If no row qualifies, the
	 * last row is used.
	 */
	private void AddItem(AssistantContent.AssistantItem item, int index, TableRow... rows) {

		HomeButton btn = new HomeButton(getView().getContext());
		btn.setText(getView().getResources().getString(item.content));
		btn.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		btn.setPadding(0,0,0,(int)BaseUtils.DpToPx(getView().getResources(), 10));
		btn.setId(item.viewId);
		// The tag carries the item so that the placement loop can read the previous button's
		// helper type and the click handler can read its id.
		btn.setTag(item);
		btn.setTextSize(12);

		// Get hint on size to use

		int edge = (int) BaseUtils.DpToPx(getView().getResources(), 100);
		btn.setWidth(edge);
		btn.setHeight(edge);

		btn.setBackgroundResource(item.iconResourceId);

		boolean portrait = (getView().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		int maxTools = portrait ? 4 : 7;
		boolean wrapAll = !portrait;

		TableRow row = null;
		for(int i = 0; i < rows.length; i++) {
			row = rows[i];
			int count = row.getChildCount();
			if (count == 0)
				break;
			// Landscape ignores helper types and only fills each row up to its limit.
			if (wrapAll) {
				if (count < maxTools)
					break;
				continue;
			}
			else {
				AssistantContent.AssistantItem lastButton = (AssistantContent.AssistantItem) row.getChildAt(count-1).getTag();
				if (lastButton.helper.getHelperType() != item.helper.getHelperType() || count >= maxTools)
					continue;
			}
			break;
		}
		HelperBase.HelperType type = item.helper.getHelperType();
		// Only Rhythm and Lead helpers are actually added to a row, with equal weight so that they
		// share the row width.
		if (type == HelperBase.HelperType.Rhythm || type == HelperBase.HelperType.Lead) {
			row.addView(btn, new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1));

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AssistantContent.AssistantItem content = (AssistantContent.AssistantItem) view.getTag();
					if (mCallback != null) {
						mCallback.onItemSelected(content.id);
					}
				}
			});
		}
	}

	/**
	 * Compares the app's version code with the one stored under "LastRunVersion". A stored 0 means
	 * first run and shows the help screen; any other mismatch shows what's new. Either way the
	 * current code is stored, so each case happens once per version.
	 */
	private void showFirstTimeInfo() {

		SharedPreferences settings = getView().getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		PackageInfo packageInfo;
		try {
			packageInfo = getView().getContext().getPackageManager().getPackageInfo(getView().getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package info cannot be read, nothing is shown and nothing is stored.
			e.printStackTrace();
			return;
		}
		int curVersion = packageInfo.versionCode;
		int lastRunVersion = settings.getInt("LastRunVersion", 0);
		if (lastRunVersion == 0) {
			// The help screen is posted with a 250 ms delay rather than shown at once.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showHelpScreen();
				}
			}, 250);
			settings.edit().putInt("LastRunVersion", curVersion).commit();
		}
		else if (lastRunVersion != curVersion) {
			showWhatsNew(packageInfo, curVersion, lastRunVersion);
			settings.edit().putInt("LastRunVersion", curVersion).commit();
		}
	}

	public void showWhatsNew(final PackageInfo pi, int curVersion, int lastRunVersion) {

		// Collects the changes between the last-run and the current version, filtered by whether
		// this is the free edition; if there are none, no popup appears.
		ArrayList<WhatsNewVersion.WhatsNewElement> items = WhatsNew.aggregateChanges(lastRunVersion, curVersion, Settings.isFreeVersion(pi));

		if (items.size() > 0) {
			WhatsNewPopup whatsNew = new WhatsNewPopup(getView().getContext(), pi.versionName, items);

			whatsNew.setOnCloseListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			whatsNew.setOnFeedbackListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Feedback opens a mail composer with a fixed recipient and subject.
					Uri uri = Uri.parse("mailto:feedback@support.example?subject=Music PA");
					intent.setData(uri);
					getView().getContext().startActivity(intent);
				}
			});
			whatsNew.setOnRateListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Rate opens the store page for this package.
					Uri uri = Uri.parse("market://details?id=" + pi.applicationInfo.packageName);
					intent.setData(uri);
					getView().getContext().startActivity(intent);
				}
			});
			whatsNew.show();
		}
	}

	public void setCallback(AssistantListFragment.Callbacks callback) {
		mCallback = callback;
	}

	public void setHelperAdapter(HelperAdapter adapter) {
		mHelperAdapter = adapter;
	}

	@Override
	public void onDismissed(final PopupLayer popup) {
		if (popup == null)
			return;
		// An animation that is still attached means a fade is already running, so repeated dismiss
		// calls during the fade are ignored.
		if (popup.getAnimation() != null)
			return;

		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500);
		popup.startAnimation(anim);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				RelativeLayout rl = (RelativeLayout) HomeHelper.this.getView();
				rl.removeView(popup);
				mPopup = null;
			}
		}, 500);
	}

	@Override
	public boolean handleBackPress() {
		if (mPopup != null) {
			onDismissed(mPopup);
			return true;
		}
		return false;
	}
}
