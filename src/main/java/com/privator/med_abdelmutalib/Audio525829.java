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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so all three routes end in methods of this
 * class.
 */
public class Audio525829 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static default copied into the five feature flags below. Because it is true, the ringtone,
	 * notification, alarm and share entries are all offered unless one of those flags is changed.
	 */
	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances and read only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	/**
	 * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
	 * expanded list, and when the service connects holding a matching list, so the two can end up
	 * as one shared object.
	 */
	private Playlist playlist;
	private CacheConnectionHolder cacheLoader;
	/**
	 * The last text written to the track title. Any value other than the no_track placeholder
	 * counts as a status message, which the receivers avoid overwriting while stopped. It is saved
	 * across recreation under StatusText.
	 */
	private String statusText;
	/**
	 * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers, so
	 * it must exist before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private boolean retainingInstance;
	/**
	 * Stays -1 until onCreate resolves the app-name id, which becomes the fallback share text when
	 * a track description comes out empty.
	 */
	int shareSourceId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu then starts the spinner. It is saved as StartProgressWhenActionReady so
	 * a recreated activity shows it again.
	 */
	private boolean progressShowing;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set together with
	 * playlistExpandable and restored from the saved state bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and -1 for none. With
	 * pendingItemIndex it carries the chosen track through the confirm dialog, the system
	 * permission prompt and the write-settings screen, since those callbacks receive no track
	 * index.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * True when the resource arrays describe a list that the playlist manager must expand. Only
	 * then is the list saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and both playlist and service are available, refreshList or onServiceConnected
	 * plays track 0 and clears it.
	 */
	private boolean refreshPending;
	/**
	 * Both tints are overwritten by applyThemeColors in onCreate and again when the toolbar swatch
	 * arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	private int displayRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack extra on a fresh start, or -1. It is consumed by
	 * whichever of refreshList and onServiceConnected first finds both a playlist and a service,
	 * so it plays at most once.
	 */
	private int autoPlayTrackIndex = -1;

	private boolean ringtoneEnabled = defaultEnabled;
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;
	/**
	 * serviceBound is set in onServiceConnected; serviceBinding marks a bind already requested, so
	 * onStart does not request a second bind before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Stays set after unbinding, because onServiceDisconnected and onStop leave it alone. It is
	 * cleared only in onDestroy, so a non-null value does not prove the binding is live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection. The context-menu cache actions fall back to starting
	 * AudioCacheService with an intent whenever audioCacheService is null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean blinkState = false;
	/**
	 * Each run flips blinkState and shows or hides the current-time text, so while paused the time
	 * alternates between visible and invisible on every tick. stopBlink leaves it visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Created with the activity's own thread looper, so posted runnables run on the UI thread; it
	 * is used to close and open dialogs from the track-info paths.
	 */
	private final Handler handler = new Handler();

	/**
	 * True while dialog 2 is open; its OK and cancel handlers clear it. It is saved so a recreated
	 * activity refills the dialog and skips reusing a 24-hour-old saved playlist.
	 */
	boolean showingTrackInfo;

	/**
	 * The inflated content of dialog 2, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the last fetched text for dialog 2. They are saved and restored
	 * through the instance-state bundle so the dialog survives recreation with the same content
	 * and scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. onPrepareDialog reads it when dialog 3 opens, and it
	 * is saved as GettingTrackInfo so a recreated activity counts as restoring track info.
	 */
	AudioItem pendingTrackInfoItem;
	CancellableTask trackInfoTask;

	/**
	 * A live stream whose URI equals this value is not fetched; dialog 3 then shows empty info. It
	 * is written to and read from the saved state under LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Receives playback broadcasts from the audio service and mirrors them into the seek bar, time
	 * labels, title and play/pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Every action is ignored unless the service holds this activity's playlist, so
			// playback of another list never changes this screen.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
				intent.getIntExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a string that is not a PlaybackState
				// name, and NullPointerException when the extra is missing.
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

				switch (newState)
				{
					case Stopped:
						// onStop nulls the cached seek bar, so it is looked up again before the
						// reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopBlink();

						// On stop, a title other than the no_track placeholder is blanked; the
						// placeholder itself is left showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					// Pausing starts the blinker so the frozen time flashes; the Stopped, Playing
					// and Preparing cases all stop it again.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();

						break;

					// Playing runs the full refresh, which sets the seek bar maximum, the total
					// time, the title when no status is shown, and restarts the one-second
					// progressUpdater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Preparing shows the pause button and a zero position right away, before the
					// service reports a duration.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}

				// Refresh the playlist to update the playing indicators.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Update the seek bar position.
					final int position = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder. A real title is
				// blanked only while the service is stopped and a status message is showing.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					// Do not show the track title if stopped and showing a status message.
					if (audioService != null)
					{
						if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.privator.med_abdelmutalib.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message leaves the title as it
				// was.
				final String errorText = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles replies from the playlist manager service that loadPlaylist, expandPlaylist and
	 * savePlaylist start, swapping the new list into the activity, the adapter and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.privator.med_abdelmutalib.Audio525829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the local list is replaced, because afterwards the service's
				// list would be compared with the new one. It is true when the service is bound
				// and holds either no list or one matching the current local list.
				final boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// Get shuffle/repeat settings from this activity.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the new playlist.
				Playlist loadedPlaylist = Audio525829_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					// The shuffle and repeat modes read above are the activity's current ones, so
					// the loaded list takes them instead of whatever was stored with it.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hands the list to the service, keeping its current track when the service
					// plays a matching list.
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the list back to the JSON file with the modes just applied.
					savePlaylist();

					// When the service was idle or on this list, it is pointed at the new object
					// and restarts from position 0.
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Refresh the current UI in case the audio service isn't bound.
					refreshPlaybackUi();

					// The refresh above stops blinking, so a paused service restarts the blinker
					// here.
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.privator.med_abdelmutalib.Audio525829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved copy is loaded, the list is rebuilt by expanding the resource
				// arrays, which also shows the refresh spinner.
				expandPlaylist();
			}
			else if ("com.privator.med_abdelmutalib.Audio525829.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
					// spinner that expandPlaylist started.
					switch (PlaylistStatus.valueOf(statusString))
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
			else if ("com.privator.med_abdelmutalib.Audio525829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as for a loaded list, except there is no save here because
				// expandPlaylist asked the manager to save after expanding. The spinner is stopped
				// even when no playlist came back.
				final boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// Get shuffle/repeat settings from this activity.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the new playlist.
				Playlist loadedPlaylist = Audio525829_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stops the spinner in every case of this action, including when no playlist came
				// back.
				stopRefreshProgress();
			}
			else if ("com.privator.med_abdelmutalib.Audio525829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles cache records with files on disk and with
	 * the track now playing. It returns a Boolean that tells onPostExecute whether rows must be
	 * redrawn.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute; doInBackground dereferences it without a check and
		 * reads its fields from the worker thread.
		 */
		Audio525829 activity;

		/**
		 * Makes no changes and returns false when there is no playlist or no cache service.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			if (activity.playlist != null)
			{
				boolean updateUi = false;

				if (activity.audioCacheService != null)
				{
					// hasWifi holds NetworkState.isCacheReadable() and gates every file-existence
					// check; hasConnection holds isCacheWritable() and gates restarting queued
					// downloads.
					final boolean hasWifi = NetworkState.isCacheReadable();
					final boolean hasConnection = NetworkState.isCacheWritable();

					if (activity.audioService != null)
					{
						// When the service plays another list, currentTrack is AudioItem.empty(),
						// which isCurrentTrack below is compared against.
						final boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
						AudioItem currentTrack = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
						boolean isCurrentTrack, exists;
						String uri;
						CacheItem cacheItem;

						final int size = activity.playlist.size();
						for (int i = 0; i < size; i++)
						{
							// Cancellation is checked before each item, so onStop's cancel(true)
							// ends the loop at the next track.
							if (isCancelled())
								break;

							AudioItem item = activity.playlist.getItem(i);
							if (item == null)
								continue;

							uri = item.uri;
							isCurrentTrack = item.isSameAs(currentTrack);

							// A track with no cache record is skipped by the reconciliation and
							// reaches only the playback-state step below.
							if (activity.audioCacheService.hasItem(uri))
							{
								cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.offline)
								{
									// A cached file counts as present only when the cache can be
									// read, the cache service is set, the file name is
									// non-empty and the file exists on disk. Otherwise the
									// flag is cleared even if the file exists.
									exists = hasWifi && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) ? new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() : false);
									if (!exists)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										updateUi = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record is marked offline when its file is
									// present and readable; otherwise it is reset to NONE. The
									// rows are redrawn in either case.
									exists = hasWifi && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) ? new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() : false);
									if (exists)
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);

									updateUi = true;
								}

								// QUEUED items are downloaded again only when the cache is
								// writable and the item is downloadable and not a live stream.
								final CacheItem.CacheState cacheState = cacheItem.state;
								if (hasConnection && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									// Only update the cache state if the current song isn't playing.
									if (!isPlayingCurrentPlaylist || !isCurrentTrack)
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										updateUi = true;
									}
								}
							}

							// The track the service is on is stamped STREAMING, PLAYING or PAUSED
							// from the service's state, whether or not it had a cache record.
							if (isPlayingCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									updateUi = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									updateUi = true;
								}
							}
						}
					}
					else
					{
						// Without a bound audio service only the file-existence checks run; no
						// playback states are stamped and no queued downloads restart.
						final int size = activity.playlist.size();
						for (int i = 0; i < size; i++)
						{
							if (isCancelled())
								break;

							AudioItem item = activity.playlist.getItem(i);
							if (item == null)
								continue;

							String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.offline)
								{
									boolean exists = hasWifi && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) ? new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() : false);
									if (!exists)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										updateUi = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									final boolean exists = hasWifi && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) ? new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() : false);
									if (exists)
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);

									updateUi = true;
								}
							}
						}
					}
				}

				// Autoboxed to Boolean; onPostExecute unboxes it.
				return updateUi;
			}

			return false;
		}

		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * Runs on the UI thread, so notifyDataSetChanged is safe here; the result is dropped when
		 * the task was cancelled.
		 */
		@Override
		protected final void onPostExecute(Object obj)
		{
			boolean needsRefresh = (Boolean)obj;
			if (isCancelled())
				return;

			// Refresh the playlist to show the downloaded items.
			if (needsRefresh && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the share text for one track. The title comes first, then any of artist, album and
	 * year in parentheses, then the URI when shareable. For example, title Song, artist A, no
	 * album and year 1999 give "Song (A, 1999)". Without a title only the URI is used. The result
	 * is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String describeString = "";

		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				describeString = item.title;

				boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
				boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
				boolean hasYear = (item.year != null) && (item.year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					describeString += " (";

					if (hasArtist)
					{
						describeString += item.artist;
						if (hasAlbum)
							describeString += ", " + item.album;
						if (hasYear)
							describeString += ", " + item.year;
					}
					else if (hasAlbum)
					{
						describeString += item.album;
						if (hasYear)
							describeString += ", " + item.year;
					}
					else if (hasYear)
					{
						describeString += item.year;
					}

					describeString += ")";
				}

				// A shareable item's URI is appended after a space; here the text already holds
				// the title.
				if (item.isShareable())
				{
					if (describeString.length() > 0)
						describeString += " ";

					describeString += item.uri;
				}
			}
			else
			{
				// A title-less item gets its URI regardless of isShareable.
				if (item != null && item.uri != null && item.uri.length() > 0)
					describeString = item.uri;
			}
		}

		// The listening_to template always wraps the text, so the returned string is the template
		// output even when describeString stays empty.
		return getString(R.string.listening_to, describeString);
	}

	/**
	 * Second step of the ringtone flow, reached once write-settings access exists. It stores the
	 * code and index, then either asks for storage permission or, if already granted, calls
	 * setRingtone at once. Code 1 maps to ringtone, 2 to notification and 3 to alarm.
	 */
	private void requestRingtonePermission(int requestCode, int index)
	{
		pendingPermissionCode = requestCode;
		pendingItemIndex = index;

		// When permission is missing the result arrives later in onRequestPermissionsResult, which
		// reads pendingItemIndex because the prompt does not carry the index.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted, need to request it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Offer the user a chance to learn more about the request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						// The OK button asks with pendingPermissionCode as read at click time, so
						// onRequestPermissionsResult later receives the same code.
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Yes, okay to request permission.
									ActivityCompat.requestPermissions(Audio525829.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// No, or unknown button.
									pendingPermissionCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// User did not agree, so reset pending request info.
							pendingPermissionCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				// No rationale required, so make the request.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission available, so proceed.
			switch (requestCode)
			{
				// Codes other than 1, 2 and 3 fall through without action, but the pending state
				// is still reset below.
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Reset pending request info.
			pendingPermissionCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON file, accepting a saved copy no
	 * older than maxCopyAge milliseconds. The answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate passes 86,400,000 ms (24 hours)
	 * normally and 0 while track info is being restored.
	 */
	private void loadPlaylist(long maxCopyAge)
	{
		// Load the saved playlist from a JSON file.
		Intent intent = new Intent(
			"com.privator.med_abdelmutalib.Audio525829.PlaylistManager.action.LOAD",
			null, this, Audio525829_PlaylistManager.class);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525829_playlist.json");
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCopyAge);

		// The reply reaches this activity only while playlistManagerReceiver is registered,
		// between onStart and onStop.
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager service. The manager replies
	 * with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and saves the result because
	 * SAVE_AFTER_EXPANDING is true.
	 */
	private void expandPlaylist()
	{
		// Start service to expand the playlist.
		Intent intent = new Intent(
			"com.privator.med_abdelmutalib.Audio525829.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio525829_PlaylistManager.class);

		// The builder gets the same id as the list built directly in onCreate. Matching lists then
		// share that id whichever way they were made.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio525829/playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// The empty shell carrying id, source, modes and owner is stored in the manager before the
		// EXPAND request is sent.
		Audio525829_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resource array ids, not contents, are passed; the service reads the track files, titles,
		// descriptions and types itself.
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525829_track_files);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525829_track_titles);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525829_track_descriptions);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525829_track_types);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525829_playlist.json");
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it, or until
		// onStop.
		startRefreshProgress();
	}

	// Hands the new playlist to the audio service, carrying over the current track if the service plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new list. When the service holds no list, the
		// new one is handed over without index or state.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// When the service's list equals the activity's current list, the current index is
				// left as it is; the search below runs only when the service holds a different but
				// matching list.
				if (!servicePlaylist.equals(playlist))
				{
					// A service list that does not match the new one is left alone, and the new
					// list is not handed over.
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// Keeps the service's index unless it is -1 or no longer points at the item
					// the service plays. In that case the new list is searched by item, then by
					// URI. For example, a service playing item X at index 4 while the new list
					// holds X at 6 sets index 6.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					// An index not found (-1) or out of range leaves the new list's own current
					// index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copies the service's playback state so the adapter's indicators agree with the
				// service.
				newPlaylist.playbackState = audioService.getState();
			}

			// startPosition 0 accompanies every playlist handed to the service in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Save the song to the ringtone, alarm, or notification source folder.
	private void setRingtone(int index, int type)
	{
		// Checks run in order, and each failure shows a toast and returns: no storage, no
		// playlist, bad index, live stream, and ringtone without telephony. Only when all pass is
		// SetRingtoneService started.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(Audio525829.this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(Audio525829.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Get the file to be saved.
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null)
		{
			Toast.makeText(Audio525829.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(Audio525829.this, getString(R.string.unable_to_set_live_stream,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Telephony isn't available on devices without a cellular interface.
		if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(Audio525829.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, the playlist folder and the RingtoneManager type are passed to
		// SetRingtoneService, which does the saving and replies through SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to display names for error toasts.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name = "";

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				// Any other type throws, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
				// TYPE_ALARM.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Saves the first fully visible row in this activity's private preferences, together with the
	 * playlist's playback state and current index. It runs in onPause and before a refresh so
	 * restoreListPosition can scroll back.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example in an empty list, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", position);

					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the position is on disk before onPause
					// returns.
					ed.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or row 0 when none was saved; refreshList calls it after each
	 * adapter update.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Handles the binding to AudioService: it stores the service, refreshes the UI, reconciles the
	 * local and service playlists, and plays any track that was requested before the service was
	 * available.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Save the audio service for later.
			ServiceBinder serviceBinder = (ServiceBinder)service;
			// The binder holds the service through serviceRef; the null checks below cover a get()
			// that returns null.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			// Refresh the seek bar and time labels, and the track list.
			refreshPlaybackUi();

			// If the current playlist is loaded and the player is paused, then continue blinking.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				// Don't update the audio service with the local playlist if the service playlist is non-empty.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// A matching service list replaces the local one and the adapter is pointed at
					// it, so both share one object. A non-matching list leaves the local list and
					// the service untouched.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// No playlist in the service, so use the newly-loaded one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Pending autoplay requests are consumed here when refreshList ran before the
				// service connected; refreshList clears them when it plays first.
				if (autoPlayTrackIndex >= 0)
				{
					// Play the new playlist on pending request.
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// Update the shuffle/repeat buttons.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service that CacheSyncTask and the download context actions use.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Save the cache service for later.
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			// Switches to the shared cache file and folds this activity's own cache file into it.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio525829_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Updates the seek bar and current time, then reposts itself 1000 ms later while the service
	 * is playing, which keeps a once-a-second refresh loop running.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop ends once the service is gone, when seekBar is null (onStop clears it), or
			// when playback is no longer playing.
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				// Update the seek bar position.
				int position = audioService.getPosition();

				// A position of -1 still goes to the seek bar but shows 0:00 as the time.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Schedule update.
				if (audioService.isPlaying())
				{
					int delay = 1000;
					seekBar.postDelayed(progressUpdater, delay);
				}
			}
		}
	};

	/**
	 * With the refresh item present its action view is expanded at once; otherwise progressShowing
	 * records the request so onCreateOptionsMenu can start it.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		progressShowing = (refreshMenuItem == null);
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressShowing = false;
	}

	/**
	 * statusText is updated even when the view cannot be found. The view is looked up lazily
	 * because onStop and playTrack clear the cached reference.
	 */
	private void setTrackTitle(String value)
	{
		statusText = value;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(value);
	}

	private void setCurrentTimeText(String value)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	private void setTotalTimeText(String value)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(value);
	}

	/**
	 * Moves the local cursor to position and asks the service to play it. This happens only when
	 * the adapter returns an item and a service reference exists; otherwise just the cursor moves.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null)
		{
			// The local list is handed to the service before the PLAY intent, so TRACK_INDEX
			// refers to this list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// Start service with the index of the track to play.
				Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
				startService(intent);

				trackTitleView = null;

				// The reference can remain after onStop unbinds, so the connection is reopened
				// here; onServiceConnected then refreshes the UI.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// Update the UI immediately.
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and swaps in the current playlist afterwards. It then
	 * restores the scroll position and handles any pending autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The adapter gets this activity as its click and context-menu listeners and the row
		// layout audio_list_row_audio525829.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525829);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the saved playlist scroll position.
		restoreListPosition();

		// Play the selected item if requested, or the first item if refresh was requested.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another list, so
				// a track from this list that is playing or paused is not restarted. The request
				// is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				refreshPending = false;
			}
			else if (refreshPending)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
				refreshPending = false;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String activityTitle = getString(R.string.Audio525829_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes, unlike the per-activity
	 * preferences that saveListPosition uses.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.privator.med_abdelmutalib.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Takes the stored preference first. loadShuffleModePref returns a mode, defaulting to
	 * SEQUENTIAL, whenever preferences exist, so the playlist and service fallbacks apply only
	 * when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored PLAYLIST_MODE is not a ShuffleMode
	 * name.
	 */
	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode setting = null;

		// Load the current shuffle mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			setting = Playlist.ShuffleMode.valueOf(value);
		}

		return setting;
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode setting = null;

		// Load the current repeat mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			setting = Playlist.RepeatMode.valueOf(value);
		}

		return setting;
	}

	/**
	 * Tints the shuffle button: active color for SHUFFLE, inactive color and the shuffle icon for
	 * anything else.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
				// SHUFFLE only changes the tint and keeps whatever drawable is set.
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Chooses the repeat icon and tint. ONE_TRACK uses the repeat-one icon; ALL_TRACKS and
	 * ONE_TRACK get the active tint, while OFF and other values get the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// Set the icon to the appropriate type.
			switch (mode)
			{
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(Audio525829.this, R.attr.colorPrimary));
					// This tint is applied after the colorPrimary one and is the one left in
					// effect.
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and the service's list, shuffling each as needed, then
	 * updates the button, stores the mode and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Do not shuffle the service playlist if it refers to the same tracks.
				boolean samePlaylists = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
				// The local list is shuffled first. If the service holds the same object or the
				// same order, hasSameOrder is true and it is not shuffled a second time.
				if (!samePlaylists)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Store the shuffle mode in the app preferences.
		SharedPreferences prefs = getPrefs();
		// The mode is stored as its enum name, which loadShuffleModePref reads back with valueOf.
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service gets the mode through setRepeatMode, the local list through its field, and the
	 * mode is stored under REPEAT_MODE for later sessions.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Set the new repeat mode.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		// Store the repeat mode in the app preferences.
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
			showToast(message);
	}

	/**
	 * Sets up the controls and list, restores saved state, then loads, expands or builds the
	 * playlist depending on the resource arrays and on whether the manager service is already
	 * busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio525829_activity_title);

		// Inflate the music controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// With NO_ID as the inflated id, the inflated controls keep the id of their own root
			// layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain R.id.recycler; it is used without a null check here and in
		// several later methods.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareSourceId == -1)
			shareSourceId = AppInfo.getAppNameId(this);

		// Becomes true when track info was on screen or still being fetched at save time. It
		// forces a fresh load of the saved playlist (max age 0) instead of accepting a copy up to
		// 24 hours old.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the fetch was still running, which also counts as
			// restoring track info.
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Restored flags keep the refresh spinner and refresh menu item as they were before
			// recreation.
			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so recreating the activity, for example on
		// rotation, does not replay the autoplay request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// When the manager is idle, an expandable list is loaded from the saved JSON file, while a
		// plain list is built from the resource arrays and shown at once.
		if (!Audio525829_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio525829_track_types, R.array.Audio525829_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The builder gets the same id, modes and owner that expandPlaylist uses, so lists
				// made either way match each other.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio525829/playlist_3";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio525829_track_files,
					R.array.Audio525829_track_titles,
					R.array.Audio525829_track_descriptions,
					R.array.Audio525829_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// When the manager is busy, the flags are computed only on a fresh start; after
			// recreation they came from the bundle. The pending result arrives as a broadcast once
			// onStart registers the receiver.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio525829_track_types,
					R.array.Audio525829_track_files);
			}

			if (Audio525829_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
		// a color.
		applyThemeColors(-1);
	}

	/**
	 * Cancels any running track-info task and stops the blinker so neither runs after the activity
	 * is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Returns true when no TelephonyManager exists; false only when the phone type is
	 * PHONE_TYPE_NONE. It hides and refuses the ringtone action on such devices.
	 */
	private boolean hasTelephony()
	{
		// Telephony isn't available on devices without a cellular interface.
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				return false;
		}

		return true;
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes. Any shuffle mode
	 * other than SEQUENTIAL checks the shuffle-on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem menuItem = subMenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds managed dialog 2 (the track info view) and dialog 3 (the indeterminate progress shown
	 * while info is fetched); other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
				// Create a custom view object from an XML resource file, and add the custom view to the dialog.
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView because onPrepareDialog fills it on each show
				// and onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dlg, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dlg)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels the fetch and removes dialog 3, so the
				// next showDialog(3) builds it again; without a task the dialog is just dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	// Called each time the dialog is shown, so the track info is filled in here.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 is filled from the trackInfo fields; opening dialog 3 starts the fetch for
		// pendingTrackInfoItem.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// The fields are copied only while showingTrackInfo is set; otherwise the dialog
				// keeps its previous content.
				if (showingTrackInfo && (trackInfoView != null))
				{
					// Set the values into the controls of the dialog.
					String dialogString;

					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// Only the title always shows, with a placeholder when it is empty.
						// Artist, album, year, stream status and description each show heading,
						// divider and text only when their string is non-empty, and hide all three
						// otherwise.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							dialogString = trackInfoTitle;
						else
							dialogString = getString(R.string.track_has_no_title);

						titleText.setText(dialogString);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);

					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

						if (artistText != null)
						{
							dialogString = trackInfoArtist;
							artistText.setText(dialogString);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

						if (albumText != null)
						{
							dialogString = trackInfoAlbum;
							albumText.setText(dialogString);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

						if (yearText != null)
						{
							dialogString = trackInfoYear;
							yearText.setText(dialogString);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null)
						{
							dialogString = trackInfoShoutcast;

							shoutcastText.setText(dialogString);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null)
						{
							dialogString = trackInfoDescription;

							descriptionText.setText(dialogString);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post
								(
									new Runnable()
									{
										@Override
										public final void run()
										{
											// Posted so the scroll happens after the dialog lays
											// out the new text; scrolling earlier would be clamped
											// to the old content height.
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}

				break;

			case 3:
				// Without a pending item nothing is fetched and the progress dialog is removed by
				// a posted runnable.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					// Start asynchronous task to get track info.
					if (item.type.isLiveStream())
					{
						// A live stream is fetched only when its URI differs from lastBadHtml.
						// Otherwise empty info is shown.
						if (isDifferentFromLastHtml(item.uri))
						{
							pendingTrackInfoItem = item;

							ShoutcastMetadataTask.DownloadListener listener = new Audio525829StreamInfoListener(Audio525829.this, item);
							trackInfoTask = new ShoutcastMetadataTask(listener);
							trackInfoTask.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						// Start asynchronous task to get track info.
						pendingTrackInfoItem = item;

						MetadataListener listener = new Audio525829TagsListener(Audio525829.this, item);

						// Packaged assets are read through an AssetFileDescriptor and other items
						// by URI with RemoteMetadataTask. Live streams, handled above, use
						// ShoutcastMetadataTask.
						if (item.isAsset())
						{
							trackInfoTask = new AssetMetadataTask(listener);

							try
							{
								// Asset paths are prefixed with the playlist folder when it is
								// set; for example folder "tracks" and URI "a.mp3" open
								// "tracks/a.mp3".
								String filename = item.uri;
								String folderPath = playlist != null ? playlist.folder : null;
								if ((folderPath != null) && !"".equals(folderPath))
									filename = folderPath + "/" + filename;
								AssetFileDescriptor afd = getAssets().openFd(filename);
								trackInfoTask.execute(afd);
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the task is dropped and a
								// title-only info dialog replaces the progress dialog.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								// Post to let the main thread complete and hide the progress dialog.
								if (handler != null)
								{
									handler.post
									(
										new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(3);
												showTrackInfo(item, null);
											}
										}
									);
								}
							}
						}
						else
						{
							trackInfoTask = new RemoteMetadataTask(listener);
							trackInfoTask.execute(item.uri);
						}

						break;
					}
				}
				else
				{
					// Post to let the main thread complete and hide the progress dialog.
					if (handler != null)
					{
						// Removal is posted so onPrepareDialog returns before the dialog it is
						// preparing is removed.
						handler.post
						(
							new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
								}
							}
						);
					}

					break;
				}
		}
	}

	/**
	 * A swatch color of -1 leaves the control strip background as is; the text color is passed on,
	 * where -1 again means deriving it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int toolbarTextColor)
	{
		if (toolbarSwatchColor != -1)
		{
			toolbarColor = toolbarSwatchColor;

			LinearLayout mediaControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControlsLayout != null)
				mediaControlsLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(toolbarTextColor);
	}

	// A color of -1 means the foreground color is calculated from the toolbar theme.
	private void applyThemeColors(int color)
	{
		// -1 selects the theme's primary text color as the active color. If the theme attribute
		// does not resolve, the previous active color is kept.
		if (color == -1)
		{
			// Calculate the foreground color from the toolbar theme.
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				int tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
				activeColor = tintColor;
			}
		}
		else
		{
			activeColor = color;
		}

		// The inactive color starts equal to the active one and is replaced by the theme's
		// secondary text color when the theme resolves.
		inactiveColor = activeColor;

		// Calculate the inactive color from the toolbar theme.
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			int unselectedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), activeColor);
			inactiveColor = unselectedColor;
		}

		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if (playButtonView != null)
			playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if (pauseButtonView != null)
			pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeColor);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(activeColor);

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator retint them to match the current modes.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(activeColor);
	}

	/**
	 * Shows the pause button only when isPlaying is true and the service holds this list;
	 * otherwise the play button shows. The two are never visible together.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Routes the control-strip buttons. Play, pause and stop need a service reference and do
	 * nothing without one; previous and next fall back to moving the local cursor.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			// The local list is handed over first, so the service plays this list at its current
			// index, or index 0 without a list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// If playing current service, send the request to it. Otherwise use the local playlist.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(
					audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				// Without the service playing this list, only the highlighted row moves; no
				// playback starts.
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio525829.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			// If playing current service, send the request to it. Otherwise use the local playlist.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(
					audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio525829.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for the new
			// mode.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Handles the options menu: refresh, jump to the current track, shuffle and repeat modes,
	 * share and stop. Unhandled ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// The scroll position is saved before expanding, so refreshList restores it once the
			// expanded list arrives.
			case R.id.refresh:
			{
				// Update the playlist.
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// isPlayingCurrentPlaylist already proves audioService is non-null before isPrepared
			// is called.
			case R.id.goto_current_track:
			{
				// Scrolls the list to the track the service is playing from this list.
				if (isPlayingCurrentPlaylist() && audioService.isPrepared())
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Share text comes from the service's now-playing title and shareable URI when it is
			// prepared; otherwise it describes the local current item, and the app name is the
			// last fallback.
			case R.id.share:
				String description = "";

				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						description = getString(R.string.listening_to, title);

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isShareable())
					{
						boolean hasTitle = (description.length() > 0);
						if (hasTitle)
							description += " ";

						description += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					description = describeTrack(playlist.getCurrentItem());

				// If the description is empty, use the name of the app as the description.
				if (description.length() == 0)
					description = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));

				// ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(i);
				}

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates the options menu, then drops share or refresh items that are not needed and starts
	 * a spinner requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is removed when shareMenuEnabled is false; otherwise it is pinned to the
		// action bar with its icon.
		if (!shareMenuEnabled)
			menu.removeItem(R.id.share);

		// Add the Share button to the ActionBar.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		// Show the refresh menu item (and pending refresh progress) only when it is needed.
		if (needRefreshAction)
		{
			// The reference is kept so start and stop of the refresh spinner can expand and
			// collapse its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed, or restored from the bundle, starts
			// now.
			if (progressShowing)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Stores the current list in the manager, then sends SAVE for the same file that loadPlaylist
	 * reads; the manager replies with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		// Save the current playlist to a JSON file.
		Intent intent = new Intent(
			"com.privator.med_abdelmutalib.Audio525829.PlaylistManager.action.SAVE",
			null, this, Audio525829_PlaylistManager.class);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525829_playlist.json");

		Audio525829_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id carries the track index and the group id the action, as set by
	 * menu.add(group, index, ...). Groups 1 to 3 go through the permission steps, 4 shares, 6
	 * shows track info, 11 to 19 handle playback and cache, and others go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID holds the index of the selected track.
		int index = item.getItemId();
		// An index of -1 means no track, so the superclass handles it.
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1:
				if (!ringtoneEnabled) break;
				// On Android M and later, modifying system sounds needs write-settings access
				// first; requestWriteSettingsPermission sends the user to settings and
				// onActivityResult resumes the flow.
				if (canWriteSettings())
					requestRingtonePermission(1, index);
				else
					requestWriteSettingsPermission(1, index);
				break;

			case 2:
				if (!notificationEnabled) break;
				if (canWriteSettings())
					requestRingtonePermission(2, index);
				else
					requestWriteSettingsPermission(2, index);
				break;

			case 3:
				if (!alarmEnabled) break;
				if (canWriteSettings())
					requestRingtonePermission(3, index);
				else
					requestWriteSettingsPermission(3, index);
				break;

			case 4:
				if (!shareEnabled) break;

				Intent intent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String description = describeTrack(audioItem);

						// If the description is empty, use the name of the app as the description.
						if (description.length() == 0)
							description = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// No playlist.
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);
				break;

			// Sets the item and opens dialog 3, whose onPrepareDialog starts the fetch; the result
			// ends in dialog 2.
			case 6:
				// Track info.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist == null)
					break;

				AudioItem audioItem1 = playlist.getItem(index);
				// Do not download live streams.
				if ((audioItem1 == null) || !audioItem1.isDownloadable() || audioItem1.type.isLiveStream())
					break;

				// Intent to play the track once the download completes.
				final int requestRepeatCode = RequestCodes.next();
				// The PLAY intent carries the track index, playlist id, manager action prefix and
				// title, so the service can find this track once the download finishes.
				final Playlist currentPlaylist = playlist;
				final String trackTitle = audioItem1.title;
				Intent repeatIntent = new Intent(
					"com.privator.med_abdelmutalib.audio.action.PLAY",
					null, Audio525829.this, AudioService.class);
				repeatIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", index);
				repeatIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null)
				{
					repeatIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				repeatIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX", Audio525829_PlaylistManager.getActionPrefix());
				if ((trackTitle != null) && !trackTitle.isEmpty())
					repeatIntent.putExtra("com.privator.med_abdelmutalib.extra.TITLE", trackTitle);

				// Intent to reload the saved playlist before playing.
				Intent loadIntent = Audio525829_PlaylistManager.createLoadIntent(Audio525829.this, "Audio525829_playlist.json");
				// The load intent is wrapped as a PendingIntent so the receiver can reload the
				// saved playlist before playing. Each PendingIntent gets its own RequestCodes
				// value, which keeps the system from treating it as an existing one.
				PendingIntent pendingLoadIntent = PendingIntent.getService(Audio525829.this, RequestCodes.next(), loadIntent, 0);
				repeatIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

				PendingIntent appIntent = PendingIntent.getService(
					Audio525829.this,
					requestRepeatCode,
					repeatIntent,
					0);
				if (appIntent != null)
				{
					// The bound cache service is called directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY true and the PendingIntent starts it.
					if (audioCacheService != null)
					{
						audioCacheService.downloadItem(audioItem1.uri, false, true, appIntent);
					}
					else
					{
						Intent intent1 = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent1.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem1.uri);
						intent1.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", true);
						intent1.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", appIntent);
						startService(intent1);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				else
				{
					Toast.makeText(Audio525829.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;

			// A download without autoplay, for downloadable non-live items only.
			case 12: // Download
				if (playlist != null)
				{
					AudioItem audioItem12 = playlist.getItem(index);
					// Do not download live streams.
					if ((audioItem12 != null) && audioItem12.isDownloadable() && !audioItem12.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem12.uri);
						}
						else
						{
							Intent intent1 = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem12.uri);
							intent1.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", false);
							startService(intent1);
						}
					}
				}
				break;

			case 13: // Cancel download
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem13 = playlist.getItem(index);
					if (audioItem13 != null)
						audioCacheService.cancelDownload(audioItem13.uri);
				}
				break;

			case 14:
			case 15:
				playTrack(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the chosen row is the service's current track in this
			// list; other rows are ignored.
			case 16: // Pause
				if ((audioService != null) && (playlist != null))
				{
					boolean isPlayingSelectedItem = (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(index);

					if (isPlayingSelectedItem)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent intentPause = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intentPause);
					}
				}
				break;

			case 17: // Stop
				if ((audioService != null) && (playlist != null))
				{
					boolean isPlayingSelectedItem = (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(index);

					if (isPlayingSelectedItem)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent intentStop = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intentStop);
					}
				}
				break;

			// Rewinds the current track to 0 when it is playing from this list, and sets the
			// cached size to 0 for the row when the cache service is bound. Rows are redrawn only
			// if something changed.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					boolean isPlayingSelectedItem = (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(index);

					if (isPlayingSelectedItem)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(index), 0);
						}

						changed = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(index), 0);
							changed = true;
						}
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached copy directly through the bound service, or by a DELETE intent
			// when it is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent intent1 = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
							startService(intent1);
						}
						else
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every recognised group reports handled, including when its feature flag stops the
		// action.
		return true;
	}

	/**
	 * Fills the long-press menu for one row, using the row index as each entry's item id and the
	 * action as its group. Invalid indexes get no menu entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if ((playlist == null) || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with telephony, matching the check in
		// setRingtone.
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Finishes a track-info fetch, possibly called from a listener off the UI thread. It clears
	 * the task and pending item at once, then posts the dialog swap to the handler. A null info or
	 * TrackInfo2.empty() gives a title-only dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Post to let the main thread complete and hide the progress dialog.
		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);

						// Display only the title if no result was found on the server.
						if (info == null || info == TrackInfo2.empty())
						{
							// info is compared with TrackInfo2.empty() by reference, so only that
							// exact instance or null counts as no result.
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						else
						{
							String newLine = System.getProperty("line.separator");

							// A non-empty stream song title is appended after a blank line; for
							// example "Station" and "Song" give "Station", an empty line, then
							// "Song".
							trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
							// Builds five lines: online or offline status, current and unique
							// listeners, peak listeners, maximum listeners and bitrate.
							trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
									getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
									getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
									getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
									getString(R.string.metadata_bitrate, info.bitrate);
						}

						// Stream results carry no artist, album or year, so those sections stay
						// hidden; the description comes from the playlist item.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;

						// Show the dialog.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// Opening dialog 2 runs onPrepareDialog, which copies the fields just set
						// into the views.
						showDialog(2);

						// The return value is ignored, and lastBadHtml is not changed here.
						isDifferentFromLastHtml(item.uri);
					}
				}
			);
		}
	}

	// The track-info callbacks (TagsListener, ItemInfoRunnable) do in these steps what showTrackInfo does inline.
	void clearTrackInfo()
	{
		trackInfoTask = null;
	}

	/**
	 * Clearing the item means onSaveInstanceState no longer stores it, so a recreated activity
	 * does not treat the fetch as still running.
	 */
	void prepareTrackInfoDialog()
	{
		pendingTrackInfoItem = null;
	}

	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	// Returns whether the URI differs from the last stored one.
	private boolean isDifferentFromLastHtml(String uri)
	{
		// A null URI returns false, so a live stream without a URI shows empty info instead of
		// fetching.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Binds the audio service if no bind is pending, registers the three receivers, and refreshes
	 * the playback UI from whatever service is already bound.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBinding)
		{
			// The START action is used only for binding; playback requests go through startService
			// with the service's own actions.
			serviceBinding = true;
			Intent intent = new Intent(
				"com.privator.med_abdelmutalib.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		String action;

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null, so every start registers one fresh receiver.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");
			action = "com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED";
			filter.addAction(action);
			action = "com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED";
			filter.addAction(action);
			action = "com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED";
			filter.addAction(action);
			action = "com.privator.med_abdelmutalib.broadcast.ERROR";
			filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
			action = "com.privator.med_abdelmutalib.SetRingtoneService.ERROR";
			filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.Audio525829.PlaylistManager.broadcast.PLAYLIST_LOADED");
			action = "com.privator.med_abdelmutalib.Audio525829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			filter.addAction(action);
			action = "com.privator.med_abdelmutalib.Audio525829.PlaylistManager.broadcast.PLAYLIST_SAVED";
			filter.addAction(action);
			action = "com.privator.med_abdelmutalib.Audio525829.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			filter.addAction(action);
			action = "com.privator.med_abdelmutalib.Audio525829.PlaylistManager.broadcast.ERROR";
			filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Bring the controls in line with the service right away when the service reference
		// survived from an earlier binding.
		refreshPlaybackUi();
	}

	/**
	 * Syncs the seek bar, time labels, title, play/pause buttons and list indicators with the
	 * service. Everything is reset to zero and the no_track placeholder when the service is absent
	 * or on another list.
	 */
	private void refreshPlaybackUi()
	{
		boolean isPlayingCurrentPlaylist;
		// Looked up on every call because onStop clears the cached seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			isPlayingCurrentPlaylist = (audioService != null) && isPlayingCurrentPlaylist();

			// Only enable the seek bar if the current playlist is playing.
			seekBar.setEnabled(isPlayingCurrentPlaylist);

			if (isPlayingCurrentPlaylist)
			{
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when no status
					// message is showing.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalDuration = audioService.getDuration();
					String timeString = "0:00";
					if (totalDuration != -1)
						timeString = TimeFormatter.format(totalDuration);
					setTotalTimeText(timeString);

					// Make sure the position updater is running.
					if (audioService.isPlaying())
					{
						int milliSecs = 1000;
						seekBar.postDelayed(progressUpdater, milliSecs);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on every refresh. User drags seek the service only
				// while it plays this list; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});

				final boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				// The list is redrawn so rows drop their playing indicators.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				// Refresh the playlist to remove the "currently playing" indicators.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stops the blinker and shows the time again so it is not left hidden partway through a blink.
	 * Nothing happens until currentTimeView has been looked up.
	 */
	private void stopBlink()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True when the service's playlist matches this activity's list, whatever the playback state;
	 * the receivers, buttons and seek bar all gate on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean playing = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
		return playing;
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds, unregisters receivers, drops cached views and stops the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		boolean isSaving = Audio525829_PlaylistManager.isSavingOrExpanding(this);
		if (playlistExpandable && !isSaving)
		{
			// Save the current playlist to a JSON file.
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is cleared too, so the next onStart can bind again; audioService keeps
		// its reference.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so later lookups find the views again, and so progressUpdater stops rescheduling
		// once seekBar is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Saves everything onCreate restores: the pending fetch, lastBadHtml, the track-info dialog
	 * state and text, the spinner and refresh flags, expandability and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while it is showing, from the live ScrollView.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// Save the scroll position of the dialog so it can be restored.
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save the playlist expandable state so the class knows whether to save/load the playlist.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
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

		// The list scroll position is written whenever the activity leaves the foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * On returning to an expandable list, an EXPANDED status triggers a fresh expansion and a
	 * SAVED status reloads the file; other statuses leave the list unchanged.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio525829_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, a one-day limit on the saved copy's age.
				long maxCopyAge = 1000 * 60 * 60 * 24;
				loadPlaylist(maxCopyAge);
			}
		}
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return classNamesArray;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}

	/**
	 * Maps codes 1, 2 and 3 back to the ringtone types and uses the index stored before the
	 * prompt. Empty results from a cancelled prompt or a denial do nothing, and the pending state
	 * is reset after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// pendingItemIndex was stored by requestRingtonePermission, because the system
					// prompt does not return it.
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset pending request info.
		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument;
	 * cancelListener handles back or outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dlg.show();
	}

	/**
	 * Stores the type and index, then asks whether to open the system write-settings screen for
	 * this package. The answer returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionCode = type;
		pendingItemIndex = index;

		// Ask the user to allow modifying system settings.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Let the user enable the setting manually.
							int REQUEST_WRITE_SETTINGS = 50;
							// ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the settings
							// page for this app, where the user grants the access manually.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.privator.med_abdelmutalib"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// No, or unknown button.
							pendingPermissionCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// User did not agree, so reset pending request info.
					pendingPermissionCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * On code 50 it checks the access again. If granted it resumes with the storage permission
	 * step using the stored code and index; otherwise it clears them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		int REQUEST_WRITE_SETTINGS = 50;
		boolean granted;
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			granted = canWriteSettings();
			if (granted)
			{
				// Continue with the pending ringtone request.
				if (pendingPermissionCode != -1 && pendingItemIndex != -1)
				{
					requestRingtonePermission(pendingPermissionCode, pendingItemIndex);
				}
			}
			else
			{
				// Reset pending request info.
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below Android M there is no separate write-settings grant, so it reports true.
	 */
	private boolean canWriteSettings()
	{
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			granted = Settings.System.canWrite(this);
		}

		return granted;
	}

	/**
	 * Keeps one Toast and changes its text, so rapid shuffle or repeat toggles replace the message
	 * instead of queueing several; empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// If a Toast is already displayed, simply change its text.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
}
