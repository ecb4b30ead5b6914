/*
 * Runs the song screen: a two-page pager holding a track grid and a section-structure list, plus
 * title, edit, save, share and play controls. It listens to the Library, the grid and the
 * structure view, and after a change it pushes the active song back into both views through
 * updateTracks and updateSections, which do nothing while the helper is inactive. One
 * PlaySongWorker is made in setView and is stopped before each structure edit, on pause and when
 * the helper goes inactive. mActiveChannels holds the channel indices chosen for playback and
 * highlighting. It is rebuilt from the song whenever the active song changes.
 */
package com.jalnovio.musicpa.helpers;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalnovio.base.controls.EditTextPopup;
import com.jalnovio.base.controls.LayoutPage;
import com.jalnovio.base.controls.MultiViewPager;
import com.jalnovio.base.controls.PopupMenuUtil;
import com.jalnovio.base.controls.YesNoPopup;
import com.jalnovio.musicpa.controls.EditSongDetailsPopup;
import com.jalnovio.musicpa.controls.SongGridView;
import com.jalnovio.musicpa.controls.SongSectionPopup;
import com.jalnovio.musicpa.controls.VerticalSongStructureView;
import com.jalnovio.musicpa.data.HelpInfo;
import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.SongSection;
import com.jalnovio.musicpa.data.worker.PlaySongWorker;
import com.jalnovio.musicpa.interfaces.ITrack;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.SingleMediaScanner;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the library listener, the structure view's delegate and the grid's listener, so most
 * public methods below are callbacks from those three sources rather than calls made by the screen
 * itself.
 */
