/*
 * Shows one audio playlist as a RecyclerView with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar), and drives playback by binding to AudioService in onStart and
 * sending it action intents. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by the Audio525827_PlaylistManager
 * service. The manager's replies arrive as local broadcasts in PlaylistManagerReceiver and
 * playback changes arrive in AudioServiceReceiver; both receivers are registered in onStart and
 * removed in onStop. The playlist, audioService and statusText fields are the state these paths
 * share, and most control-bar actions first check that this list matches the service's list. Track
 * info goes from the context menu to a progress dialog whose onPrepareDialog starts a metadata
 * task, and the result is posted through uiHandler to fill the mTrackInfo fields and open the info
 * dialog.
 */
package com.privator.med_abdelmutalib;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar and as PlaylistAdapter's row-click and
 * context-menu listener; refreshList passes this activity to the adapter's constructor three
 * times, so changing these interfaces means changing that call too.
 */
public class Audio525827 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// **********************************************************************
	// Activity Overrides
	// **********************************************************************

	@Override
	protected void setContentView()
	{
		// Supplies the audio_main layout; onCreate dereferences the recycler view found in it
		// without a null check, so that id must stay in this layout.
		setContentView(com.privator.med_abdelmutalib.R.layout.audio_main);
	}

	/**
	 * Writes everything onCreate reads back from the bundle: the track-info dialog's content and
	 * scroll offset, any lookup still in progress, the last failed stream, the refresh-spinner
	 * flags and the status line text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending lookup is stored so the recreated activity can put it back into
		// mGettingDescription, which also makes onCreate pass a max age of 0 rather than 86400000
		// to loadPlaylist.
		if (mGettingDescription != null)
		{
			outState.putParcelable("GettingTrackInfo", mGettingDescription);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate's getInt falls back to 0.
		if (mShowingTrackInfo && mTrackInfoView != null)
		{
			View scrollView = mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.scrollview);
			if (scrollView != null)
			{
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		
		// Null strings are stored as null and come back as null; onPrepareDialog treats null like
		// empty and hides that section.
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		
		// mStartProgressWhenReady survives recreation because the refresh menu item does not exist
		// until onCreateOptionsMenu runs, and that method replays the pending spinner request.
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Nothing extra is done here: every saved value is read in onCreate, before the playlist load
	 * is started.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds the two managed dialogs; their item-specific content is set in onPrepareDialog, which
	 * runs on every showDialog call, so nothing about a track is filled here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Inflated with no parent because the AlertDialog hosts it; the reference is kept so
			// onPrepareDialog can fill its fields and onSaveInstanceState can read its scroll
			// offset.
			mTrackInfoView = LayoutInflater.from(this).inflate(com.privator.med_abdelmutalib.R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(com.privator.med_abdelmutalib.R.string.track_info_dialog_title)
				.setView(mTrackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton)
					{
						// Clearing the flag on OK or on cancel means the next saved state records
						// the dialog as closed, and onPrepareDialog stops refilling it.
						mShowingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						mShowingTrackInfo = false;
					}
				})
				.create();
			break;
	
		case DIALOG_GETTING_INFO:
			// An indeterminate spinner is shown while the metadata task started in onPrepareDialog
			// runs for mGettingDescription.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(com.privator.med_abdelmutalib.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling stops the running task and forgets the item; removeDialog drops
					// the managed instance, so the next request builds and prepares a fresh one.
					// When no task is stored, the cancel only closes the dialog.
					if (infoLoader != null)
					{
						infoLoader.cancel(true);
						infoLoader = null;
						mGettingDescription = null;
									
						removeDialog(DIALOG_GETTING_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Called by the framework before each showing of a managed dialog, including the re-show after
	 * recreation. For the info dialog it copies the mTrackInfo fields into the views; for the
	 * progress dialog it starts the lookup, so a restored mGettingDescription resumes its lookup
	 * by itself.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Each section has a heading, a rule and a text view; all three become VISIBLE when
			// the value is non-empty and GONE otherwise, so no empty heading is left behind. Views
			// that can't be found are skipped.
			if (mShowingTrackInfo && mTrackInfoView != null)
			{
				TextView text;

				// Title
				text = (TextView) mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.title_text);
				if (text != null)
				{
					// An empty or null title shows the track_has_no_title string rather than a
					// blank line.
					if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0)
					{
						text.setText(mTrackInfoTitle);
					}
					else
					{
						text.setText(getString(com.privator.med_abdelmutalib.R.string.track_has_no_title));
					}
				}
				
				// Artist
				final View artistLabel = mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.artist_heading);
				final View artistRule = mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.artist_line);
				text = (TextView) mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.artist_text);

				// Artist, album and year are filled only by the MetadataListener path for
				// non-stream items; fillTrackInfo sets them to empty, so live streams never show
				// these three sections.
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
				{
					if (artistLabel != null)
					{
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistRule != null)
					{
						artistRule.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(mTrackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabel != null)
					{
						artistLabel.setVisibility(View.GONE);
					}
					if (artistRule != null)
					{
						artistRule.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
	
				// Album
				final View albumLabel = mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.album_heading);
				final View albumRule = mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.album_line);
				text = (TextView) mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.album_text);

				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
				{
					if (albumLabel != null)
					{
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumRule != null)
					{
						albumRule.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(mTrackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumLabel != null)
					{
						albumLabel.setVisibility(View.GONE);
					}
					if (albumRule != null)
					{
						albumRule.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// Year
				final View yearLabel = mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.year_heading);
				final View yearRule = mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.year_line);
				text = (TextView) mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.year_text);

				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
				{
					if (yearLabel != null)
					{
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearRule != null)
					{
						yearRule.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(mTrackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearLabel != null)
					{
						yearLabel.setVisibility(View.GONE);
					}
					if (yearRule != null)
					{
						yearRule.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// Shoutcast data
				final View shoutcastLabel = mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.shoutcast_heading);
				final View shoutcastRule = mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.shoutcast_line);
				text = (TextView) mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.shoutcast_text);
	
				// mTrackInfoShoutcast is non-empty only after fillTrackInfo received real stream
				// metadata; file lookups set it to empty, which hides this section.
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
				{
					if (shoutcastLabel != null)
					{
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastRule != null)
					{
						shoutcastRule.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(mTrackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastLabel != null)
					{
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastRule != null)
					{
						shoutcastRule.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
	
				// Description
				final View descriptionLabel = mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.description_heading);
				final View descriptionRule = mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.description_line);
				text = (TextView) mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.description_text);
	
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
				{
					if (descriptionLabel != null)
					{
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionRule != null)
					{
						descriptionRule.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(mTrackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Restore the saved scroll position of the dialog
						final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(com.privator.med_abdelmutalib.R.id.scrollview);
						// The stored offset is applied through post so it runs after the new text
						// has been laid out; scrolling before layout would work against the
						// previous content height.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionLabel != null)
					{
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionRule != null)
					{
						descriptionRule.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		
		case DIALOG_GETTING_INFO:
			{
				// Kept in a final local because the listeners below still need the item after
				// mGettingDescription has been cleared.
				final AudioItem dialogItem = mGettingDescription;
				if (dialogItem != null)
				{
					// Live streams go through ShoutcastMetadataTask and show the stream-status
					// fields; every other item is read for its tags from an asset descriptor or a
					// remote uri.
					if (dialogItem.type.isLiveStream())
					{
						// A stream equal to lastBadHtml is not fetched again: the dialog opens at
						// once with only the item's title and description. Any other non-null uri
						// starts a new fetch.
						if (hasNewHtml(dialogItem.uri))
						{
							// Start background task to get metadata
							mGettingDescription = dialogItem;
							ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.DownloadListener()
							{
								// The stream address, kept after the error codes -3 and -1 only.
								String html;

								public void onError(String url, int errorCode)
								{
									// Any other error code stores null, which later clears
									// lastBadHtml so the same stream is tried again on the next
									// request.
									html = errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE
											|| errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE ? url : null;
								}

								public void onTrackInfo(TrackInfo2 metadata)
								{
									// A result counts only when parsing produced metadata; the
									// shared empty instance after an error goes to the fallback
									// below.
									if (metadata != TrackInfo2.empty())
									{
										showTrackInfo(dialogItem, metadata);
									}
									else
									{
										// Fallback for an empty result. If this stream is already
										// recorded as failed, the plain dialog opens; otherwise
										// the failure is recorded and only a toast appears.
										// Example: a first failure on uri U with one of the two
										// kept error codes sets lastBadHtml to U and toasts;
										// asking again for U skips the fetch and opens the plain
										// dialog.
										if (hasNewHtml(dialogItem.uri) == false)
										{
											showTrackInfo(dialogItem, TrackInfo2.empty());
										}
										else
										{
											lastBadHtml = html;
								
											// Show a toast instead
											infoLoader = null;
											// Both fields are cleared before the UI work is
											// posted, so a cancel arriving meanwhile finds no task
											// and does nothing.
											mGettingDescription = null;
											if (uiHandler != null)
											{
												// The dialog removal and the toast run on the main
												// thread through uiHandler.
												uiHandler.post(new Runnable()
												{
													@Override
													public void run()
													{
														removeDialog(DIALOG_GETTING_INFO);
														String message = getString(com.privator.med_abdelmutalib.R.string.unable_to_refresh_track_info);
														Toast.makeText(Audio525827.this, message, Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
									}
								}
							});
							// Stored so the progress dialog's cancel listener and onDestroy can
							// cancel the task.
							infoLoader = shoutcastTask;
							shoutcastTask.execute(new String[] { dialogItem.uri });
						}
						else
						{
							showTrackInfo(dialogItem, TrackInfo2.empty());
						}
					}
					else
					{
						mGettingDescription = dialogItem;

						MetadataListener metadataListener = new MetadataListener()
						{
							// Shared by the asset and remote tasks. A null info means the tags
							// could not be read, and a toast replaces the dialog.
							public void onTrackInfo(final TrackInfo info)
							{
								infoLoader = null;
								mGettingDescription = null;

								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_INFO);

											if (info != null)
											{
												// A blank tag title falls back to the playlist
												// title, e.g. tag title "" and item title "Intro"
												// give "Intro".
												mTrackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : dialogItem.title;
												mTrackInfoAlbum = info.album;
												mTrackInfoArtist = info.artist;
												mTrackInfoYear = info.year;
												// Empty so the stream-status section stays hidden
												// for file items.
												mTrackInfoShoutcast = "";
												mTrackInfoDescription = dialogItem.description;
												// Reset so the new dialog opens at the top rather
												// than at an offset kept from an earlier track.
												mTrackInfoScrollY = 0;
												mShowingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
											else
											{
												String message = getString(com.privator.med_abdelmutalib.R.string.error_could_not_get_track_info);
												Toast.makeText(Audio525827.this, message, Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
							}
						};
				
						if (dialogItem.isAsset())
						{
							// Start thread to get asset metadata
							AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
							infoLoader = assetTask;
					
							try
							{
								String uri = dialogItem.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder plus the uri, e.g. folder
								// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
								// folder leaves the uri as it is.
								String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
									
								// openFd throws IOException when the asset is missing or stored
								// compressed in the package; the catch clears the lookup and shows
								// an error toast instead of the dialog.
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
						
								infoLoader = null;
								mGettingDescription = null;
						
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_INFO);
		
											String message = getString(com.privator.med_abdelmutalib.R.string.error_could_not_get_track_info);
											Toast.makeText(Audio525827.this, message, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
						else
						{
							// Start thread to get remote metadata
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
							// Remote items are handed to RemoteMetadataTask by uri string; the
							// result comes back through the same metadataListener.
							infoLoader = remoteTask;
							remoteTask.execute(new String[] { dialogItem.uri });
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is removed again and an error
					// toast says the selection could not be found.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_INFO);

								String message = getString(com.privator.med_abdelmutalib.R.string.error_could_not_get_selected_item);
								Toast.makeText(Audio525827.this, message, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Inflates the control bar, wires its buttons, sets up the list and restores saved state, then
	 * either builds the playlist from resource arrays at once or asks the playlist manager service
	 * to load it, depending on Playlist.isExpandable.
	 */
	@Override
 	public void onCreate(Bundle savedInstanceState)
	{
		// Set when the saved state shows the info dialog open or a lookup pending; it makes
		// loadPlaylist get a max age of 0 instead of 86400000.
		boolean wasShowingInfo = false;

		super.onCreate(savedInstanceState);

		// The services' broadcasts are received through this manager; onStart registers and onStop
		// unregisters the receivers on it.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(com.privator.med_abdelmutalib.R.string.Audio525827_activity_title);
		
		// The control bar is inflated into its stub; setInflatedId(-1) is View.NO_ID, which leaves
		// the inflated root with its own id, and onToolbarSwatchReady looks that root up by
		// R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(com.privator.med_abdelmutalib.R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(com.privator.med_abdelmutalib.R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// both places look them up lazily, so a missing button is simply skipped.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.privator.med_abdelmutalib.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.privator.med_abdelmutalib.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Prev, next, shuffle and repeat only need the click listener here; applyThemeColors and
		// the icon updaters find them again by id.
		ImageButton button = (ImageButton) findViewById(com.privator.med_abdelmutalib.R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.privator.med_abdelmutalib.R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.privator.med_abdelmutalib.R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.privator.med_abdelmutalib.R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
	    recyclerView = (RecyclerView)findViewById(com.privator.med_abdelmutalib.R.id.recycler);

		// The RecyclerView's own size does not depend on its rows, so it can skip re-measuring
		// itself when the adapter reports changes.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Filled once per instance; it is later passed to AppInfo.getAppName when a share message
		// has nothing else to say.
		if (mAccentColor == -1)
		{
			mAccentColor = AppInfo.getAppNameId(this);
		}

		if (savedInstanceState != null)
		{
			// Restores the fields written by onSaveInstanceState; the managed dialogs are restored
			// by the framework, which then calls onPrepareDialog with these values.
			boolean hasShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = hasShown;
			if (hasShown) wasShowingInfo = true;
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			AudioItem reattachItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			mGettingDescription = reattachItem;
			if (reattachItem != null)
			{
				wasShowingInfo = true;
			}

			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");		
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The last status line is shown at once so the bar is not blank while the service
			// connection is still pending.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// Intent extras are read only on a first launch; after recreation mAutoPlayTrack keeps its
		// -1 default, so rotating the screen does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
			
		mAutoPlayFirst = false;
		// When the manager service is already loading, no second load is started; this instance
		// waits for the manager's broadcast instead.
		if (!Audio525827_PlaylistManager.isLoading(this))
		{
			mPlaylistExpandable = Playlist.isExpandable(this, com.privator.med_abdelmutalib.R.array.Audio525827_track_types, com.privator.med_abdelmutalib.R.array.Audio525827_track_files);
			if (mPlaylistExpandable)
			{
				// Try to load saved playlist asynchronously
				needRefreshAction = true;
				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
				// PlaylistManagerReceiver, which installs the loaded list or expands it from
				// resources.
				loadPlaylist(!mShowingTrackInfo && !wasShowingInfo ? 86400000L : 0L); // refresh if older than 24 hours
			}
			else
			{
				// Create playlist synchronously
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The folder constant doubles as the playlist id; the download context action
				// sends this id to the service with its play intent.
				builder.id = PLAYLIST_FOLDER;

				builder = builder.addTracks(this, com.privator.med_abdelmutalib.R.array.Audio525827_track_files, com.privator.med_abdelmutalib.R.array.Audio525827_track_titles,
					com.privator.med_abdelmutalib.R.array.Audio525827_track_descriptions, com.privator.med_abdelmutalib.R.array.Audio525827_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from the stored preferences, so a list built now keeps the user's
				// last shuffle and repeat choice.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();
				
				// Attaches the adapter and restores the saved scroll row; refreshList starts any
				// auto-play only once audioService is set.
				refreshList();
			}
		}
		else
		{
			// After recreation these flags came from the bundle; on a first launch during a load
			// they are computed here so the refresh item appears if the list is expandable.
			if (savedInstanceState == null)
			{
				mPlaylistExpandable = Playlist.isExpandable(this, com.privator.med_abdelmutalib.R.array.Audio525827_track_types, com.privator.med_abdelmutalib.R.array.Audio525827_track_files);
				needRefreshAction = mPlaylistExpandable;
			}
			
			// A running expansion shows the refresh spinner, or flags it for onCreateOptionsMenu
			// if the menu item does not exist yet.
			if (Audio525827_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Mobile ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(com.privator.med_abdelmutalib.R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			mDisplayRotation = display.getRotation();
		}
		
		// -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady may
		// recolor later.
		applyThemeColors(-1);
	}

	/**
	 * Removes the share and refresh items when they are not wanted; refreshMenuItem is kept only
	 * when needed, since showRefreshAction and hideRefreshAction act only through that reference.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.privator.med_abdelmutalib.R.menu.audio_list_options_menu, menu);
		
		if (mShareActionVisible)
		{
			MenuItem item = menu.findItem(com.privator.med_abdelmutalib.R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.privator.med_abdelmutalib.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.privator.med_abdelmutalib.R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(com.privator.med_abdelmutalib.R.id.refresh);
			// A spinner request made before the menu existed is replayed now that the item is
			// available.
			if (mStartProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			
			menu.removeItem(com.privator.med_abdelmutalib.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
		// The share text prefers what the service reports as now playing, adding the current
		// item's uri when it is shareable; e.g. now-playing text "Song" and shareable uri U give
		// listening_to("Song") followed by a space and U.
		case com.privator.med_abdelmutalib.R.id.share:
			String msg = "";
		
			if (audioService != null && audioService.isPrepared())
			{
				String text = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (text != null && text.length() > 0 && !text.equals(getString(com.privator.med_abdelmutalib.R.string.no_track)))
				{
					msg = getString(com.privator.med_abdelmutalib.R.string.listening_to, text);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable())
				{
					if (msg.length() > 0) msg += " ";
					msg += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Describe the selected track as best we can
				msg = describeItem(playlist.getCurrentItem());
			}

			// With no prepared service, the list's current row was described by describeItem
			// instead; if the text is still empty, the app name is shared.
			if (msg.length() == 0)
			{
				msg = getString(com.privator.med_abdelmutalib.R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
			}
		
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);

			handled = true;
			break;
		
		case com.privator.med_abdelmutalib.R.id.refresh:
			{
				// The current scroll row is saved before expansion so refreshList can restore it
				// when the expanded list arrives.
				saveScrollPosition();
				expandPlaylist();
					
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
			}
			break;

		case com.privator.med_abdelmutalib.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;	// Allow menu to collapse
			break;

		case com.privator.med_abdelmutalib.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;	// Allow menu to collapse
			break;

		case com.privator.med_abdelmutalib.R.id.repeat_mode_off:
			// Repeat choices need a playlist; without one, handled stays false and the item goes
			// on to the base class.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case com.privator.med_abdelmutalib.R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case com.privator.med_abdelmutalib.R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case com.privator.med_abdelmutalib.R.id.goto_current_track:
			// The list scrolls to the current row; only without one does the toast say so.
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
			else
				Toast.makeText(this, com.privator.med_abdelmutalib.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		
		// Stop is sent as a service intent, like the control-bar actions, rather than as a direct
		// call.
		case com.privator.med_abdelmutalib.R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		
		// Unhandled items, and the shuffle items by design, fall through to the base class.
		return handled || super.onOptionsItemSelected(item);
	}
	   
	/**
	 * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
	 * opens; the modes come from preferences, so the check follows changes made from the control
	 * bar too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem topItem = menu.findItem(com.privator.med_abdelmutalib.R.id.shuffle_mode);
		if (topItem != null)
		{
			SubMenu shuffleMenu = topItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.privator.med_abdelmutalib.R.id.shuffle_mode_off : com.privator.med_abdelmutalib.R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}

		topItem = menu.findItem(com.privator.med_abdelmutalib.R.id.repeat_mode);
		if (topItem != null)
		{
			SubMenu repeatMenu = topItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = com.privator.med_abdelmutalib.R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					itemId = com.privator.med_abdelmutalib.R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = com.privator.med_abdelmutalib.R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	   
	@Override
	protected void onToolbarSwatchReady(int mainColor, int titleTextColor)
	{
		// mainColor -1 means no swatch color: the bar keeps its background, but the icons are
		// still tinted with titleTextColor, or with theme colors when that is -1 as well.
		if (mainColor != -1)
		{
			mToolbarColor = mainColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(com.privator.med_abdelmutalib.R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(mToolbarColor);
			}
		}

		applyThemeColors(titleTextColor);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		mPlayerType = PodcastPreferences.getPlayerType(this);
		
		// bindPending stops a second bindService while one is in flight; onServiceConnected sets
		// serviceBound, and onStop clears both flags.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			
			// The START action and a PLAYER_TYPE extra of 0 go with each bind; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.privator.med_abdelmutalib.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers are created and registered once per start; LocalBroadcastManager delivers only
		// broadcasts sent through it inside this process. onStop unregisters them and clears the
		// fields so the next onStart registers again.
		if (mAudioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null)
			{
				mBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
			}
		}
    		
		if (mSetRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.privator.med_abdelmutalib.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null)
			{
				mBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
			}
		}
		
		if (mPlaylistManagerReceiver == null)
		{
			// Register a receiver for broadcasts from PlaylistManager
			IntentFilter intentFilter = new IntentFilter("com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null)
			{
				mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
			}
		}
		
		// audioService may still be null here, in which case the bar shows its idle state until
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Returning from another screen re-syncs an expandable list with the manager: EXPANDED
		// starts a fresh expansion, SAVED reloads the file with the 86400000 ms age limit, and
		// other states do nothing.
		if (mPlaylistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus state = Audio525827_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (state == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Saves the list row and the list's current track and state, so they are stored before the
		// screen goes to the background.
		saveScrollPosition();
		mIsReconfiguring = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Skipped while the manager is already saving, so a second write of the same file is not
		// queued; savePlaylist also hands the manager the current playlist object.
		if (mPlaylistExpandable && !Audio525827_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		// Any cache sync still running is cancelled; its onPostExecute checks isCancelled before
		// touching the list.
		if (mCacheSync != null)
		{
			mCacheSync.cancel(true);
			mCacheSync = null;
		}

		if (serviceBound)
		{
			// Unbinding does not stop playback that was started through startService.
			unbindService(playerConnection);	
			
			serviceBound = false;
			bindPending = false;				// In case we unbind while binding is in progress
		}

		// Unregister audio service broadcast receiver
		if (mAudioServiceReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			
			mAudioServiceReceiver = null;
		}

		// Unregister ringtone set receiver
		if (mSetRingtoneReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			
			mSetRingtoneReceiver = null;
		}
		
		// Unregister playlist manager receiver
		if (mPlaylistManagerReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			
			mPlaylistManagerReceiver = null;
		}
		
		// The cached views are dropped so setTrackTitle and updateSeekBar look them up again after
		// the next onStart; progressUpdater stops reposting once seekBar is null.
		trackTitleView = null;
		seekBar = null;
		
		// The refresh spinner is collapsed and its pending flag cleared; it comes back only
		// through a later showRefreshAction call.
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// Cancel pending tasks
		if (infoLoader != null)
		{
			// A running metadata task is cancelled so its listener has nothing left to post for
			// this instance.
			infoLoader.cancel(true);
			infoLoader = null;
		}

		// Clear dialog parameters
		mGettingDescription = null;

		// Stops the blink timer so its Runnable no longer touches currentTimeView; the service was
		// already unbound in onStop.
		mTimeBlinker.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Activity result for the WRITE_SETTINGS request
		if (requestCode == REQUEST_CODE_SET_RINGTONE)
		{
			// resultCode is not consulted; write access is checked directly, and if granted the
			// stored ringtone request goes on to the storage-permission step, else it is
			// forgotten.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestType != -1)
				{
					requestRingtoneAccess(pendingRequestCode, pendingRequestType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code chooses the ringtone type and pendingRequestType holds the row saved by
		// requestRingtoneAccess; e.g. REQUEST_CODE_SET_RINGTONE_NOTIFICATION with a grant calls
		// setAsRingtone(row, TYPE_NOTIFICATION).
		switch (requestCode)
		{
		case REQUEST_CODE_SET_RINGTONE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_CODE_SET_RINGTONE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		
		case REQUEST_CODE_SET_RINGTONE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Both pending values are reset whatever the outcome, so a later settings result cannot
		// replay this request.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		mIsReconfiguring = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	// **********************************************************************
	// OnClickListener Interface
	// **********************************************************************
	
	@Override
	public void onClick(View view)
	{
		// Handles the control-bar buttons. Play, pause and stop go to the service as intents built
		// from its action getters; prev and next go to the service only when it holds this list,
		// otherwise they just move the list's selection.
		if (view == null) return;
		
		switch (view.getId())
		{
		case com.privator.med_abdelmutalib.R.id.play:
			if (audioService != null)
			{
				// Update service with current playlist
				audioService.setPlaylist(playlist);
				// The service is given this list before the play intent, so play applies here even
				// if another list was loaded; startPosition is reset to 0 before each play
				// request, as in playTrack.
				audioService.startPosition = 0;
				
				// Get current play position
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the index extra is 0.
				intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case com.privator.med_abdelmutalib.R.id.pause:
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case com.privator.med_abdelmutalib.R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case com.privator.med_abdelmutalib.R.id.prev:
			// Uses the service only when it holds this list; isCurrentPlaylistPlaying is true only
			// with a non-null audioService, so the getters below can be called.
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Set previous track without changing the play state
				playlist.previous();

				// Rows are redrawn so they reflect the new current index.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, com.privator.med_abdelmutalib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case com.privator.med_abdelmutalib.R.id.next:
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Set next track without changing the play state
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, com.privator.med_abdelmutalib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case com.privator.med_abdelmutalib.R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
			// shuffled and switches back to SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.privator.med_abdelmutalib.R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.privator.med_abdelmutalib.R.string.audio_shuffle_is_off));
			}
			break;

		case com.privator.med_abdelmutalib.R.id.indicator_repeat:
			{
				Playlist.RepeatMode mode2 = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (mode2)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.privator.med_abdelmutalib.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.privator.med_abdelmutalib.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.privator.med_abdelmutalib.R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
			break;
		}
	}
	
	// **********************************************************************
	// OnItemClickListener Interface
	// **********************************************************************

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION for a row no longer in the adapter,
		// are ignored.
		if (position < 0) return;
	
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Every item is added with the row position as its item id and the action as its group id;
		// onContextItemSelected reads both back, and it treats an item id of -1 as belonging to
		// another menu.
		if (playlist != null && playlist.isValidIndex(position))
		{
			// Get details of selected item
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				
				menu.add
				(
					MENU_GROUP_TRACK_INFO,
					position,
					0,
					com.privator.med_abdelmutalib.R.string.audio_context_menu_track_info
				);
			}
			else
			{
				menu.setHeaderTitle(com.privator.med_abdelmutalib.R.string.audio_context_menu_title);
			}
			
			// The ringtone item is offered only on devices with a phone radio; setAsRingtone
			// checks the same condition again.
			if (mRingtoneMenuVisible && hasTelephony())
			{
				menu.add
				(
					MENU_GROUP_RINGTONE_MENU_ID,
					position,
					0,
					com.privator.med_abdelmutalib.R.string.audio_context_menu_ringtone
				);
			}

			if (mNotificationMenuVisible)
			{
				menu.add
				(
					MENU_GROUP_NOTIFICATION_MENU_ID,
					position,
					0,
					com.privator.med_abdelmutalib.R.string.audio_context_menu_notification_sound
				);
			}

			if (mAlarmMenuVisible)
			{
				menu.add
				(
					MENU_GROUP_ALARM_MENU_ID,
					position,
					0,
					com.privator.med_abdelmutalib.R.string.audio_context_menu_alarm_sound
				);
			}

			if (mShareMenuVisible)
			{
				menu.add
				(
					MENU_GROUP_SHARE_MENU_ID,
					position,
					0,
					com.privator.med_abdelmutalib.R.string.audio_context_menu_share
				);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu; the group id tells which
		// action was picked.
		int position = item.getItemId();
		if (position == -1)
		{
			// Not handled - call base class
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info is tested before the switch: the item is stored in mGettingDescription and
		// onPrepareDialog starts the lookup when the progress dialog appears.
		if (groupId == MENU_GROUP_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					mGettingDescription = audioItem;

					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
		case MENU_GROUP_RINGTONE_MENU_ID:
			// Without WRITE_SETTINGS the user is asked to grant it first and the request resumes
			// in onActivityResult; with it, the storage permission is checked next. Notification
			// and alarm sounds follow the same pattern.
			if (mRingtoneMenuVisible)
			{
				// Check permission
				if (canWriteSettings())
				{
					requestRingtoneAccess(REQUEST_CODE_SET_RINGTONE_RINGTONE, position);
				}
				else
				{
					requestWriteSettingsAccess(REQUEST_CODE_SET_RINGTONE_RINGTONE, position);
				}
			}
			break;

		case MENU_GROUP_NOTIFICATION_MENU_ID:
			if (mNotificationMenuVisible)
			{
				// Check permission
				if (canWriteSettings())
				{
					requestRingtoneAccess(REQUEST_CODE_SET_RINGTONE_NOTIFICATION, position);
				}
				else
				{
					requestWriteSettingsAccess(REQUEST_CODE_SET_RINGTONE_NOTIFICATION, position);
				}
			}
			break;

		case MENU_GROUP_ALARM_MENU_ID:
			if (mAlarmMenuVisible)
			{
				// Check permission
				if (canWriteSettings())
				{
					requestRingtoneAccess(REQUEST_CODE_SET_RINGTONE_ALARM, position);
				}
				else
				{
					requestWriteSettingsAccess(REQUEST_CODE_SET_RINGTONE_ALARM, position);
				}
			}
			break;

		case MENU_GROUP_SHARE_MENU_ID:
			if (mShareMenuVisible)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String msg = describeItem(audioItem);

						if (msg.length() == 0)
						{
							msg = getString(com.privator.med_abdelmutalib.R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
						}

						// A plain-text send intent lets the user pick any app that accepts shared
						// text.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					}	
					else
					{
						Toast.makeText(this, com.privator.med_abdelmutalib.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, com.privator.med_abdelmutalib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;

		// Downloads the item and plays it afterwards: a PendingIntent for the PLAY action carries
		// the row, playlist id, manager prefix and a second PendingIntent that reloads the saved
		// playlist file, and it is handed to the cache service as the autoplay intent. Live
		// streams and items that are not downloadable are ignored.
		case MENU_GROUP_TRACK_STREAM_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from RequestCodes.next; with
					// flags 0, a matching earlier PendingIntent would be returned unchanged with
					// its old extras.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					// Intent used to play the item once it has been downloaded
					Intent playIntent = new Intent("com.privator.med_abdelmutalib.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX", Audio525827_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.privator.med_abdelmutalib.extra.TITLE", title);
					}
					Intent loadIntent = Audio525827_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service != null)
					{
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the same uri and autoplay data starts it.
						if (mAudioCacheService != null)
						{
							// Use service to make async call
							mAudioCacheService.downloadItem(audioItem.uri, false, true, service);
						}
						else
						{
							// If service is not available, start it to make async call
							Intent cacheIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", service);
							startService(cacheIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, com.privator.med_abdelmutalib.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Queues a download without autoplay, through the bound service or through a DOWNLOAD
		// intent when unbound.
		case MENU_GROUP_TRACK_CACHE_QUEUE:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (mAudioCacheService == null)
					{
						Intent cacheIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
					else
					{
						mAudioCacheService.download(audioItem.uri);
					}
				}
			}
			break;

		case MENU_GROUP_TRACK_CACHE_REMOVE:
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && mAudioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					mAudioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Both groups start playback of the row the same way a row tap does.
		case MENU_GROUP_TRACK_STREAM:
		case MENU_GROUP_TRACK_START_PLAYING:
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			break;

		case MENU_GROUP_TRACK_PAUSE_PLAYING:
			// Pause and stop act only when this row is the service's current row in this list;
			// startPosition and autoResume are reset first, as in playTrack.
			if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case MENU_GROUP_TRACK_STOP_PLAYING:
			if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// Resets the stored progress of the row: if it is the service's current row, playback
		// seeks to 0 too; in either case the cache size is set to 0 when the cache service is
		// bound. Rows are redrawn only if something changed.
		case MENU_GROUP_TRACK_RESET_PLAYING:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (mAudioCacheService != null)
					{
						mAudioCacheService.setItemSize(playlist.getUri(position), 0);
					}

					changed = true;
				}
				else if (mAudioCacheService != null)
				{
					mAudioCacheService.setItemSize(playlist.getUri(position), 0);

					changed = true;
				}
				
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached copy through the bound service, or starts the service with a DELETE
		// intent when unbound.
		case MENU_GROUP_TRACK_CACHE_DELETE:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (mAudioCacheService == null)
					{
						Intent intent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else
					{
						mAudioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;

		default:
			// Not handled - call base class
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private String describeItem(AudioItem audioItem)
	{
		// Builds share text: the title, then whichever of album, artist and year exist in
		// brackets, then the uri when shareable; without a title, just the uri. E.g. title "Song",
		// artist "Band", year "Y" and no album give "Song (Band, Y)". The text is always wrapped
		// in listening_to.
		String description2 = "";
		
		// We have to build a reasonable description from what we've got
		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				
				description2 = audioItem.title;
				if (hasAlbum || hasArtist || hasYear)
				{
					description2 += " (";
					if (hasAlbum)
					{
						description2 += album;
						if (hasArtist)
						{
							description2 += ", " + artist;
						}
						if (hasYear)
						{
							description2 += ", " + year;
						}
					}
					else if (hasArtist)
					{
						description2 += artist;
						if (hasYear)
						{
							description2 += ", " + year;
						}
					}
					else if (hasYear)
					{
						description2 += year;
					}
					description2 += ")";
				}
				
				if (audioItem.isShareable())
				{
					if (description2.length() > 0)
					{
						description2 += " ";
					}

					description2 += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				// Untitled items fall back to the bare uri; with neither, the text inside
				// listening_to is empty.
				description2 = audioItem.uri;
			}
		}
		
		return getString(com.privator.med_abdelmutalib.R.string.listening_to, description2);
	}

	// **********************************************************************
	// Menu Handling
	// **********************************************************************

	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Context-menu group ids; onContextItemSelected tests MENU_GROUP_TRACK_INFO first and switches
	 * on the rest, so each value must differ from the others.
	 */
	private static final int MENU_GROUP_RINGTONE_MENU_ID = 1;
	private static final int MENU_GROUP_NOTIFICATION_MENU_ID = 2;
	private static final int MENU_GROUP_ALARM_MENU_ID = 3;
	private static final int MENU_GROUP_SHARE_MENU_ID = 4;
	
	/**
	 * Group ids for cache and playback actions, handled by the same switch in
	 * onContextItemSelected.
	 */
	private static final int MENU_GROUP_TRACK_STREAM_DOWNLOAD = 11;
	private static final int MENU_GROUP_TRACK_CACHE_QUEUE = 12;
	private static final int MENU_GROUP_TRACK_CACHE_REMOVE = 13;
	private static final int MENU_GROUP_TRACK_STREAM = 14;
	private static final int MENU_GROUP_TRACK_START_PLAYING = 15;
	private static final int MENU_GROUP_TRACK_PAUSE_PLAYING = 16;
	private static final int MENU_GROUP_TRACK_STOP_PLAYING = 17;
	private static final int MENU_GROUP_TRACK_RESET_PLAYING = 18;
	private static final int MENU_GROUP_TRACK_CACHE_DELETE = 19;
	
	// **********************************************************************
	// Ringtone menu handling
	// **********************************************************************

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	// **********************************************************************
	// PlaylistManager handling
	// **********************************************************************

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's replies. LOADED and EXPANDED install the manager's current
		 * playlist with the user's shuffle and repeat modes, sync it into the service and redraw;
		 * NOT_LOADED falls back to expanding from resources; ERROR with ERROR_EXPANDING hides the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// PlaylistManager has a playlist available
				boolean isCurrent = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				
				// Get current shuffle and repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// isCurrent was worked out before the field is replaced: the service counts as
				// holding this list if it has none yet or its list matches the old one. Modes are
				// read from preferences so the user's latest choice wins over what the saved file
				// held.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio525827_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Apply current shuffle and repeat modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist carries the service's current track over and may hand
					// the list to the service; when the service held the old list or none,
					// setPlaylist below does so as well.
					syncServicePlaylist(playlist);

					// Update list
					refreshList();

					// Update indicators
					updateModeIcons();

					// Save shuffle and repeat modes etc.
					savePlaylist();
					
					if (isCurrent)
					{
						// Tell service about new playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// The bar is refreshed against the new list, and a paused track starts the
					// time blink again.
					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// PlaylistManager couldn't load playlist - do it by hand
				expandPlaylist();
			}
			else if ("com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// PlaylistManager is finished expanding playlist
				boolean isCurrent = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));

				// Get current shuffle and repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Same as the loaded case but without savePlaylist, since expandPlaylist asked the
				// manager to save after expanding.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio525827_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Apply current shuffle and repeat modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update list
					refreshList();

					// Update indicators
					updateModeIcons();

					if (isCurrent)
					{
						// Tell service about new playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager has no playlist to give.
				hideRefreshAction();
			}
			else if (!"com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}
	
	// **********************************************************************
	// Audio Service handling
	// **********************************************************************

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service's list matches this one, so playback
			// of another list never changes this bar.
			String action = intent.getAction();
			
			// Don't show if different playlist is playing
			if (!isCurrentPlaylistPlaying()) return;
			
			if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
				intent.getIntExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException; an unknown name
				// throws IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Preparing shows the new title, the pause button and a zeroed position before the
				// duration is known.
				case Preparing:
					// Display the track's title
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);

					stopTimeBlink();

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					break;

				case Stopped:
					resetSeekBar();

					updatePlayPauseButtons(false);

					stopTimeBlink();

					// Only blank description if there is something to blank
					if (statusText != null && statusText.equals(getString(com.privator.med_abdelmutalib.R.string.no_track)) == false)
					{
						setTrackTitle("");
					}

					break;

				case Playing:
					// Playing re-reads duration and position, and updateSeekBar restarts the
					// one-second progress loop.
					updateSeekBar();

					updatePlayPauseButtons(true);

					stopTimeBlink();
					break;

				case Paused:
					// Paused keeps the position and blinks the time label.
					updatePlayPauseButtons(false);
					
					startTimeBlink();
					break;

				default:
					break;
				}

				// Update visible list items
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after any state change so they reflect the new state.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the bar's max, which updateSeekBar sets
					// from getDuration.
					int position = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While stopped, a new text is blanked unless the
				// bar already shows no_track; e.g. stopped with statusText "Song" and new text
				// "Next" gives "".
				if (title == null || title.length() == 0)
				{
					title = getString(com.privator.med_abdelmutalib.R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && statusText.equals(getString(com.privator.med_abdelmutalib.R.string.no_track)) == false)
					{
						title = "";
					}
				}
				
				setTrackTitle(title);
			}
			else if (!"com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals(action)
				&& "com.privator.med_abdelmutalib.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the title line.
				String message = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// **********************************************************************
	// Audio cache service handling
	// **********************************************************************

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Background pass that reconciles the cache service's record for each playlist row with the
	 * files on disk and with the service's play state. The activity field must be set before
	 * execute, since doInBackground reads it directly. It returns TRUE when any record changed,
	 * and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio525827 activity;
		
		@Override
		protected void onPostExecute(Object result3)
		{
			// Unboxed without a null check; doInBackground returns Boolean.valueOf, which is never
			// null.
			Boolean result = (Boolean) result3;

			// Some items changed, so update display (unless cancelled)
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				// Update visible list items
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.mAudioCacheService != null)
			{
				// hasNetwork gates whether cached files are checked at all, and isOnWifi gates
				// starting queued downloads.
				boolean hasNetwork = NetworkState.isCacheReadable();
				boolean isOnWifi = NetworkState.isCacheWritable();

				if (activity.audioService != null)
				{
					// Rows are compared with the service's current item only when the service
					// holds this list; otherwise they are compared with AudioItem.empty(), and the
					// play-state step at the end is skipped.
					boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem currentItem = (isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int total = activity.playlist.size();
					changed = false;
					// The loop stops early when the task is cancelled; changes already written
					// stay.
					for (int i = 0; i < total && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.mAudioCacheService.hasItem(filename))
							{
								// Item is in cache
								CacheItem cacheItem = activity.mAudioCacheService.getItem(filename);

								// Offline items lose the flag when the file is gone or the cache
								// cannot be read.
								if (cacheItem.offline)
								{
									// Clear the offline flag if the file isn't really there
									if (!(hasNetwork && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.mAudioCacheService.setItemFlag(filename, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// If the file really isn't there, set state to NONE
									if (hasNetwork && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										// Downloaded items are marked offline when the file exists
										// and reset to NONE otherwise; both count as a change.
										activity.mAudioCacheService.setItemFlag(filename, true);
									}
									else
									{
										activity.mAudioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Check if item has been queued for download
								if (isOnWifi && state == CacheItem.CacheState.QUEUED)
								{
									// Queued items start downloading only on wifi, and only when
									// downloadable and not a live stream.
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.mAudioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (isCurrentList == false || isCurrentItem == false)
									)
								{
									// Reset state for items that say they're streaming or playing but aren't
									activity.mAudioCacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
									// Rows claiming PLAYING or STREAMING that are not the
									// service's current item in this list are set to STOPPED.
									changed = true;
								}
							}

							if (isCurrentList && isCurrentItem)
							{
								CacheItem.CacheState playState;
								// The current row's state follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused; in any other state
								// the row is left alone.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										playState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.mAudioCacheService.setItemState(filename, playState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the disk checks run; play states are not touched.
					int total = activity.playlist.size();
					changed = false;
					for (int i = 0; i < total && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
			
							if (activity.mAudioCacheService.hasItem(filename))
							{
								// Item is in cache
								CacheItem cacheItem = activity.mAudioCacheService.getItem(filename);

								if (cacheItem.offline)
								{
									// An offline item whose file still exists is left as it is and
									// does not set changed.
									if (hasNetwork && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.mAudioCacheService.setItemFlag(filename, false);
								}
								else
								{
									// Only DOWNLOADED items are checked; other states are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (hasNetwork && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.mAudioCacheService.setItemFlag(filename, true);
									}
									else
									{
										activity.mAudioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
									}
								}

								// Reached only after a flag or state was written.
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.mAudioCacheService;
			}

			return Boolean.valueOf(changed);
		}
	}

	// **********************************************************************
	// Implementation of abstract methods in class ActivityBase
	// **********************************************************************

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Uses the same title string as the toolbar.
		return getString(com.privator.med_abdelmutalib.R.string.Audio525827_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of parent screens come from a resource array.
		return getResources().getStringArray(com.privator.med_abdelmutalib.R.array.activity_000_classes);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// A delayed ad load fills the same banner container used in onCreate.
		AdManager.loadBanner(this, (LinearLayout) findViewById(com.privator.med_abdelmutalib.R.id.contentAdLayout));
	}
	
	// **********************************************************************
	// Private methods
	// **********************************************************************

	private void updateSeekBar()
	{
		// Looks the seek bar up each time because onStop clears the field. When this list is the
		// service's, the bar is enabled and filled from the service; otherwise the bar, times,
		// title and buttons are reset to idle.
		seekBar = (SeekBar) findViewById(com.privator.med_abdelmutalib.R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				// Duration and position are read only once the service is prepared; before that
				// the bar stays at 0 while remaining enabled.
				if (audioService.isPrepared())
				{
					// Set seek bar to track length
					seekBar.setMax(audioService.getDuration());

					// Sync visual status with internal status
					if (trackTitleView == null || statusText == null || statusText.equals(getString(com.privator.med_abdelmutalib.R.string.no_track)))
					{
						// The title is refreshed only when the view was dropped, statusText is
						// unset or it shows no_track, so a message set by the receiver otherwise
						// stays.
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					// -1 means the position is unknown and shows as 0:00; the duration below
					// follows the same rule.
					if (position != -1)
					{
						seekBar.setProgress(position);
						
						// Update display
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						
						setCurrentTime("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1)
					{
						// Update display
						setTotalTime(TimeFormatter.format(totalDuration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// progressUpdater reposts itself every 1000 ms while the service plays.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. Only drags by the user seek, and only
				// when this list is the service's; the time label follows the drag whenever the
				// service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Update display and seek player if seek is from user
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// updatePlayPauseButtons also requires this list to be current, which already
				// holds in this branch.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Idle state: disabled bar, 0:00 for both times, the play button, no_track as
				// title, no blink, and redrawn rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				
				// Show 0 as play time
				setCurrentTime("0:00");

				// Show 0 as total time
				setTotalTime("0:00");
				
				// Blank description
				setTrackTitle(getString(com.privator.med_abdelmutalib.R.string.no_track));
				
				stopTimeBlink();
				
				// Update visible list items
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		// Only zeroes the position and its label; the duration and title are left as they are.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(com.privator.med_abdelmutalib.R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Playback of another list shows the play button here; when both buttons exist, exactly
		// one is visible.
		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.privator.med_abdelmutalib.R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.privator.med_abdelmutalib.R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True when this list matches the service's list, whether it is playing, paused or
		// stopped; matches decides what counts as the same list.
		return (audioService != null && playlist != null)
			&& playlist.matches(audioService.getPlaylist()) == true;
	}

	private void setTrackTitle(String title)
	{
		// statusText is set even when the view can't be found, since onSaveInstanceState saves it
		// and several callers compare it with no_track.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(com.privator.med_abdelmutalib.R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTime(String currentTime)
	{
		// Looked up lazily and cached; a missing view is skipped. setTotalTime works the same way.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(com.privator.med_abdelmutalib.R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(com.privator.med_abdelmutalib.R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicatorView = (ImageButton) findViewById(com.privator.med_abdelmutalib.R.id.indicator_shuffle);
		if (shuffleIndicatorView != null)
		{
			// SHUFFLE keeps the current drawable and tints it with iconColor; SEQUENTIAL and any
			// other mode reset the icon and dim it with tintColor.
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleIndicatorView.setImageDrawable(getResources().getDrawable(com.privator.med_abdelmutalib.R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicatorView.setImageDrawable(getResources().getDrawable(com.privator.med_abdelmutalib.R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicatorView = (ImageView) findViewById(com.privator.med_abdelmutalib.R.id.indicator_repeat);
		if (repeatIndicatorView != null)
		{
			// OFF dims the icon with tintColor; ONE_TRACK and ALL_TRACKS use iconColor, with the
			// repeat_one drawable for ONE_TRACK. The last setColorFilter call in a case decides
			// the tint.
			switch (mode)
			{
			case OFF:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(com.privator.med_abdelmutalib.R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(com.privator.med_abdelmutalib.R.drawable.ic_repeat_one_black_24dp));
				repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(com.privator.med_abdelmutalib.R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, com.privator.med_abdelmutalib.R.attr.colorPrimary));
				repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(com.privator.med_abdelmutalib.R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode goes to both this list and the service's list, then to the icon and to
		// preferences.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only if its order differs from this list's, which
			// was just shuffled; with no local list it is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes to disk before returning.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service is told through setRepeatMode, rather than by writing its list's field as
		// setShuffleMode does.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private SharedPreferences getPrefs()
	{
		// A preferences file separate from the getPreferences one used for the scroll position.
		return getSharedPreferences("com.privator.med_abdelmutalib.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Defaults to SEQUENTIAL when nothing is stored; valueOf throws if the stored name is
			// no longer a ShuffleMode constant. loadRepeatMode does the same with OFF.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
						
		return mode;
	}
	
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
						
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored preference wins; the list, the service and SEQUENTIAL are fallbacks used only
		// when loadShuffleMode returns null. getRepeatMode follows the same order.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode; 
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode; 
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}
	
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// Save first visible item position so list can be restored on return
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1, when no row is fully visible (e.g. an empty list), is stored as 0 so
			// restoreScrollPosition gets a valid start row.
			if (listIndex == -1) listIndex = 0;
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor settingsEditor = settings.edit();
				if (settingsEditor != null)
				{
					settingsEditor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						settingsEditor.putString("playerState", playlist.playbackState.name());

						settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					settingsEditor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			// Defaults to row 0 when nothing was saved.
			int listIndex = settings.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void refreshList()
	{
		if (recyclerView == null) return;

		// The adapter is created once and afterwards only given the new list, so the RecyclerView
		// keeps its adapter across reloads.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
	        	com.privator.med_abdelmutalib.R.layout.audio_list_row_audio525827));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Determine scroll position for list
		restoreScrollPosition();
	
		// Auto-play needs both a list and the service; until then the request stays pending and
		// onServiceConnected handles it.
		if (playlist != null && audioService != null)
		{
			if (mAutoPlayTrack >= 0)
			{
				boolean useCurrent = playlist.matches(audioService.getPlaylist());
				// A requested row plays only if the service is stopped, or paused on a different
				// list; e.g. paused on this same list keeps the paused track. The request is
				// consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && (useCurrent == false)))
				{
					playTrack(mAutoPlayTrack);
				}

				mAutoPlayTrack = -1;
			}
			else
			{
				// Without a requested row, track 0 plays only when mAutoPlayFirst is set, under
				// the same stopped-or-paused rule.
				if (mAutoPlayFirst == false) return;
			
				boolean useCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (useCurrent == false)))
				{
					playTrack(0);
				}
			}
			
			mAutoPlayFirst = false;
		}
	}
	
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Hands a freshly loaded list to the service while keeping the service's current track.
		// Callers assign the field first, so equals(playlist) compares with the loaded list; a
		// service list that neither equals nor matches it is left alone. Otherwise the service's
		// playback state is copied onto the loaded list and the service gets it.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.matches(loadedPlaylist))
					{
						return;
					}

					// Carry the service's current track over to the loaded playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is reused when it still points at the service's
					// current item; otherwise the item is searched in the loaded list, first as an
					// item and then by uri. E.g. service index -1 with the current item found at 2
					// in the loaded list selects 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index not found (-1) or out of range leaves the loaded list's selection
					// unchanged.
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525827.PlaylistManager.action.SAVE", null, this, Audio525827_PlaylistManager.class);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		// Pass in playlist so it doesn't have to be loaded a second time
		Audio525827_PlaylistManager.setCurrentPlaylist(playlist);
		
		// The manager saves in the background; its PLAYLIST_SAVED broadcast needs no handling in
		// this activity.
		startService(intent);
	}
	
	private void loadPlaylist(long maxAgeMillis)
	{
		// maxAgeMillis is passed to the manager unchanged; onCreate uses 0 or 86400000 and
		// onRestart 86400000.
		Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525827.PlaylistManager.action.LOAD", null, this, Audio525827_PlaylistManager.class);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}

	private void showRefreshAction()
	{
		// Expanding the refresh item's action view shows the running state; without the item, the
		// request waits in mStartProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			mStartProgressWhenReady = false;
		}
		else
		{
			// Set a flag to start the animation when the action becomes available
			mStartProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The pending flag is cleared even when no item exists, so a later menu creation won't
		// show the spinner.
		mStartProgressWhenReady = false;
	}

	private void expandPlaylist()
	{
		// An empty list with the current modes is given to the manager as its current playlist;
		// the intent names the resource arrays to fill it from and asks for a save afterwards, and
		// the result comes back as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525827.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525827_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_FOLDER;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		Audio525827_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", com.privator.med_abdelmutalib.R.array.Audio525827_track_files);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", com.privator.med_abdelmutalib.R.array.Audio525827_track_titles);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.privator.med_abdelmutalib.R.array.Audio525827_track_descriptions);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.privator.med_abdelmutalib.R.array.Audio525827_track_types);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);

		showRefreshAction();
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The index is set on the list even when the service is missing, so the selection
			// moves anyway.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter's item confirms the row exists; an invalid row or a missing service ends the
		// method here.
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (selectedItem == null || audioService == null) return;

		// Update service with current playlist
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		// Like the play button, the service gets this list first; unlike it, no PLAYER_TYPE extra
		// is added and autoResume is turned off.
		audioService.setAutoResume(false);

		// Start playing at new position
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		
		// The title view is looked up again on the next setTrackTitle.
		trackTitleView = null;
		
		// If not bound yet, the same play intent is used to bind and onServiceConnected refreshes
		// the bar; otherwise the bar is refreshed now.
		if (!serviceBound)
		{
			bindPending = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackData)
	{
		// The task reference and item are cleared at once; the dialog switch runs on the main
		// thread through uiHandler.
		infoLoader = null;
		mGettingDescription = null;
				
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					fillTrackInfo(audioItem, trackData);
					// A newly opened dialog starts at the top.
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackData)
	{
		String shoutcast;
		// Fills the dialog fields for a live stream. Only a non-null result other than the shared
		// TrackInfo2.empty() instance counts; then the song title goes under the item title and
		// the status lines are built.
		if (trackData != null && trackData != TrackInfo2.empty())
		{
			String newLine = System.getProperty("line.separator");
			
			// E.g. item title "Radio" and song title "News" give "Radio", two line separators,
			// then "News"; an empty song title leaves just "Radio".
			mTrackInfoTitle = trackData.getSongTitle().length() > 0
				? audioItem.title + newLine + newLine + trackData.getSongTitle()
				: audioItem.title;
			
			// Five lines: online or offline by status != 0, current and unique listeners, peak,
			// max and bitrate, each formatted by its string resource.
			shoutcast = new StringBuilder()
				.append(getString(trackData.status != 0 ? com.privator.med_abdelmutalib.R.string.metadata_status_online : com.privator.med_abdelmutalib.R.string.metadata_status_offline)).append(newLine)
				.append(getString(com.privator.med_abdelmutalib.R.string.metadata_current_listeners, Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners))).append(newLine)
				.append(getString(com.privator.med_abdelmutalib.R.string.metadata_peak_listeners, Integer.valueOf(trackData.peakListeners))).append(newLine)
				.append(getString(com.privator.med_abdelmutalib.R.string.metadata_max_listeners, Integer.valueOf(trackData.maxListeners))).append(newLine)
				.append(getString(com.privator.med_abdelmutalib.R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate))).toString();
		}
		else
		{
			mTrackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		mTrackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared so their sections stay hidden for streams.
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = audioItem.description;
	}
	
	void clearTrackInfo()
	{
		infoLoader = null;
	}

	void prepareTrackInfoDialog()
	{
		mGettingDescription = null;
	}

	void updateTrackInfoViews()
	{
		mTrackInfoScrollY = 0;
	}

	private boolean hasNewHtml(String html)
	{
		// True for any non-null value other than lastBadHtml; with lastBadHtml null, every
		// non-null uri counts as new.
		return html != null && html.equals(lastBadHtml) == false;
	}

	private boolean isCachedFileAvailable(String filename)
	{
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for it.
		return mAudioCacheService != null && filename != null && filename.length() > 0
			&& new File(mAudioCacheService.getFilePath(filename)).exists();
	}
	
	private void startTimeBlink()
	{
		// The blink timer toggles the time label's visibility on each tick.
		if (mTimeBlinker != null)
		{
			mTimeBlinker.start();
		}
	}

	private void stopTimeBlink()
	{
		// The label is forced visible because the blink may have stopped on its hidden phase.
		if (mTimeBlinker != null && currentTimeView != null)
		{
			mTimeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean canWriteSettings()
	{
		// Before API level M, WRITE_SETTINGS is granted at install time, so no runtime check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button constant passed to
		// its onClick.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}
	
	private void showToast(String message)
	{
		if (message == null || message.length() == 0) return;
		
		// A single Toast is reused and its text replaced, so quick repeated mode changes don't
		// create a new toast each time.
		if (mToast == null)
		{
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (mToast != null)
		{
			mToast.setText(message);
			mToast.show();
		}
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(com.privator.med_abdelmutalib.R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(com.privator.med_abdelmutalib.R.string.notification_sound);
		
		case RingtoneManager.TYPE_ALARM:
			return getString(com.privator.med_abdelmutalib.R.string.alarm_sound);
		}
		
		// Only the three RingtoneManager types are valid; anything else throws
		// IllegalArgumentException.
		throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
	}

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE, as on devices
		// without a phone radio, gives false.
		boolean phoneEnabled = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				phoneEnabled = false;
			}
		}
		
		return phoneEnabled;
	}
	
	private void requestWriteSettingsAccess(int requestCode, int trackIndex)
	{
		// The request code and row are stored before the dialog, so onActivityResult can resume
		// after the settings screen; any refusal or cancel clears them.
		pendingRequestCode = requestCode;
		pendingRequestType = trackIndex;

		String message = getString(com.privator.med_abdelmutalib.R.string.write_settings_permission_request);
		
		showConfirmDialog
		(
			message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int choice)
				{
					switch (choice)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen that grants this app WRITE_SETTINGS; the return
						// comes to onActivityResult with REQUEST_CODE_SET_RINGTONE.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.privator.med_abdelmutalib"));
						startActivityForResult(intent, REQUEST_CODE_SET_RINGTONE);
						break;
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
			}
		);
	}
	
	private void requestRingtoneAccess(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = trackIndex;

		// WRITE_EXTERNAL_STORAGE is needed too. If the system suggests a rationale, a confirm
		// dialog comes first; otherwise the permission is requested at once. Either way the result
		// reaches onRequestPermissionsResult with the same request code, which picks the ringtone
		// type.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user before requesting the permission
				String message = getString(com.privator.med_abdelmutalib.R.string.file_save_permission_request);
				
				showConfirmDialog
				(
					message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int choice)
						{
							switch (choice)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode equals requestCode here, since it was set at
								// the top of this method.
								ActivityCompat.requestPermissions(Audio525827.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed, we can request permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch  (requestCode)
			{
			// Permission already held: the ringtone type follows from the request code right away,
			// and the pending values are cleared.
			case REQUEST_CODE_SET_RINGTONE_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
	
			case REQUEST_CODE_SET_RINGTONE_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			
			case REQUEST_CODE_SET_RINGTONE_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}
	
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order: external storage mounted, a playlist, a valid row, not a live
		// stream, and a phone radio when setting the ringtone; each failure shows its own toast.
		// Notification and alarm sounds skip the phone check.
		if (!isExternalStorageMounted())
 		{
			Toast.makeText(this,
				getString(com.privator.med_abdelmutalib.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem ringtoneItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (ringtoneItem != null)
			{
				if (ringtoneItem.type.isLiveStream())
				{
					Toast.makeText(this,
						getString(com.privator.med_abdelmutalib.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
					return;
				}

				if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
						com.privator.med_abdelmutalib.R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
	
				// Set ringtone etc. in background service
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The work is done by SetRingtoneService, which gets the item, the playlist folder
				// and the ringtone type.
				intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
				intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this,
					com.privator.med_abdelmutalib.R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				com.privator.med_abdelmutalib.R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	private void applyThemeColors(int iconTint)
	{
		// Colour for player buttons and texts
		if (iconTint == -1)
		{
			// -1 asks for the toolbar theme's primary text color; if that theme can't be resolved,
			// iconColor keeps its current value.
			int themeResId = ThemeUtils.resolveResourceId(this, com.privator.med_abdelmutalib.R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				iconTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
				iconColor = iconTint;
			}
		}
		else
		{
			iconColor = iconTint;
		}

		// Colour for the inactive shuffle and repeat indicators
		tintColor = iconColor;
		// tintColor equals iconColor unless the toolbar theme resolves, in which case its
		// secondary text color is used; shuffle and repeat start dimmed with it.
		int themeResId = ThemeUtils.resolveResourceId(this, com.privator.med_abdelmutalib.R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), iconColor);
		}

		// Tint player buttons
		ImageView playView = (ImageView) findViewById(com.privator.med_abdelmutalib.R.id.play);
		// Play, pause, prev, next and the time and title texts use iconColor.
		if (playView != null)
		{
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(com.privator.med_abdelmutalib.R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(com.privator.med_abdelmutalib.R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(iconColor);
		}

		TextView currentTime = (TextView) findViewById(com.privator.med_abdelmutalib.R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(iconColor);
		}

		ImageView prevButton = (ImageView) findViewById(com.privator.med_abdelmutalib.R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(com.privator.med_abdelmutalib.R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(com.privator.med_abdelmutalib.R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(com.privator.med_abdelmutalib.R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(com.privator.med_abdelmutalib.R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(iconColor);
		}
	}

	// **********************************************************************
	// Class/Instance Variables
	// **********************************************************************
	
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids shared by onCreateDialog, onPrepareDialog and the showDialog and
	 * removeDialog calls.
	 */
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * 1 to 3 select the ringtone type in requestRingtoneAccess and onRequestPermissionsResult; 50
	 * marks the return from the write-settings screen.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_RINGTONE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_RINGTONE_ALARM = 3;
	private static final int REQUEST_CODE_SET_RINGTONE = 50;

	/**
	 * PLAYLIST_FOLDER serves as the playlist id; PLAYLIST_FILENAME names the file the manager
	 * saves and loads.
	 */
	private static final String PLAYLIST_FOLDER = "Audio525827/playlist_2";
	private static final String PLAYLIST_FILENAME = "Audio525827_playlist.json";

	private static boolean sEnabled = true;
	private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();

	private int mToolbarColor;
	private String statusText;
	/**
	 * Set by playerConnection once bound; null before that and after onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver mAudioServiceReceiver;
	private boolean mAudioCacheServiceBound;
	/**
	 * Set by cacheConnection; the cache paths check it and fall back to service intents when it is
	 * null.
	 */
	private AudioCacheService mAudioCacheService;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private LocalBroadcastManager mBroadcastManager;
	private CacheSyncTask mCacheSync;

	private View mTrackInfoView;
	/**
	 * Content of the track-info dialog, written by fillTrackInfo or the MetadataListener, read by
	 * onPrepareDialog and saved across recreation.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Item whose info is being fetched; set from the context menu and cleared when the task
	 * finishes, fails or is cancelled.
	 */
	AudioItem mGettingDescription;
	/**
	 * The running metadata task, cancelled from the progress dialog or onDestroy.
	 */
	CancellableTask infoLoader;

	/**
	* Last stream address for which no new track information could be read,
	* used to tell whether a retry can give a different result.
	*/
	volatile String lastBadHtml;

	/**
	 * True when the list comes through the manager service; it decides saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean mPlaylistExpandable;
	private boolean mAutoPlayFirst;
	private boolean mIsReconfiguring;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction ran before refreshMenuItem existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean mStartProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item in the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be shown and filled.
	 */
	boolean mShowingTrackInfo;

	/**
	 * The list this screen shows; replaced by the manager's broadcasts and by the service's
	 * instance in onServiceConnected.
	 */
	private Playlist playlist;
	private CacheConnectionHolder mCacheClient;

	/**
	 * Cleared in onStop; updateSeekBar finds it again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int mAccentColor = -1;
	/**
	 * -1 means no ringtone request is pending; pendingRequestType holds the row index of that
	 * request.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType mPlayerType = PlayerType.STREAM;
	private Toast mToast = null;

	/**
	 * Starting colors until applyThemeColors runs.
	 */
	private int iconColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * serviceBound is set in onServiceConnected; bindPending covers the time between bindService
	 * and that callback.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Control which context-menu items and whether the share action appear.
	 */
	private boolean mRingtoneMenuVisible = true;
	private boolean mNotificationMenuVisible = true;
	private boolean mAlarmMenuVisible = true;
	private boolean mShareMenuVisible = true;
	private boolean mShareActionVisible = true;

	private boolean timeBlinkOn = false;
	/**
	 * Created when the activity is constructed on the main thread, so Runnables posted by the
	 * metadata listeners run there.
	 */
	private final Handler uiHandler = new Handler();
	private int mDisplayRotation = -1;
	private int mAutoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder is cast to ServiceBinder and its serviceRef read; a binder of another
			// type would fail the cast.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			// The bar is updated first, so title and position appear even if the list sync below
			// changes nothing.
			updateSeekBar();

			if (audioService != null && isCurrentPlaylistPlaying()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist nowPlaying = audioService.getPlaylist();
				if (nowPlaying != null && nowPlaying.size() != 0)
				{
					// If the service already holds a matching list, its instance replaces the
					// local one so both share the same object and current index; if it holds no
					// list or an empty one, it is given this list.
					if (playlist.matches(nowPlaying))
					{
						playlist = nowPlaying;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(nowPlaying);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A pending auto-play request runs now that the service exists, and is cleared so
				// refreshList won't repeat it.
				if (mAutoPlayTrack >= 0)
				{
					playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mAutoPlayFirst = false;
				}
				else if (mAutoPlayFirst)
				{
					playTrack(0);
					mAutoPlayFirst = false;
				}
			}

			// The indicators show the stored modes.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// Selects the shared audio_cache.dat file, then passes this screen's own cache file
			// name to mergeAndDeleteCache.
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			mAudioCacheServiceBound = true;
			mAudioCacheService.selectCache("audio_cache.dat");
			mAudioCacheService.mergeAndDeleteCache("Audio525827_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mAudioCacheServiceBound = false;
			mCacheClient = null;
		}
	};

	private BlinkTimer mTimeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time label between visible and invisible while a track is
			// paused.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Stops the loop when the service is gone; onStop also ends it by clearing seekBar.
			if (audioService == null) return;

			if (seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				// A -1 position is still passed to setProgress, which ProgressBar clamps to its
				// minimum, while the label shows 0:00.
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				// Reposts itself only while playing, so a pause or stop ends the loop.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
}
