/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in the play/pause buttons, the seek bar, the time
 * labels and a title line. The playlist is either built directly from resource arrays or, when it
 * is expandable, loaded, expanded and saved by Audio525833_PlaylistManager; the manager's results
 * come back as local broadcasts to PlaylistManagerReceiver and are handed to the service through
 * syncServicePlaylist. Binding and receiver registration happen in onStart and are undone in
 * onStop, and audioService stays null until the first connection arrives. Shuffle and repeat
 * choices persist in a private preferences file and are applied to both the screen's and the
 * service's playlist. A per-row context menu offers download, ringtone, share and track-info
 * actions; track info runs a metadata task behind a progress dialog and then shows a details
 * dialog.
 */
package com.privator.med_abdelmutalib;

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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Button clicks, row taps and context-menu picks all end in playTrack, setShuffleMode,
 * setRepeatMode or an intent to the service. The screen then redraws from the service's broadcasts
 * rather than from its own guesses.
 */
public class Audio525833 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * The playlist this screen shows. After onServiceConnected or a manager broadcast it can be
	 * the very same instance the service holds, so a cursor move on one then shows in the other.
	 */
	private Playlist currentPlaylist;
	/**
	 * Taken from the binder in onServiceConnected and nulled only in onDestroy; code that uses it
	 * checks for null first or goes through isCurrentPlaylistPlaying, which does.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheConnectionHolder cacheConnection;
	/**
	 * The metadata lookup started by onPrepareDialog for dialog 3. It is cancelled when that
	 * progress dialog is cancelled or the activity is destroyed, and it is nulled once results are
	 * shown.
	 */
	CancellableTask trackInfoTask;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the playlist is expandable; it keeps the refresh entry in the options menu and is
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track arrays describe a playlist that must go through the playlist manager; when
	 * false, onCreate builds the list directly.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It is consumed once, by onServiceConnected or by refreshPlaylistAdapter,
	 * whichever runs first with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	int defaultTitleResId = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Holds a ringtone request while the asynchronous settings and permission screens are up; -1
	 * means nothing is pending. The dialogs' cancel paths and the result callbacks reset both
	 * fields.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * bindRequested is set as soon as bindService is called, so onStart and playTrack don't bind
	 * twice while the connection is pending; serviceBound only becomes true in onServiceConnected.
	 * onStop clears both so the next onStart binds again.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;
	/**
	 * Last text given to the title line, kept even when the view can't be found and saved with the
	 * instance state. Several checks compare it with the no_track string to decide whether a real
	 * title is still missing.
	 */
	private String statusText;

	private TextView timeCurrentView;
	private TextView timeTotalView;

	private SeekBar seekBar;

	private View trackInfoView;
	/**
	 * Contents of the track-info dialog (id 2), filled by showTrackInfo and read by
	 * onPrepareDialog. All of them round-trip through the instance state, including the scroll
	 * offset, so the dialog can be rebuilt after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads
	 * it to start the lookup, and it is cleared when results arrive or the lookup is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True while dialog 2 should be visible. Its OK button and its cancel reset it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * isNewHtml compares a live stream's uri with this value; on a match the stream metadata
	 * request is skipped and empty info is shown. It is volatile, so a value written on another
	 * thread is seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when showRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
	 * can expand the refresh item once the item is created.
	 */
	private boolean startProgressWhenReadyFlag;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * These switches decide which context-menu and toolbar share entries appear, and the matching
	 * handlers act only while the switch is set.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Shared by all instances; used here only to decide whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * One Toast that is reused, so repeated shuffle or repeat taps replace its text instead of
	 * queuing a new toast each time.
	 */
	private Toast toast = null;

	/**
	 * textColor tints the controls and the active mode indicators, and iconColor tints the
	 * inactive indicators; applyThemeColors derives both, and the icon updaters choose between
	 * them.
	 */
	private int toolbarColor;
	private int textColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;

	/**
	 * Blink phase of the current-time label. The blink runnable applies it and then flips it, so
	 * the label alternates on each tick.
	 */
	private boolean timeOverlayVisible = false;

	/**
	 * Created together with the activity, so its posts run on the activity's main thread. It
	 * defers dialog changes until the current dialog callback has returned.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;

	/**
	 * Builds the share text for an item: the title, followed by whichever of artist, album and
	 * year are present in parentheses and joined by commas, plus the uri when the item is
	 * shareable; without a title it falls back to the uri. For example, title "Song", artist "A",
	 * no album and year "1999" give "Song (A, 1999)" before it is formatted into the listening_to
	 * string. A null item still reaches the formatting step, with an empty value.
	 */
	private String describeItem(AudioItem item)
	{
		String statusText = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);
				String trackInfo = "";
				// The nested branches only place the commas: the first field present gets no
				// leading comma and each later one gets ", ". With album and year only, the result
				// is "(Album, Year)".
				if (haveArtist || haveAlbum || haveYear)
				{
					trackInfo += "(";
					if (haveArtist)
					{
						trackInfo += trackArtist;
						if (haveAlbum)
							trackInfo += ", " + trackAlbum;
						if (haveYear)
							trackInfo += ", " + trackYear;
					}
					else
					{
						if (haveAlbum)
						{
							trackInfo += trackAlbum;
							if (haveYear)
								trackInfo += ", " + trackYear;
						}
						else
						{
							if (haveYear)
								trackInfo += trackYear;
						}
					}
					trackInfo += ")";
				}
				trackTitle += (trackInfo.length() > 0 ? " " + trackInfo: "");
				statusText = trackTitle;
				// Only shareable items append a space and their uri after the title part.
				if (item.isShareable())
					statusText += " " + item.uri;
			}
			else
			{
				// An untitled item falls back to its raw uri; with no uri either, the value passed
				// to the format stays empty.
				if (item.uri != null && item.uri.length() > 0)
					statusText = item.uri;
			}
		}
		statusText = getString(R.string.listening_to, statusText);
		return statusText;
	}

	/**
	 * Records the text in statusText even when the title view can't be found, and caches the view
	 * on its first lookup. onStop and playTrack null the cache so the view is looked up again.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Same lazy lookup and caching as the title, for the elapsed-time label; with no view the text
	 * is simply dropped.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Lazy lookup and caching for the total-time label, mirroring the elapsed-time setter.
	 */
	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	/**
	 * A WHITE argument means "take colors from the theme": the toolbar theme's primary text color
	 * replaces it when that theme attribute resolves, and otherwise the previous textColor stays.
	 * Any other color is used as given. Play, pause, prev, next and the title and time labels get
	 * textColor; shuffle and repeat get iconColor until their updaters retint them for the active
	 * mode.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == android.graphics.Color.WHITE)
		{
			int appThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (appThemeResId != 0)
				this.textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, appThemeResId));
		}
		else
			this.textColor = textColor;

		// iconColor starts equal to textColor and becomes the theme's secondary text color,
		// derived from textColor, only when the toolbar theme resolves.
		iconColor = this.textColor;
		int appThemeResId = ThemeUtils.resolveResourceId(this,  R.attr.toolbar_theme);
		if (appThemeResId != 0)
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, appThemeResId), this.textColor);

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(this.textColor);

		TextView trackCurrentTimeView = (TextView) findViewById(R.id.time_current);
		if (trackCurrentTimeView != null)
			trackCurrentTimeView.setTextColor(this.textColor);

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView trackTotalTimeView = (TextView) findViewById(R.id.time_total);
		if (trackTotalTimeView != null)
			trackTotalTimeView.setTextColor(this.textColor);
	}

	/**
	 * Moves the local playlist cursor first. Then, only if the adapter has an item at that index
	 * and the service reference is set, it hands the whole playlist to the service, resets the
	 * start position and auto-resume, and sends a play intent carrying the index. Starting the
	 * service, not only binding to it, lets playback outlive this activity's unbind in onStop.
	 */
	private void playTrack(int trackIndex)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex): null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forgets the cached title view, so the next title update looks the view up again.
			trackTitleView = null;
			// If the connection dropped while the reference survived, it binds again with the same
			// intent; otherwise it refreshes the seek bar straight away.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	/**
	 * Applies the mode to both playlists, updates the indicator, persists the mode under
	 * PLAYLIST_MODE and shows the optional toast. Choosing SHUFFLE reshuffles the screen's
	 * playlist; the service's playlist is reshuffled on its own only when hasSameOrder reports a
	 * different order, so one instance shared by both fields is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (this.currentPlaylist != null)
			{
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && servicePlaylist.hasSameOrder(this.currentPlaylist) == false)
					servicePlaylist.shuffle();
			}
			else
			{
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The saved preference wins. loadSavedPlaylistMode already defaults to SEQUENTIAL, so the
	 * fallbacks to the playlist, then the service, then SEQUENTIAL are reached only when getPrefs
	 * returns null.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = loadSavedPlaylistMode();
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
				shuffleMode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * An active mode is tinted with textColor and an inactive one with iconColor; SHUFFLE keeps
	 * the current drawable and only changes its tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same precedence as getPlaylistMode: the stored REPEAT_MODE, which defaults to OFF, unless no
	 * preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Sets the mode on the service without checking which playlist it plays, then on the local
	 * playlist. It updates the icon, persists REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * OFF shows the plain repeat icon in iconColor. ONE_TRACK switches to the repeat-one icon and
	 * ALL_TRACKS uses the plain icon, both ending tinted with textColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and this
	 * screen's playlist is the one the service holds, so a service busy with another playlist
	 * still leaves play showing here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isCurrentPlaylist = (isPlaying && isCurrentPlaylistPlaying());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when a service is bound and its playlist matches this screen's, whatever the playback
	 * state; many UI paths use it to ignore a service working on another playlist.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean playing = false;
		if (audioService != null && currentPlaylist != null)
			playing = currentPlaylist.matches(audioService.getPlaylist());
		return playing;
	}

	/**
	 * The main refresh of the player strip. With a service on this screen's playlist it enables
	 * the bar and, once the player is prepared, sets the maximum to the duration, fills a missing
	 * title, and writes position and total time, showing 0:00 for -1. Otherwise it resets
	 * everything to the no-track state and redraws the rows. The seek bar is looked up again on
	 * every call.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when no title view is cached,
					// no text is recorded, or the title still reads no_track, so a title set
					// earlier by a broadcast is kept.
					if (this.trackTitleView == null || this.statusText == null || (this.statusText != null && this.statusText.equals(getString(R.string.no_track))))
						setTrackTitleText(audioService.getNowPlayingText());

					String timeText;
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					int duration = audioService.getDuration();
					timeText = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
					setTotalTimeText(timeText);

					// Starts the one-second tick only while playing; a paused or merely prepared
					// player shows a static position.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekProgressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// The listener is reinstalled on every refresh. It reacts only to user drags: it
				// seeks the service only while that service still plays this playlist, and it
				// moves the time label to the dragged position in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar theSeekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null)
						{
							if (Audio525833.this.isCurrentPlaylistPlaying())
								audioService.seekTo(progress); // This makes it seek to the chosen location
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				hideTimeOverlay();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing, and stops on its own once
	 * playback pauses or stops; updateSeekBar starts it again. It uses the cached seekBar, so
	 * after onStop nulls that field it neither updates nor reposts.
	 */
	private Runnable seekProgressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(seekProgressUpdater, 1000);
				}
			}
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer seekTimeAnimator = new BlinkTimer(
		new Runnable() {
			@Override
			public void run()
			{
				// Runs on each BlinkTimer tick and does nothing until the time label has been
				// looked up.
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(timeOverlayVisible ? View.VISIBLE : View.INVISIBLE);
					timeOverlayVisible = !timeOverlayVisible;
				}
			}
		});

	/**
	 * Stops the blink and forces the time label visible, so the label is not left hidden after
	 * playback resumes or stops. It acts only once the label has been looked up.
	 */
	private void hideTimeOverlay()
	{
		if (seekTimeAnimator != null && timeCurrentView != null)
		{
			seekTimeAnimator.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String eventName() { return "Audio".toLowerCase() + "_event"; }

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio525833_activity_title);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A swatch color of -1 leaves the controls' background alone. The text color is reapplied in
	 * every case through applyThemeColors, where WHITE selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Sets up the controls and list, restores saved state and starts getting a playlist. Anything
	 * that needs the service waits for the bind made in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio525833_activity_title);
		// The stub is inflated with NO_ID as its inflated id, so the inflated controls keep the id
		// from their own layout; if inflation returns null, the stub is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(android.view.View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app-name resource resolved here is the fallback used later in share texts.
		if (defaultTitleResId == -1)
			defaultTitleResId = AppInfo.getAppNameId(this);

		// Restores the track-info, refresh and title state written by onSaveInstanceState; the key
		// names must match the ones used there. statusText goes to the title view immediately.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = (String) savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);

			this.startProgressWhenReadyFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The autoplay extra is read only on a fresh start, so a rotation does not restart the
		// requested track.
		Intent callingIntent = getIntent();
		if (callingIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
			callingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// If the manager is neither loading nor expanding, this either asks it to load the saved
		// expandable playlist or builds a fixed list here. If the manager is busy, the screen
		// waits for its broadcast and shows refresh progress while an expansion runs.
		if (Audio525833_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio525833_track_types, R.array.Audio525833_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Accept a saved playlist up to one day old unless track info is being shown
				boolean usePlaylistFile = (showingTrackInfo == false && pendingTrackInfoItem == null);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms. The 0 alternative also applies while a
				// restored track-info fetch is still pending.
				loadPlaylistWithMaxAge(usePlaylistFile == true ? (24 * 60 * 60 * 1000) : 0);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the saved shuffle and repeat modes, under the same fixed id that
				// expandPlaylist uses, and is bound to the list at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio525833/playlist_6";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio525833_track_files, R.array.Audio525833_track_titles, R.array.Audio525833_track_descriptions, R.array.Audio525833_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				currentPlaylist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start during manager work the two flags are recomputed; after recreation
			// the values restored from the bundle stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio525833_track_types, R.array.Audio525833_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio525833_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		// WHITE makes applyThemeColors take colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColors(android.graphics.Color.WHITE);
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so this returns true;
	 * from M on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this) == false)
				return false;
		}
		return true;
	}

	/**
	 * Stores the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult uses to continue; cancel, back
	 * or any other button clears the pending request.
	 */
	private void requestWriteSettingsAndSetRingtone(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.privator.med_abdelmutalib"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * After the settings screen returns (code 50), the grant is checked again instead of trusting
	 * resultCode. A request that is still pending continues to the storage-permission step, and if
	 * the grant is still missing the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						checkPermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks the submenu entries that match the persisted modes each time the menu opens, so
	 * changes made with the on-screen indicators appear here. Any shuffle mode other than
	 * SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				int selectedItemResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				MenuItem modeMenuItem = shuffleModeSubMenu.findItem(selectedItemResId);
				if (modeMenuItem != null)
					modeMenuItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedItemResId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						selectedItemResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedItemResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedItemResId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeMenuItem = repeatModeSubMenu.findItem(selectedItemResId);
				if (modeMenuItem != null)
					modeMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Stores the first fully visible row and the current track, which refreshPlaylistAdapter later
	 * uses to scroll back.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Applies only to expandable playlists. The manager's last status decides the next step:
	 * EXPANDED expands again, SAVED reloads the file with the one-day limit, and any other status
	 * leaves the current list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio525833_PlaylistManager.readStatus(this);
			switch (status)
			{
				case EXPANDED:
					expandPlaylist();
					break;
				case SAVED:
					loadPlaylistWithMaxAge(24 * 60 * 60 * 1000); // 1 Day maximum age of playlist to load
					break;
				default:
					break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog is shown; otherwise the key is absent
		// and the restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReadyFlag);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player-type preference, binds to AudioService with the START action unless a bind
	 * is pending or live, and registers the three local receivers, each only when it isn't already
	 * registered. updateSeekBar then draws the idle state until the connection arrives.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && bindRequested == false)
		{
			bindRequested = true;
			Intent intent = new Intent("com.privator.med_abdelmutalib.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");
			filter.addAction("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED");
			filter.addAction("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED");
			filter.addAction("com.privator.med_abdelmutalib.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			AudioServiceReceiver frr = new AudioServiceReceiver();
			if (frr != null)
			{
				localBroadcastManager.registerReceiver(frr, filter);
				audioServiceReceiver = frr;
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privator.med_abdelmutalib.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			SetRingtoneReceiver frr = new SetRingtoneReceiver();
			if (frr != null)
			{
				localBroadcastManager.registerReceiver(frr, filter);
				setRingtoneReceiver = frr;
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.Audio525833.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privator.med_abdelmutalib.Audio525833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privator.med_abdelmutalib.Audio525833.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privator.med_abdelmutalib.Audio525833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privator.med_abdelmutalib.Audio525833.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			PlaylistManagerReceiver frr = new PlaylistManagerReceiver();
			if (frr != null)
			{
				localBroadcastManager.registerReceiver(frr, filter);
				playlistManagerReceiver = frr;
			}
		}
		updateSeekBar();
	}

	/**
	 * Connection to AudioService, used for every bind in this screen; its callbacks arrive after
	 * bindService returns.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// cast the bind to appropriate class
			ServiceBinder binder = (ServiceBinder) service;
			// give the activity a reference to the service
			audioService = (AudioService) binder.serviceRef.get();
			// serviceBound changes here rather than at bind time, which is why onStart and
			// playTrack also track bindRequested.
			serviceBound = true;
			updateSeekBar();
			// If playback was paused from elsewhere while this screen was away, the time label
			// starts blinking to match.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				// Update the screen in case the notification was used to toggle pause/play
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (seekTimeAnimator != null)
						seekTimeAnimator.start();
				}
			}
			// Playlist handoff. A service with no tracks gets this screen's playlist. If the
			// service holds a matching playlist, this screen adopts that instance and rebinds the
			// adapter, so both share one cursor. A service playing a different playlist is left
			// alone.
			if (currentPlaylist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0; // make sure player type is reset
					audioService.setAutoResume(false);
				}
				else if (currentPlaylist.matches(servicePlaylist))
				{
					currentPlaylist = servicePlaylist;
					audioService.startPosition = 0; // make sure player type is reset
					audioService.setAutoResume(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(currentPlaylist);
				}

				// If auto-play was requested, start playing
				if (autoPlayTrack >= 0)
				{
					// autoPlayTrack takes precedence over autoPlayFirst, and both are cleared so
					// the request is served only once.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect it points the cache service at the shared audio_cache.dat and merges in, then
	 * deletes, this screen's own Audio525833_cache.dat. On disconnect the bound flag and the
	 * connection holder are cleared.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// cast the bind to appropriate class
			ServiceBinder binder = (ServiceBinder) service;
			// give the activity a reference to the service
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio525833_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheConnection = null;
		}
	};

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds and clears both bind flags so onStart binds again, unregisters the
	 * receivers and drops cached views. Unbinding does not stop a service that was started with
	 * startService, so playback started here continues.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (this.playlistExpandable && Audio525833_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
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
		trackTitleView = null; // Ensure player title bar reflects current player after activity is restarted
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels a running track-info lookup and the blink timer before the base class tears down,
	 * and drops the service reference.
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
		seekTimeAnimator.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * When showShareAction is set, the share item is pinned to the toolbar with its icon;
	 * otherwise it is removed. The refresh item exists only for expandable playlists, and a
	 * refresh started before the menu existed is shown now through startProgressWhenReadyFlag. The
	 * last call goes to the base class's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReadyFlag)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The repeat entries act only when there is a playlist. The shuffle entries leave finished
	 * false, so the base class also receives them after the mode is set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean finished = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// The list scrolls to the current row; only without one does the toast say so.
				if (currentPlaylist != null && currentPlaylist.isValidIndex(currentPlaylist.getCurrentIndex()))
					layoutManager.scrollToPositionWithOffset(currentPlaylist.getCurrentIndex(), 0);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				finished = true;
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					finished = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					finished = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					finished = true;
				}
				break;
			// Saves the scroll position first so the rebuilt list can return to it, then asks the
			// manager to rebuild the playlist and shows progress.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				finished = true;
				break;
			// The share text comes from, in order: the now-playing text of a prepared service
			// (skipped when it reads no_track), the playlist's current item through describeItem,
			// and finally the app name. For example, a prepared service showing "Live" on a
			// shareable item gives the listening_to text for "Live", then a space and the item's
			// uri.
			case R.id.share:
				String statusText = "";
				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false)
						statusText = getString(R.string.listening_to, trackTitle);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isShareable())
						statusText += (statusText.length() > 0 ? " " : "") + item2.uri;
				}
				else if (currentPlaylist != null)
				{
					int currentTrack = currentPlaylist.getCurrentIndex();
					if (currentTrack != -1)
					{
						AudioItem currentTrackObject = currentPlaylist.getCurrentItem();
						statusText = describeItem(currentTrackObject);
					}
				}
				// Empty means neither source produced text, as with no prepared service and no
				// current track.
				if (statusText.length() == 0)
					statusText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleResId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity(intent);
				finished = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Sends the service's stop action; without a service reference nothing happens.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				finished = true;
				break;
		}
		return (finished || super.onOptionsItemSelected(item));
	}

	/**
	 * Next and prev drive the service only when it plays this playlist; otherwise they move the
	 * local cursor and redraw the rows without starting playback. Shuffle toggles between its two
	 * modes, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each change with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		// Create intent to start service
		Intent intent;

		switch (v.getId())
		{
			case R.id.next:
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			// Hands the current playlist over and starts at its current index, or at 0 when there
			// is no playlist; the player-type extra is fixed at 0.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (currentPlaylist != null ? currentPlaylist.getCurrentIndex(): 0);
					intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			case R.id.prev:
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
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
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the row position, which onContextItemSelected reads back. An
	 * invalid position gets no entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if (currentPlaylist == null || currentPlaylist.isValidIndex(position) == false)
			return;

		AudioItem item = currentPlaylist.getItem(position);
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry is offered only on devices that report telephony, matching the check
		// in setAsRingtone.
		if (showRingtoneMenu && hasTelephony())
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (showNotificationMenu)
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (showAlarmMenu)
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (showShareMenu)
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id and treats the item id as the track position. An id of -1 and
	 * unknown groups go to the base class; handled groups return true even when a guard skips the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		if (position != -1)
		{
			switch (menuItem.getGroupId())
			{
				// Download then play. A play intent for AudioService, carrying the track index,
				// player type, playlist id, the manager's action prefix, the title and a second
				// PendingIntent that loads the saved playlist file, is wrapped in a PendingIntent
				// and handed to the cache service as the autoplay action. Without a bound cache
				// service, the same PendingIntent goes as an extra on a DOWNLOAD intent.
				case 11: // download, then play
					if (currentPlaylist != null)
					{
						AudioItem item = currentPlaylist.getItem(position);
						// Live streams and items that are not downloadable are skipped without any
						// message.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// Each PendingIntent gets its own code from RequestCodes, so the play
							// and load intents stay separate entries.
							int requestCode = RequestCodes.next();
							String title = item.title;
							PendingIntent loadPlaylistIntent = null;
							Playlist thisPlaylist = currentPlaylist;
							Intent playIntent = new Intent("com.privator.med_abdelmutalib.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
							if (thisPlaylist != null)
								playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", thisPlaylist.id);
							playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX", Audio525833_PlaylistManager.getActionPrefix());
							if (title != null && title.isEmpty() == false)
								playIntent.putExtra("com.privator.med_abdelmutalib.extra.TITLE", title);
							Intent loadPlaylist = Audio525833_PlaylistManager.createLoadIntent(this, "Audio525833_playlist.json");
							loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0);
							playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								if (audioCacheService != null)
									audioCacheService.downloadItem(item.uri, false, true, pendingIntent);
								else
								{
									Intent downloadIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								eventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Download only: the same eligibility checks as above, with AUTOPLAY false on the
				// fallback intent.
				case 12: // download only
					if (currentPlaylist != null)
					{
						AudioItem item = currentPlaylist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (audioCacheService == null)
							{
								Intent downloadIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else
								audioCacheService.download(item.uri);
						}
					}
					break;
				// Removes the cached copy of the row's uri, by a direct call when the cache
				// service is bound and by a DELETE intent otherwise.
				case 19: // delete
					if (currentPlaylist != null)
					{
						AudioItem item = currentPlaylist.getItem(position);
						if (item != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteItem(item.uri);
							else
							{
								Intent deleteIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Needs a bound cache service; without one nothing happens.
				case 13: // reset
					if (currentPlaylist != null && audioCacheService != null)
					{
						AudioItem item = currentPlaylist.getItem(position);
						if (item != null)
							audioCacheService.cancelDownload(item.uri);
					}
					break;
				// Acts only when the row is the current track of a playlist matching the
				// service's, so pausing any other row does nothing.
				case 16: // pause
					if (audioService != null && currentPlaylist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isCurrentPlaylist = (currentPlaylist != null && currentPlaylist.matches(servicePlaylist) && currentPlaylist.isCurrentIndex(position));
						if (isCurrentPlaylist)
						{
							audioService.startPosition = 0; // make sure player type is reset
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop playback
					if (audioService != null && currentPlaylist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isCurrentPlaylist = (currentPlaylist != null && currentPlaylist.matches(servicePlaylist) && currentPlaylist.isCurrentIndex(position));
						if (isCurrentPlaylist)
						{
							audioService.startPosition = 0; // make sure player type is reset
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// On the playing row, the service seeks to 0 and, if the cache service is bound,
				// the cached item size is set to 0; on any other row only the cached size is
				// zeroed. The rows redraw when either path changed something.
				case 18: // rewind to start
					if (audioService != null && currentPlaylist != null)
					{
						boolean haveChange = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isCurrentPlaylist = (currentPlaylist != null && currentPlaylist.matches(servicePlaylist) && currentPlaylist.isCurrentIndex(position));
						if (isCurrentPlaylist)
						{
							audioService.startPosition = 0; // make sure player type is reset
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemSize(currentPlaylist.getUri(position), 0);
							haveChange = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setItemSize(currentPlaylist.getUri(position), 0);
								haveChange = true;
							}
						}
						if (haveChange)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 14:
				case 15: // play
					playTrack(position);
					eventName();
					getActivityTitleForAnalytics();
					break;
				// The group numbers 1, 2 and 3 double as this screen's ringtone codes, which
				// checkPermissionAndSetRingtone maps to RingtoneManager types. Without
				// write-settings access, the settings request runs first and resumes the same call
				// from onActivityResult.
				case 1: // ringtone
					if (showRingtoneMenu)
					{
						if (canWriteSettings())
							checkPermissionAndSetRingtone(1, position);
						else
							requestWriteSettingsAndSetRingtone(1, position);
					}
					break;
				case 2: // notification sound
					if (showNotificationMenu)
					{
						if (canWriteSettings())
							checkPermissionAndSetRingtone(2, position);
						else
							requestWriteSettingsAndSetRingtone(2, position);
					}
					break;
				case 3: // alarm sound
					if (showAlarmMenu)
					{
						if (canWriteSettings())
							checkPermissionAndSetRingtone(3, position);
						else
							requestWriteSettingsAndSetRingtone(3, position);
					}
					break;
				// Parks the chosen item in pendingTrackInfoItem and shows progress dialog 3, whose
				// onPrepareDialog starts the lookup.
				case 6: // track information
					if (currentPlaylist != null)
					{
						AudioItem item = currentPlaylist.getItem(position);
						if (item != null)
						{
							pendingTrackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				// Shares the selected row's text from describeItem; a missing playlist or item
				// shows an error toast instead.
				case 4: // share
					if (showShareMenu)
					{
						String statusText = "";
						Intent intent = null;
						if (currentPlaylist != null)
						{
							AudioItem item = currentPlaylist.getItem(position);
							if (item != null)
							{
								statusText = describeItem(item);
								if (statusText.length() == 0)
									statusText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleResId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, statusText);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The playlist is handed over through setCurrentPlaylist before the SAVE intent starts the
	 * manager, so the save works on this screen's current object.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.privator.med_abdelmutalib.Audio525833.PlaylistManager.action.SAVE", null, this, Audio525833_PlaylistManager.class);
		saveIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525833_playlist.json");
		Audio525833_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	/**
	 * Gives the manager an empty playlist carrying only the fixed id, the source, the saved modes
	 * and the owner class, together with the four resource array ids and the file name;
	 * SAVE_AFTER_EXPANDING asks it to save the result too. The finished list returns through
	 * PLAYLIST_EXPANDED, which hides the progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.privator.med_abdelmutalib.Audio525833.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525833_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio525833/playlist_6";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio525833_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525833_track_files);
		expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525833_track_titles);
		expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525833_track_descriptions);
		expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525833_track_types);
		expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525833_playlist.json");
		expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once, passing this activity, which implements the adapter's listener
	 * interfaces; after that it only swaps the playlist in. It then restores the scroll position.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio525833));
		else
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null)
					playlistAdapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();

		// If auto-play was requested, start playing
		if (currentPlaylist != null && audioService != null)
		{
			// A pending autoplay starts only if the service is stopped, or paused on a different
			// playlist, so playback of this playlist is not interrupted; either way the request is
			// consumed.
			if (autoPlayTrack >= 0)
			{
				boolean audioServicePlaylistMatches = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && audioServicePlaylistMatches == false))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				boolean audioServicePlaylistMatches = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && audioServicePlaylistMatches == false))
					playTrack(0);
				autoPlayFirst = false;
			}
		}
	}

	// Carries the service's current track over to a newly loaded playlist
	private void syncServicePlaylist(Playlist thisPlaylist)
	{
		// Needs a service reference and a playlist; without a service nothing is handed over.
		if (audioService != null && thisPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// Callers assign currentPlaylist before calling, so this compares the service's
				// playlist with thisPlaylist itself. Only a different object gets its position
				// carried over, and a service playlist that doesn't match returns early and keeps
				// its own list.
				if (servicePlaylist.equals((Object) currentPlaylist) == false)
				{
					if (servicePlaylist.matches(thisPlaylist) == false)
						return;
					// The service playlist's index is trusted while it still points at the
					// service's current item; otherwise the new list is searched by item and then
					// by uri. For example, if the service is on index 5 but that track sits at
					// index 3 in the new list, the cursor becomes 3; with no match, the cursor is
					// left unchanged.
					int originalTrackNum = servicePlaylist.getCurrentIndex();
					if (originalTrackNum == -1 || AudioItem.areSame(servicePlaylist.getItem(originalTrackNum), audioService.getCurrentItem()) == false)
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							originalTrackNum = thisPlaylist.indexOf(currentTrack);
							if (originalTrackNum == -1)
								originalTrackNum = thisPlaylist.indexOfUri(currentTrack.uri);
						}
						else
							originalTrackNum = -1;
					}
					if (thisPlaylist.isValidIndex(originalTrackNum))
						thisPlaylist.setCurrentIndex(originalTrackNum);
				}
				thisPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(thisPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Returns SEQUENTIAL when nothing is stored. The stored string must be a ShuffleMode constant
	 * name, which is what setShuffleMode writes, because valueOf throws otherwise.
	 */
	private Playlist.ShuffleMode loadSavedPlaylistMode()
	{
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (settings != null)
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return mode;
	}

	/**
	 * Returns OFF when nothing is stored; the stored string must be a RepeatMode constant name, as
	 * setRepeatMode writes.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode mode = null;
		if (settings != null)
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return mode;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only storage reports false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		return false;
	}

	/**
	 * False when the cache service isn't bound or the name is null or empty; otherwise it checks
	 * the disk at the path the cache service gives for that name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return (audioCacheService != null && fileName != null && fileName.length() > 0 && (new File(audioCacheService.getFilePath(fileName))).exists());
	}

	/**
	 * Checks storage, playlist and index, then refuses live streams and, on devices without
	 * telephony, the phone ringtone. ringtoneType here is a RingtoneManager constant, which
	 * ringtoneTypeName needs for its messages. SetRingtoneService does the actual work, given the
	 * item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (currentPlaylist != null)
			{
				AudioItem trackItem = null;
				if (currentPlaylist.isValidIndex(trackIndex))
					trackItem = currentPlaylist.getItem(trackIndex);
				if (trackItem != null)
				{
					if (trackItem.type.isLiveStream())
					{
						String typeText = ringtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText), Toast.LENGTH_LONG).show();
						return;
					}
					// A toast explains each refusal, and nothing is sent to the service.
					if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String typeText = ringtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ringtoneType is this screen's code 1–3 and also serves as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set. The request is recorded first because
	 * the answer arrives asynchronously. With the permission already granted, it maps
	 * 1→TYPE_RINGTONE, 2→TYPE_NOTIFICATION and 3→TYPE_ALARM and clears the pending state.
	 */
	private void checkPermissionAndSetRingtone(int ringtoneType, final int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		int permissionStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShowRationaleForPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRationaleForPermission)
			{
				// Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRingtoneType holds the same 1–3 code that was passed
									// in, so it works as the request code here.
									ActivityCompat.requestPermissions(Audio525833.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
									break;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Permission has already been granted
			switch (ringtoneType)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1–3 come from checkPermissionAndSetRingtone, and the track comes from
	 * pendingTrackIndex. The pending state is cleared after every result, including codes handed
	 * to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException, so callers must pass the mapped type, not the 1–3 screen code.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * One click listener serves both OK and Cancel and tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
		Dialog dialog = alertDialog.create();
		dialog.show();
	}

	/**
	 * A named, app-private preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list
	 * position uses getPreferences, the activity's own file, instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.privator.med_abdelmutalib.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The maximum age goes as a long in milliseconds; the answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long expireDuration)
	{
		Intent loadIntent = new Intent("com.privator.med_abdelmutalib.Audio525833.PlaylistManager.action.LOAD", null, this, Audio525833_PlaylistManager.class);
		loadIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525833_playlist.json");
		loadIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", expireDuration);
		startService(loadIntent);
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared toast is created on first use and
	 * re-shown with the new text.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * NO_POSITION, meaning no row is fully visible, is saved as 0. Playback state and current
	 * track are stored only when there is a playlist, and restoreListPosition reads back only
	 * listIndex.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
			return;
		int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPosition == android.support.v7.widget.RecyclerView.NO_POSITION)
			firstPosition = 0;
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putInt("listIndex", firstPosition);
				if (currentPlaylist != null)
				{
					ed.putString("playerState", currentPlaylist.playbackState.name());
					ed.putInt("currentTrack", currentPlaylist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to 0 when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int firstPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstPosition);
		}
	}

	/**
	 * Id 2 is the track-info dialog; its inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Id 3 is the indeterminate progress shown while
	 * metadata loads. Cancelling it stops the task and removes the dialog, so the next
	 * showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // track info
				{
					LayoutInflater factory = LayoutInflater.from(this);
					View customView = factory.inflate(R.layout.audio_track_info, null);
					trackInfoView = customView;
					android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(customView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo, so
								// onSaveInstanceState stops recording the dialog as shown.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
					return alertDialog.create();
				}
			case 3: // getting track info
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// The dialog is removed only when a task was running; the pending item
							// is cleared with it.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
					return progressDialog;
				}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Called before each showing, so dialog 2 is refilled from the current fields and dialog 3
	 * starts a new lookup every time it appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Each section (artist, album, year, stream, description) shows its heading, rule and
			// text only when its value is non-empty, and hides all three otherwise; the title
			// falls back to track_has_no_title.
			case 2: // track info
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog lays out the new
							// text; scrolling earlier would have no content to move through.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			// Starts the lookup suited to the item: Shoutcast metadata for a live stream whose uri
			// differs from lastBadHtml, asset tags for bundled files, and remote tags otherwise.
			// Each listener gets this activity and the item so it can report back.
			case 3: // getting track info
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingTrackInfoItem = item;
							ShoutcastMetadataTask.DownloadListener callback = new Audio525833StreamInfoListener(this, item);
							ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callback);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else
							showTrackInfo(item, TrackInfo2.empty());
					}
					else
					{
						pendingTrackInfoItem = item;
						MetadataListener callback = new Audio525833TagsListener(this, item);
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;
							try
							{
								// For example, folder "music" and uri "a.mp3" open "music/a.mp3";
								// a null or empty folder uses the uri alone.
								String assetFileName = item.uri;
								String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
								if (audioFolder == null || "".equals(audioFolder) == true)
									assetFileName = item.uri;
								else
									assetFileName = audioFolder + "/" + assetFileName;

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
							} catch (IOException e) {
								// An asset that can't be opened is shown as empty info, posted so
								// it runs after this prepare call returns.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										public void run()
										{
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed; the removal is posted because the dialog is still being prepared.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * True for a non-null value that differs from lastBadHtml; null is never new.
	 */
	private boolean isNewHtml(String html)
	{
		boolean isNew = (html != null && !html.equals(lastBadHtml));
		return isNew;
	}

	/**
	 * Clears the task and the pending item at once, then on the UI handler closes dialog 3, fills
	 * the fields and opens dialog 2 at scroll 0. Stream info other than TrackInfo2.empty()
	 * (compared by reference) adds the current song to the title: item "Radio One" with song
	 * "Tune" gives "Radio One", two line separators, then "Tune". Artist, album and year are
	 * blanked, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					String description = "";
					if (info != null && info != TrackInfo2.empty())
					{
						String lineEnd = System.getProperty("line.separator");
						String shoutcastTitle = info.getSongTitle();
						trackInfoTitle = (shoutcastTitle.length() > 0 ? item.title + lineEnd + lineEnd + shoutcastTitle : item.title);
						// The status reads online when info.status is non-zero and offline when it
						// is 0; the listener, peak, max and bitrate lines follow, one per line.
						description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineEnd + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ lineEnd + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ lineEnd + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ lineEnd + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// The three steps showTrackInfo takes inline, for the track-info callbacks: the finished
	// lookup is dropped, the pending item is cleared and the dialog opens scrolled to the top.
	void clearTrackInfo()
	{
		trackInfoTask = null;
	}

	void prepareTrackInfoDialog()
	{
		pendingTrackInfoItem = null;
	}

	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request in startProgressWhenReadyFlag for onCreateOptionsMenu. The flag is also saved with
	 * the instance state.
	 */
	private void showRefreshAction()
	{
		boolean mustSet = false;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		else
			mustSet = true;
		this.startProgressWhenReadyFlag = mustSet;
	}

	/**
	 * Collapses the action view and clears the flag, so a rebuilt menu doesn't show progress
	 * again.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		this.startProgressWhenReadyFlag = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates; registered in onStart and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped unless this screen's playlist is the service's, so a
			// service playing another playlist leaves this screen idle.
			if (isCurrentPlaylistPlaying() == false)
				return;
			// The state extra must be a PlaybackState name for valueOf. Playing restarts the
			// periodic updates and stops blinking; Paused shows play and starts the blink; Stopped
			// zeroes the bar and time and blanks the title unless it reads no_track; Preparing
			// shows the now-playing text with pause visible. The rows redraw after every state.
			if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
				intent.getIntExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState)
				{
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						hideTimeOverlay();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (seekTimeAnimator != null)
							seekTimeAnimator.start();
						break;
					case Stopped:
						// The bar may not have been looked up yet in this life cycle, so Stopped
						// finds it here before zeroing it.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideTimeOverlay();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitleText("");
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						hideTimeOverlay();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action))
			{
				// Applied only once the seek bar has been looked up; a missing extra counts as 0.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. With a stopped service, a title other than no_track
				// is blanked instead of replaced.
				String nowPlayingText = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						nowPlayingText = "";
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.privator.med_abdelmutalib.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title; a broadcast without a message leaves the
				// title alone.
				String message = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitleText(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the playlist manager's results while this screen is started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.privator.med_abdelmutalib.Audio525833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service should follow the new list is decided before currentPlaylist
				// is replaced: it follows when it has no playlist or its playlist matches the old
				// one.
				boolean audioServicePlaylistMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// A null result leaves everything unchanged. The saved modes override whatever the
				// loaded list carried, and the list is saved again through savePlaylist.
				Playlist thisPlaylist = Audio525833_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null)
				{
					currentPlaylist = thisPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (audioServicePlaylistMatches)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					// Redraws the strip and starts the blink for a paused service, as
					// onServiceConnected does.
					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying())
					{
						// Update the screen in case the notification was used to toggle pause/play
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (seekTimeAnimator != null)
								seekTimeAnimator.start();
						}
					}
				}
			}
			else if ("com.privator.med_abdelmutalib.Audio525833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Perform first-time initialization
				expandPlaylist();
			}
			else if ("com.privator.med_abdelmutalib.Audio525833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as for PLAYLIST_LOADED but without the save, since expandPlaylist
				// already asked the manager to save after expanding.
				boolean audioServicePlaylistMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist thisPlaylist = Audio525833_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null)
				{
					currentPlaylist = thisPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (audioServicePlaylistMatches)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				// Progress is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if (!"com.privator.med_abdelmutalib.Audio525833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.privator.med_abdelmutalib.Audio525833.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must be a PlaylistStatus name for valueOf; only ERROR_EXPANDING
				// hides the progress. PLAYLIST_SAVED broadcasts fall out of this chain with
				// nothing to do.
				String statusString = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/**
	 * Reconciles cache entries with the playlist on a background thread and reports through
	 * onPostExecute whether the rows need redrawing. It reads everything through its audio field,
	 * which must point at the activity before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio525833 audio;

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean haveChange = false;
			if (audio.currentPlaylist != null && audio.audioCacheService != null)
			{
				// isNetwork, from isCacheReadable, decides whether a cached file counts as
				// present; isWifi, from isCacheWritable, decides whether QUEUED items download
				// now.
				boolean isNetwork = NetworkState.isCacheReadable();
				boolean isWifi = NetworkState.isCacheWritable();
				if (audio.audioService != null)
				{
					boolean audioServicePlaylistMatches = audio.currentPlaylist.matches(audio.audioService.getPlaylist());
					// currentItem is AudioItem.empty() unless the service plays this playlist, and
					// the current-item checks below are also gated on that match.
					AudioItem currentItem = (audioServicePlaylistMatches ? audio.audioService.getCurrentItem() : AudioItem.empty());

					int count = audio.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = audio.currentPlaylist.getItem(i);
						if (item != null)
						{
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (audio.audioCacheService.hasItem(itemUri))
							{
								CacheItem cacheItem = audio.audioCacheService.getItem(itemUri);
								if (cacheItem.offline)
								{
									// A managed entry counts as downloaded only while the cache
									// can be read and its file exists.
									if (!(isNetwork && audio.cacheFileExists(cacheItem.fileName)))
									{
										audio.audioCacheService.setItemFlag(itemUri, false);
										haveChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry without the offline flag gets the flag
									// when its file is readable and otherwise drops to NONE; both
									// outcomes count as a change.
									if (isNetwork && audio.cacheFileExists(cacheItem.fileName))
										audio.audioCacheService.setItemFlag(itemUri, true);
									else
										audio.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									haveChange = true;
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// QUEUED entries download only when the cache is writable and the
								// item is downloadable and not live. PLAYING or STREAMING entries
								// that are not the service's current track go to STOPPED.
								if (isWifi && cacheItemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										audio.audioCacheService.download(item.uri);
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!audioServicePlaylistMatches || !isCurrentItem))
								{
									audio.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
									haveChange = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; any other service state leaves
							// the entry as it is.
							if (audioServicePlaylistMatches && isCurrentItem)
							{
								CacheItem.CacheState newItemState = null;
								if (audio.audioService.isPlaying())
								{
									if (audio.audioService.isStreaming())
										newItemState = CacheItem.CacheState.STREAMING;
									else
										newItemState = CacheItem.CacheState.PLAYING;
								}
								else if (audio.audioService.isPaused())
									newItemState = CacheItem.CacheState.PAUSED;
								if (newItemState != null)
								{
									audio.audioCacheService.setItemState(itemUri, newItemState);
									haveChange = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the offline and downloaded flags are checked, with
					// the same rules; continue skips entries that need no change, so haveChange is
					// set only for changed ones.
					int count = audio.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = audio.currentPlaylist.getItem(i);
						if (item != null)
						{
							String itemUri = item.uri;
							if (audio.audioCacheService.hasItem(itemUri))
							{
								CacheItem cacheItem = audio.audioCacheService.getItem(itemUri);
								if (cacheItem.offline)
								{
									if (isNetwork && audio.cacheFileExists(cacheItem.fileName))
										continue;
									audio.audioCacheService.setItemFlag(itemUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (isNetwork && audio.cacheFileExists(cacheItem.fileName))
										audio.audioCacheService.setItemFlag(itemUri, true);
									else
										audio.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
								}
								haveChange = true;
							}
						}
					}
				}
			}
			else if (audio.currentPlaylist != null)
			{
				AudioCacheService cacheService = audio.audioCacheService;
			}
			return haveChange;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the Boolean returned by doInBackground. Rows redraw only when the task
			// wasn't cancelled, something changed and the list exists.
			Boolean haveChange = (Boolean) result;
			if (!isCancelled() && haveChange && audio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