public class SongHelper extends HelperBase
	implements Library.LibraryModifiedListener, VerticalSongStructureView.SongStructureDelegate, SongGridView.SongGridViewListener {

	private SongGridView mSongGridView;
	/**
	 * Pages handed to the MultiViewPager in setView. Their callbacks bind the grid and structure
	 * views once each page layout is inflated.
	 */
	private ArrayList<LayoutPage> mLayoutPages = new ArrayList<LayoutPage>();
	private TextView titleView;
	private ToggleButton mPlayButton;
	/**
	 * Created once in setView and kept across later setView calls, so a running playback and the
	 * play toggle's state survive a rebuilt view.
	 */
	private PlaySongWorker mPlaySongWorker;
    private VerticalSongStructureView mSongSectionView;
	private Button mSaveButton;
	private Button mShareButton;
	private Button mEditButton;
    /**
     * Channel indices into the active song's channel list, passed to playback and used for
     * highlighting in the grid. The indices must be shifted whenever a channel is removed or
     * moved.
     */
    private ArrayList<Integer> mActiveChannels = new ArrayList<Integer>();

	/**
	 * Nothing is cached, so every call sees whichever song the library has active at that moment,
	 * including inside popup callbacks that run later.
	 */
	public Song getSong()
	{
		return getLibrary().getActiveSong();
	}

	public SongHelper() {

		// Declare the song structure page.
		LayoutPage songStructurePage = new LayoutPage(R.string.song_structure, R.layout.fragment_activity_song_structure,
				new LayoutPage.LayoutInstantiated() {
					@Override
					public void OnLayoutInstantiated(View view) {
                        setStructureView(view);
					}
				});
		// Declare the song tracks page.
		LayoutPage tracksPage = new LayoutPage(R.string.song_tracks, R.layout.fragment_activity_song_tracks,
				new LayoutPage.LayoutInstantiated() {
					@Override
					public void OnLayoutInstantiated(View view) {
						setTracksView(view);
					}
				});
		// Tracks are added first, so the track grid is the pager's first page and the structure
		// list its second.
		mLayoutPages.add(tracksPage);
		mLayoutPages.add(songStructurePage);
	}

	@Override
	protected void onActiveChanged(boolean isActiveNow) {
		super.onActiveChanged(isActiveNow);
		// Leaving the screen ends playback, so the song does not keep sounding behind another
		// helper.
		if (!isActiveNow && mPlaySongWorker != null) {
			mPlaySongWorker.stop();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mPlaySongWorker != null) {
			mPlaySongWorker.stop();
		}
	}

    protected void addHelpItems(ArrayList<HelpInfo> items) {
        super.addHelpItems(items);

        // Each HelpInfo pairs a help string with the view ids it explains.
        items.add(new HelpInfo(R.string.help_song,new int[] {
                R.id.song_detail_title,
                R.id.song_detail_edit,
                R.id.song_detail_save
        }));
        items.add(new HelpInfo(R.string.help_song_export,new int[] {
                R.id.song_detail_share
        }));
        items.add(new HelpInfo(R.string.help_song_tracks,new int[] {
                R.id.song_detail_multiviewpager
        }));
        items.add(new HelpInfo(R.string.help_song_edit,new int[] {
                R.id.song_structure_button_duplicate,
                R.id.song_structure_button_edit,
                R.id.song_structure_button_delete,
                R.id.song_structure_button_split,
                R.id.song_structure_button_swap_next,
                R.id.song_detail_structure
        }));
    }


	@Override
	public void setView(View view) {
		super.setView(view);

        // Only an empty selection is refilled from the song. A selection the user made survives a
        // rebuilt view, but deselecting every channel means all channels are selected again on the
        // next setView.
        if (mActiveChannels.size() == 0) {
            mActiveChannels = getLibrary().getActiveSong().allChannels();
        }

		if (mPlaySongWorker == null) {
			mPlaySongWorker = new PlaySongWorker(view.getContext(),mSound);
		}

		MultiViewPager mvp = (MultiViewPager) view.findViewById(R.id.song_detail_multiviewpager);
		// Passes 100, or 150 when Settings reports the free version.
		mvp.setUsedSpace(100 + (Settings.isFreeVersion(view.getContext()) ? 50 : 0));
		mvp.setPages(mLayoutPages);

		titleView = (TextView) view.findViewById(R.id.song_detail_title);

		mSaveButton = (Button) view.findViewById(R.id.song_detail_save);
		mEditButton = (Button) view.findViewById(R.id.song_detail_edit);

		// Saving is only possible while the library reports itself enabled. The share button below
		// follows the same rule.
		mSaveButton.setEnabled(getLibrary().isLibraryEnabled());
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The tag is set by updateTracks. Until that has run the tag is null and a click
				// does nothing.
				final Song song = (Song)v.getTag();
				if (song != null) {
					// A song with no title, or still titled as a draft, must be named before it is
					// saved.
					if (song.getTitle() == null || song.getTitle().equals(Song.DRAFT)) {
						// Show edit textbox.
						final EditTextPopup popup = new EditTextPopup(
								v.getContext(),
								v.getResources().getString(R.string.song_title),
								v.getResources().getString(R.string.song_give_title),
								song.getTitle(),
								false,
								InputType.TYPE_TEXT_FLAG_CAP_WORDS);

						popup.setOnOkListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Computed before setTitle, because after renaming, the title no
								// longer matches Song.DRAFT. It is true for a draft and false for
								// a song with no title.
								boolean updateCache = (song.getTitle() != null && song.getTitle().equals(Song.DRAFT));
								song.setTitle(popup.getValue());
								// A null result from saveSong is treated as a failed save and is
								// reported with a toast.
								if (getLibrary().saveSong(song,getView().getContext(),updateCache) == null) {
									Toast.makeText(getView().getContext(), R.string.song_save_failed, Toast.LENGTH_LONG).show();
								}
							}
						});
						popup.setOnCancelListener(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						});
						popup.show();
					}
					else {
						// Only a song that already has a directory on disk triggers the overwrite
						// question. Otherwise it is saved straight away.
						if (song.getDir() != null && song.getDir().exists()) {
							final YesNoPopup popup = new YesNoPopup(v.getContext(), R.string.overwrite_song, R.string.overwrite_song_question);
							popup.setOnOkListener(new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Save a copy, then delete the original.
									String songId = song.getUID();

									// The UID is read before this save, so the findSong lookup
									// below finds the entry the song had before it was saved
									// again.
									if (getLibrary().saveSong(song,getView().getContext()) == null) {
										Toast.makeText(getView().getContext(), R.string.song_save_failed, Toast.LENGTH_LONG).show();
										return;
									}

									// Delete the original.
									int songIdx = getLibrary().findSong(songId);
									getLibrary().deleteSong(getLibrary().getSongs().get(songIdx));
								}
							});
							popup.setOnCancelListener(new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Declining the overwrite still saves the song, but skips the
									// deletion that the OK path performs.
									getLibrary().saveSong(song,getView().getContext());
								}
							});
							popup.show();
						}
						else {
							getLibrary().saveSong(song,getView().getContext());
						}
					}
				}
			}
		});

		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is given the active song to prefill from. On OK each field is written
				// back to whatever song is active at that moment.
				final EditSongDetailsPopup popup = new EditSongDetailsPopup(v.getContext(),getSong());
				popup.setOnOkListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						getSong().setTitle(popup.getTitle());
						getSong().setComposer(popup.getComposer());
						// The composer becomes the default only when the popup's remember option
						// is chosen.
						if (popup.rememberComposer()) {
							Settings.setDefaultComposer(popup.getComposer());
						}
						getSong().setBpm(popup.getBpm());
						// Refreshes the grid and the title text, which shows the new title.
						updateTracks();
					}
				});
				popup.show();
			}
		});

        final ProgressBar preparingBar = (ProgressBar)view.findViewById(R.id.song_detail_preparing);
		mPlayButton = (ToggleButton)view.findViewById(R.id.song_detail_play);
		// The checked state is restored before the listener is attached, so syncing the toggle
		// with a worker that is already playing does not start a second playback.
		mPlayButton.setChecked(mPlaySongWorker.isPlaying());
		mPlayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Checking the toggle while the worker already plays does nothing.
					if (!mPlaySongWorker.isPlaying()) {
                        // The play button is hidden behind a progress bar until the first Runnable
                        // reports that preparation has ended.
                        mPlayButton.setVisibility(View.GONE);
                        preparingBar.setVisibility(View.VISIBLE);
						// Playback starts at the grid's highlighted bar, and a negative value
						// becomes bar 0. Judging by their bodies, the three Runnables restore the
						// button, follow the current bar, and reset the screen when the song
						// completes.
						mPlaySongWorker.preparePlay(
								getSong(),
                                mActiveChannels,
								Math.max(0, mSongGridView.getHighlightedBar()),
								handler,
                                new Runnable() {
									@Override
									public void run() {
										mPlayButton.setVisibility(View.VISIBLE);
                                        preparingBar.setVisibility(View.GONE);
									}
								},
								new Runnable() {
									@Override
									public void run() {
										mSongGridView.highlightBar(mPlaySongWorker.getCurrentBar());
										// The grid scrolls only when the playing bar is off
										// screen, so the view does not jump on every bar.
										if (!mSongGridView.isBarVisible(mPlaySongWorker.getCurrentBar())) {
											mSongGridView.scrollTo(mPlaySongWorker.getCurrentBar());
										}
									}
								},
								new Runnable() {
									@Override
									public void run() {
										// Song completed.
										mSongGridView.highlightBar(0);
										// Unchecking the toggle runs this same listener's else
										// branch, which calls stop() on the worker.
										mPlayButton.setChecked(false);
									}
								}
						);
					}
				}
				else {
					mPlaySongWorker.stop();
				}
			}
		});

		mShareButton = (Button) view.findViewById(R.id.song_detail_share);
        mShareButton.setEnabled(getLibrary().isLibraryEnabled());
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSongShareMenu(view);
			}
		});
	}

	private void showSongShareMenu(View v) {
		PopupMenu popup = new PopupMenu(v.getContext(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.song_export_menu, popup.getMenu());

		// Hide unsupported features.
		if (android.os.Build.VERSION.SDK_INT < 18) {
			popup.getMenu().findItem(R.id.song_menu_export_m4a).setVisible(false);
		}
		if (android.os.Build.VERSION.SDK_INT < 19) {
			popup.getMenu().findItem(R.id.song_menu_export_pdf).setVisible(false);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The export itself and the click result come from onHandleExport, called with the
				// active song.
				return onHandleExport(getSong(), item);
			}
		});
		popup.show();
	}

	private void setTracksView(View view) {

		mSongGridView = (SongGridView) view.findViewById(R.id.song_grid_view);

		// The add-instrument row appears only outside the free version.
		mSongGridView.setAddNewInstrumentVisible(!Settings.isFreeVersion(getView().getContext()));
		mSongGridView.setListener(this);

		// The listener is registered before this first refresh. updateTracks still does nothing
		// while the helper is inactive.
		updateTracks();
	}

    private void setStructureView(View view) {
        mSongSectionView = (VerticalSongStructureView)view.findViewById(R.id.song_detail_structure);
        mSongSectionView.setListener(this);
        // Each button below stops playback first, because the edits change the sections and bars
        // the worker would be playing.
        updateSections();
        Button duplicateSectionButton = (Button) view.findViewById(R.id.song_structure_button_duplicate);
        duplicateSectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlaySongWorker.stop();
                getSong().duplicateSection(getSong().getActiveSectionIdx());
            }
        });
        duplicateSectionButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mPlaySongWorker.stop();
                // A long press calls copySection, while a normal click calls duplicateSection on
                // the same active section.
                getSong().copySection(getSong().getActiveSectionIdx());
                return true;
            }
        });

        Button editSectionButton = (Button) view.findViewById(R.id.song_structure_button_edit);
        editSectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlaySongWorker.stop();
                final SongSection section = getSong().get(getSong().getActiveSectionIdx());
                final SongSectionPopup popup = new SongSectionPopup(getView().getContext(),
                        v.getResources().getString(R.string.edit_section),
                        Math.max(32,section.getNumBars()));
                popup.setName(section.getName());
                popup.setNumBars(section.getNumBars());
                popup.setOnOkListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The active index is read again when OK is pressed rather than taken from
                        // when the popup opened.
                        int section = getSong().getActiveSectionIdx();
                        getSong().renameSection(section,popup.getName());
                        getSong().resizeSection(section,popup.getNumBars(),false);
                    }
                });
                popup.show();
            }
        });
        Button deleteSectionButton = (Button) view.findViewById(R.id.song_structure_button_delete);
        deleteSectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlaySongWorker.stop();
                // With only one section the click does nothing, so a song always keeps at least
                // one section.
                if (getSong().size() > 1) {
                    final YesNoPopup popup = new YesNoPopup(v.getContext(), R.string.confirmation, R.string.song_areyousure_sectiondelete);
                    popup.setOnOkListener(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getSong().deleteSection(getSong().getActiveSectionIdx());
                        }
                    });
                    popup.setOnCancelListener(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    popup.show();
                }
            }
        });
        Button splitSectionButton = (Button) view.findViewById(R.id.song_structure_button_split);
        splitSectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlaySongWorker.stop();
                int barIndex = Math.max(0, mSongGridView.getHighlightedBar());
                final SongSectionPopup songSectionPopup = new SongSectionPopup(getView().getContext(),
                        v.getResources().getString(R.string.split_section),
                        getSong().get(getSong().getActiveSectionIdx()).getNumBars() - 1);
                // The section to split is found from the highlighted bar, which defaults to bar 0
                // when nothing is highlighted.
                int section = getSong().getSectionForBarIndex(barIndex);
                // A one-bar section cannot be split, so no popup is shown for it.
                if (getSong().get(section).getNumBars() != 1) {
                    // The proposed split point is the highlighted bar's offset inside its section.
                    // With a section starting at bar 16 and 8 bars long, highlighting bar 19
                    // proposes 3, and highlighting bar 16 gives 0, which falls back to 8 / 2 = 4.
                    int numBars = barIndex - getSong().getBarStartForSection(section);
                    if (numBars == 0) {
                        numBars = getSong().get(section).getNumBars() / 2;
                    }
                    songSectionPopup.setNumBars(numBars);
                    songSectionPopup.setOnOkListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SongSection.SectionNames name = songSectionPopup.getName();
                            int numBars = songSectionPopup.getNumBars();
                            getSong().splitSection(name, numBars, false);
                            // The structure list is refreshed here directly after splitting.
                            updateSections();
                        }
                    });
                    songSectionPopup.show();
                }
            }
        });
        Button nextSectionButton = (Button) view.findViewById(R.id.song_structure_button_swap_next);
        nextSectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlaySongWorker.stop();
                int idx = getSong().getActiveSectionIdx();
                // The last section has no next neighbour, so the swap is skipped for it.
                if (idx < getSong().size() - 1) {
                    getSong().swapSections(idx, idx + 1);
                }
            }
        });
    }

    private void updateSections() {
        // mSongSectionView stays null until the structure page has been inflated.
        if (mSongSectionView != null && isActive()) {
            mSongSectionView.setSong(getSong());
        }
    }

	@Override
	public void setLibrary(Library library) {
		super.setLibrary(library);
		// Subscribes this helper so the songAdded, songSaved and other library callbacks below are
		// delivered.
		library.addLibraryModifiedListener(this);
	}

	private void updateTracks() {
        Song song = getSong();
        // Does nothing while the helper is inactive or no song is active. The listener callbacks
        // rely on this guard.
        if (isActive() && song != null) {
            mSongGridView.setSong(song);
            // The highlight uses mActiveChannels, so it must be called after setSong has laid out
            // the channels.
            mSongGridView.highlightChannels(mActiveChannels);

            if (mSaveButton != null) {
                // Save shows only for an unsaved song and share only for a saved one, so exactly
                // one of the two is visible.
                mSaveButton.setVisibility(song.isSaved() ? View.GONE : View.VISIBLE);
                // The save click handler reads the song from this tag.
                mSaveButton.setTag(song);
            }
            if (mShareButton != null) {
                mShareButton.setVisibility(song.isSaved() ? View.VISIBLE : View.GONE);
            }
            titleView.setText(song.getTitle() != null ? song.getTitle() : getView().getResources().getString(R.string.untitled));
        }
	}

    /**
     * Moves the grid's highlight to the first bar of the active section, and through it the bar
     * where playback would start.
     */
    private void updateActiveSection() {
        if (mSongSectionView != null) {
            mSongSectionView.updateActiveSection();
        }
        if (mSongGridView != null) {
            mSongGridView.highlightBar(getSong().getBarStartForSection(getSong().getActiveSectionIdx()));
        }
    }

	@Override
	public void songAdded(Song song) {
        if (isActive()) {
            updateSections();
            updateTracks();
        }
	}

	@Override
	public void songDeleted(Song song) {
        if (isActive()) {
            updateSections();
            updateTracks();
        }
	}

	@Override
	public void songSaved(Song song) {
        if (isActive()) {
            updateSections();
            updateTracks();
        }
	}

	@Override
	public void activeSongChanged(Song oldSong, Song newSong) {
        // Cached drum tracks belong to the previous song, so they are dropped even while the
        // helper is inactive.
        if (mPlaySongWorker != null) {
            mPlaySongWorker.invalidateDrumTracks();
        }
        // Indices from the old song mean nothing for the new one, so every channel of the new
        // active song is selected.
        mActiveChannels = getLibrary().getActiveSong().allChannels();
        if (isActive()) {
            updateSections();
            updateTracks();
        }
	}

	@Override
	public void songModified(Song song) {
        if (isActive()) {
            // A modified song invalidates what the worker prepared, so playback stops and drum
            // tracks are rebuilt next time.
            if (mPlaySongWorker != null) {
                mPlaySongWorker.stop();
                mPlaySongWorker.invalidateDrumTracks();
            }
            updateSections();
            updateTracks();
        }
	}

    @Override
    public void songActiveSectionChanged(int activeIndex) {
        if (isActive()) {
            updateActiveSection();
        }
    }

	@Override
	public void songActiveChannelChanged(int[] newActiveChannel) {
        if (isActive()) {
        }
	}

	@Override
	public HelperType getHelperType() {
		return HelperType.Song;
	}

	@Override
	public boolean refreshNeeded(String reason) {
		// Returns false whatever the reason, so this helper never asks for a refresh.
		return false;
	}

    @Override
    public void onSelectedSectionChanged() {
        if (isActive()) {
            // Highlights the first bar of the section just chosen in the structure list.
            mSongGridView.highlightBar(getSong().getBarStartForSection(getSong().getActiveSectionIdx()));
        }
    }

    @Override
    public void onSectionPropertiesChanged() {
        if (isActive()) {
            mPlaySongWorker.stop();
            updateTracks();
            updateSections();
        }
    }

    @Override
    public void onSectionsChanged() {
        if (isActive()) {
            mPlaySongWorker.stop();
            updateTracks();
            // Instead of calling updateSections, this re-highlights the active section's start bar
            // through onSelectedSectionChanged.
            onSelectedSectionChanged();
        }
    }

	@Override
	public void onInstrumentLongClicked(final SongGridView sender, final View view, final int channelIdx) {
		// The "+" row (index -1) has no track, so no menu.
		if (channelIdx == -1) return;
		PopupMenu popup = new PopupMenu(sender.getContext(), view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.song_track_menu, popup.getMenu());
		// Sheet music is offered only for a channel that holds notes.
		boolean hasSheetMusic = !getSong().getChannels().get(channelIdx).isEmpty();
		// Deleting a track needs the non-free version and at least two channels, so a song always
		// keeps one channel.
		boolean canDelete = !Settings.isFreeVersion(getView().getContext()) && getSong().getChannelCount() > 1;
		boolean canMerge = false;
		// Only keyboard channels can be split into treble and bass.
		boolean canSplit = getSong().getChannels().get(channelIdx).getInstrument().getType().equals(Settings.Instrument.Keyboard);
		popup.getMenu().findItem(R.id.song_track_sheetmusic).setVisible(hasSheetMusic);
		popup.getMenu().findItem(R.id.song_track_delete).setVisible(canDelete);
		popup.getMenu().findItem(R.id.song_track_merge).setVisible(canMerge);
		popup.getMenu().findItem(R.id.song_track_split).setVisible(canSplit);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.song_track_sheetmusic) {
					SongChannel channel = getSong().getChannels().get(channelIdx);
					// For a saved song the existing sheet file is handed to the media scanner. An
					// unsaved song is first rendered to tempsheet.png in the cache directory, and
					// that file is reused on every call.
					if (getSong().isSaved()) {
						ArrayList<File> sheetFiles = new ArrayList<File>();
						sheetFiles.add(channel.getSheetFile());
						new SingleMediaScanner(getView().getContext(), sheetFiles);
					}
					else {
						File localFile = new File(getView().getContext().getCacheDir(),"tempsheet.png");
						channel.saveSheetPng(getView().getContext(),
								getSong(),
								localFile
						);
						startViewActivity(localFile, "image/png");
					}
				}
				else if (item.getItemId() == R.id.song_track_delete) {
					YesNoPopup areYouSurePopup = new YesNoPopup(getView().getContext(), R.string.delete_track, R.string.delete_track_question);
					areYouSurePopup.setOnOkListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Delete the channel and any active channel index that get affected.
							getSong().deleteChannel(channelIdx);
							// The cast makes this remove the channel's index value rather than the
							// element at that position.
							mActiveChannels.remove((Integer)channelIdx);
							// Indices above the deleted channel move down by one. For active {0,
							// 2, 3} with channel 2 deleted, the list becomes {0, 3} and then {0,
							// 2}.
							for (int i=0;i<mActiveChannels.size();i++) {
								if (mActiveChannels.get(i) > channelIdx) {
									mActiveChannels.set(i,mActiveChannels.get(i) - 1);
								}
							}
							updateTracks();
						}
					});
					areYouSurePopup.setOnCancelListener(null);
					areYouSurePopup.show();
				}
				else if (item.getItemId() == R.id.song_track_split) {
					YesNoPopup areYouSurePopup = new YesNoPopup(getView().getContext(), R.string.split_clefs, R.string.split_clefs_question);
					areYouSurePopup.setOnOkListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Change channel's clef setting.
							SongChannel existingChannel = getSong().getChannels().get(channelIdx);
							// Every track of the existing channel becomes treble, and the new
							// channel takes the bass clef.
							for (NoteTrack noteTrack : existingChannel.getTracks()) {
								noteTrack.setClefType(NoteTrack.ClefType.Treble);
							}
							// Add a new channel.
							getSong().addNoteTrack(
									existingChannel.getId() + " Bass",
									NoteTrack.ClefType.Bass,
									existingChannel.getInstrument()
							);

							// Move the newly added track to the channel after
							getSong().moveChannel(getSong().getChannelCount()-1,channelIdx+1);
							// The new channel is appended last and then moved next to its source.
							// With channels 0 to 3 and channel 1 split, the new channel goes from
							// 4 to 2, and the old 2 and 3 become 3 and 4.
							getSong().setActiveChannels(channelIdx,channelIdx+1);
							// Because the move shifted indices, the selection is rebuilt as every
							// channel of the song.
							mActiveChannels = getLibrary().getActiveSong().allChannels();
							updateTracks();
						}
					});
					areYouSurePopup.setOnCancelListener(null);
					areYouSurePopup.show();
				}
				// Every item counts as handled, even one that matches no branch.
				return true;
			}
		});
		PopupMenuUtil.showWithIcons(popup);
	}

	@Override
	public void onInstrumentClicked(final SongGridView sender, final View view, final int channelIdx) {
		// Index -1 is the "+" row. Clicking it adds a channel, up to the 12-channel limit.
		if (channelIdx == -1) {
            // Maximum number of tracks in a song.
            final int MaxChannels = 12;
            if (getSong().getChannelCount() < MaxChannels) {
                int midiChannel = getSong().firstEmptyMidiChannel();
                // The name adds 5 to the free MIDI channel, so MIDI channel 3 gives "Custom 8".
                getSong().addNoteTrack("Custom " + (midiChannel + 5),
                        NoteTrack.ClefType.All,
                        InstrumentSound.create(Settings.Instrument.Custom1, null, -1, midiChannel)
                );
                // The new channel's index is the last one. It is selected before updateTracks so
                // the refresh already highlights it.
                mActiveChannels.add(getSong().getChannelCount() -1);
                updateTracks();
                getSong().setActiveChannels(getSong().getChannelCount() - 1);
            }
            else {
                final YesNoPopup popup = new YesNoPopup(getView().getContext(), R.string.add_new_track, R.string.add_new_track_too_many_tracks);
                // The popup only informs. No action is attached to OK.
                popup.setOnOkListener(null);
                popup.show();
            }
		} else {
			// Clicking a channel toggles it in or out of the playback selection. The Integer cast
			// removes the value, not the element at that position.
			if (mActiveChannels.contains(channelIdx)) {
				mActiveChannels.remove((Integer)channelIdx);
			}
            else {
				mActiveChannels.add(channelIdx);
			}
			mSongGridView.highlightChannels(mActiveChannels);
		}
	}

	@Override
	public void onBarClicked(final SongGridView sender, final View view, final int channelIdx,final int barIdx) {
		SongChannel channel = getSong().getChannels().get(channelIdx);
        InstrumentSound instr = channel.getInstrument();
        // The clicked bar's index counts across the whole song. It is converted to a section and a
        // bar offset inside that section, and that section becomes active.
        int section = getSong().getSectionForBarIndex(barIdx);
        getSong().setActiveSection(section);
		mSongSectionView.updateActiveSection();
        int relBarIndex = barIdx - getSong().getBarStartForSection(section);
        float sectionBpm = getSong().get(section).getBpm();
        SongSection noteTracks = getSong().get(section);
        ITrack track = noteTracks.getById(channel.getId());
        // The bar is previewed only when the song is not playing, so a click during playback
        // changes the active section but plays nothing.
        if (!mPlaySongWorker.isPlaying()) {
            mSound.init(sender.getContext(), getSong().getChannels().get(channelIdx).getInstrument());
            mSound.PlayNotes(
                    instr,
                    track.subset(
                        (relBarIndex * track.getBeatsPerBar()),
                        ((relBarIndex + 1) * track.getBeatsPerBar()),
                        false
                    ).toNoteTrack(),
                    false,
                    sectionBpm
            );
            mSongGridView.highlightBar(barIdx);
        }
	}
}
