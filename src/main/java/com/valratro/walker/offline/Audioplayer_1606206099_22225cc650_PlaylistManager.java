/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in the volatile field
 * and in private SharedPreferences under "STATUS", so the static helpers such as readStatus can
 * query progress from any ContextWrapper. The current playlist lives in a static field: LOAD or
 * setLoadedPlaylist must fill it before EXPAND or SAVE, which act on whatever it holds. A CANCEL
 * intent is handled in onStartCommand on the main thread, where it flags the in-flight store or
 * expander that the worker checks after its steps.
 */
package com.valratro.walker.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606206099_22225cc650_PlaylistManager extends IntentService
{
	/**
	 * Shared across service instances; replaced after a successful load or expand, and read by
	 * EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; its
	 * name is sent as the status extra in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by onStartCommand when CANCEL arrives and never reset within this instance, so later
	 * LOAD or EXPAND requests handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the most recent store so onStartCommand and onDestroy can mark an open or write in
	 * progress as cancelled.
	 */
	private volatile Playlist.PlaylistStore playlistStore;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	// Local constants

	private static final String extra_FILENAME = "com.valratro.walker.offline.PlaylistManager.extra.FILENAME";

	/**
	 * When this extra is absent, LOAD falls back to one day: 1000 * 3600 * 24 = 86,400,000 ms.
	 */
	private static final String extra_MAX_AGE_MILLISECS = "com.valratro.walker.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * One preferences file shared by putStatus and readStatus.
	 */
	private static final String prefs = "com.valratro.walker.offline.Audioplayer_1606206099_22225cc650.PlaylistManager";

	// Intent constants
	private static final String action_EXPAND = getPrefix() + "action.EXPAND";

	/**
	 * getPrefix is a static method, so these initializers can call it regardless of field order.
	 */
	private static final String action_LOAD = getPrefix() + "action.LOAD";

	private static final String action_CANCEL = getPrefix() + "action.CANCEL";

	private static final String action_SAVE = getPrefix() + "action.SAVE";

	// Broadcast constants
	private static final String action_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String action_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String action_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String action_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String action_ERROR = getPrefix() + "broadcast.ERROR";

	private static final String extra_STATUS = "com.valratro.walker.offline.PlaylistManager.extra.STATUS";

	private static final String extra_PLAYLIST_ID = "com.valratro.walker.offline.PlaylistManager.extra.PLAYLIST_ID";

	private static final String extra_FILES_RES_ID = "com.valratro.walker.offline.PlaylistManager.extra.FILES_RES_ID";

	private static final String extra_TITLES_RES_ID = "com.valratro.walker.offline.PlaylistManager.extra.TITLES_RES_ID";

	private static final String extra_DESCRIPTIONS_RES_ID = "com.valratro.walker.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String extra_TRACK_TYPES_RES_ID = "com.valratro.walker.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String extra_SAVE_AFTER_EXPANDING = "com.valratro.walker.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default values
	private static final long DEFAULT_MAX_AGE_MILLISECS = (1000 * 3600 * 24);

	public Audioplayer_1606206099_22225cc650_PlaylistManager()
	{
		super("Audioplayer_1606206099_22225cc650_PlaylistManager");
	}

	public static String getPrefix()
	{
		return "com.valratro.walker.offline.Audioplayer_1606206099_22225cc650.PlaylistManager.";
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the staleness check and accept any
	 * stored timestamp.
	 */
	static Intent createLoadIntent(Context packageContext, String playlistFilename)
	{
		Intent playlistManagerIntent = new Intent(action_LOAD, null, packageContext, Audioplayer_1606206099_22225cc650_PlaylistManager.class);
		playlistManagerIntent.putExtra(extra_FILENAME, playlistFilename);
		playlistManagerIntent.putExtra(extra_MAX_AGE_MILLISECS, 0L);

		return playlistManagerIntent;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever persisted. valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(prefs, Context.MODE_PRIVATE);

		if ((preferences != null) && preferences.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
		// save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if (action_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(extra_FILENAME);
			final long maxAge = intent.getLongExtra(extra_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if ((filename != null) && (!"".equals(filename)))
			{
				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked after the load, covering the flag, the store's own state
				// and any expander left from an earlier EXPAND in this instance.
				if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled())) || ((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						String id = playlist.id;

						// Announce that the playlist has been loaded
						Intent loadedBroadcast = new Intent();
						loadedBroadcast.setAction(action_PLAYLIST_LOADED);
						loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers calling getLoadedPlaylist already
						// see the new playlist.
						loadedPlaylist = playlist;
						loadedBroadcast.putExtra(extra_FILENAME, filename);
						loadedBroadcast.putExtra(extra_PLAYLIST_ID, id);

						broadcastManager.sendBroadcast(loadedBroadcast);
					}
					else
					{
						// Announce that the playlist was not loaded

						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction(action_PLAYLIST_NOT_LOADED);
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
						// FRESH when readPlaylist returned null.
						notLoadedBroadcast.putExtra(extra_STATUS, status.name());
						notLoadedBroadcast.putExtra(extra_FILENAME, filename);

						broadcastManager.sendBroadcast(notLoadedBroadcast);
					}
				}
			}
			else
			{
				// Reached for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (action_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist sourcePlaylist = loadedPlaylist;

			String id = null;
			boolean expansionError = false;

			if (sourcePlaylist != null)
			{
				id = sourcePlaylist.id;

				// A missing extra yields id 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(extra_FILENAME);
				// A null filename still passes the empty check, because "".equals(null) is false;
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(filename))) && (intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else
				{
					Resources resources = getResources();

					if (resources != null)
					{
						// The expander takes the source id and name, and the four metadata fields
						// are copied so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						String[] trackTypesArray = resources.getStringArray(trackTypesResId);

						expander.description = sourcePlaylist.description;
						expander.version = sourcePlaylist.version;
						expander.category = sourcePlaylist.category;
						expander.timestamp = sourcePlaylist.timestamp;

						playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}

				// onStartCommand may cancel the expander while addTracks runs, so cancellation
				// wins over a built result.
				if ((expander != null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist; the static field switches to the
					// expanded one only afterwards.
					AudioService.onPlaylistExpanded(sourcePlaylist);

					// Announce that the playlist has been expanded
					Intent expandedBroadcast = new Intent();
					expandedBroadcast.setAction(action_PLAYLIST_EXPANDED);
					expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;

					expandedBroadcast.putExtra(extra_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(expandedBroadcast);

					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					// Reached when getResources returned null, leaving playlist unset.
					expansionError = true;
				}
			}
			else
			{
				expansionError = true;
			}

			// With no source playlist, id stays null and the error broadcast carries only the
			// status.
			if (expansionError)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		else if (action_SAVE.equals(action))
		{
			// Saves whatever loadedPlaylist currently holds; a null playlist or filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(extra_FILENAME);

			savePlaylist(loadedPlaylist, filename);
		}
		else if (action_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Only a successful write returns early; null or empty input and any IOException fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so a cancel or onDestroy can reach this write.
			playlistStore = new Playlist.PlaylistStore(playlist);

			try
			{
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent actionIntent = new Intent();
		actionIntent.setAction(action_PLAYLIST_SAVED);
		actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
		actionIntent.putExtra(extra_FILENAME, filename);

		broadcastManager.sendBroadcast(actionIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;

		// A new store per load, so cancellation state from an earlier store does not carry over.
		playlistStore = new Playlist.PlaylistStore();

		try
		{
			// Current time, used to check the age of the stored playlist
			long currentTimeMillis = System.currentTimeMillis();

			playlistStore.open(this, filename);

			if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed()))
			{
				// Age is measured against the timestamp the store holds after open.
				long age = (currentTimeMillis - playlistStore.timestamp);

				// Example: with the default max of 86,400,000 ms, a timestamp 90,000,000 ms old is
				// STALE and result stays null. A future timestamp gives a negative age and is also
				// stale. A max of 0 skips the check.
				if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds)))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					result = playlistStore.readPlaylist(this);

					// FRESH is set even if readPlaylist returned null.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			// This catch must come before the IOException catch, since FileNotFoundException is a
			// subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so it can flag work already in
		// progress on the worker. The CANCEL intent is then still queued and ignored by
		// onHandleIntent.
		if ((intent != null) && (action_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;

			if (playlistStore != null)
			{
				playlistStore.saveMode = Playlist.PlaylistStore.SaveMode.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before any intent is handled, since every broadcast goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The field serves broadcasts from this instance; the committed preference serves readStatus
	 * callers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(prefs, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// A store is left alone while the status is SAVING, so an ongoing write is not cut off.
		// Otherwise an opening or saving store is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isOpening() || playlistStore.isSaving()))
		{
			playlistStore.saveMode = Playlist.PlaylistStore.SaveMode.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The status extra is always sent; LOAD and save errors add the filename and EXPAND errors add
	 * the playlist id, each only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(action_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(extra_STATUS, status.name());

		if (filename != null)
		{
			errorIntent.putExtra(extra_FILENAME, filename);
		}

		if (id != null)
		{
			errorIntent.putExtra(extra_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}
}
