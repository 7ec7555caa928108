/*
 * Runs an Android service that downloads audio files into a local cache keyed by their source URI,
 * and reports every step to the rest of the app through local broadcasts. Requests arrive through
 * onStartCommand or the AudioCache methods. A download starts the FileDownloader service, raises a
 * foreground notification and marks the key pending. The receivers then take results from the
 * downloader, saver, loader and updater services, update the active AudioCacheMap, rebroadcast the
 * outcome and count the notification down. The shared state is the active map, a static registry
 * of maps keyed by cache file name, the current, saving, loading and queued file names, the
 * pending key set, and the change and save timestamps. onCreate must run before anything else,
 * because it sets up the broadcast manager and the receivers that every path uses.
 */
package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that implements AudioCache on top of one active AudioCacheMap, held in
 * the cache field, which is swapped whenever another cache file is switched to or merged in.
 */
public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Static, so it outlives each service instance: cache maps keyed by cache file name, created
	 * lazily by putCache and null until the first non-empty put.
	 */
	static private Map<String, AudioCacheMap> cacheRegistry = null;
	/**
	 * First constructor argument given to every AudioCacheMap this class creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Local broadcast manager
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Set in onCreate and used both to create the notification channel and to push progress
	 * updates under the foreground notification id.
	 */
	private NotificationManager notificationManager;
	/**
	 * Created once by getNotificationBuilder and reused, so any text or progress set on it carries
	 * over into the next notification built from it.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Listener to register
	 */
	private AudioCacheListener listener = null;

	/**
	 * Number of active downloads
	 */
	private int activeDownloads;

	/**
	 * File currently being saved
	 */
	private String savingFile;

	/**
	 * Currently loading file
	 */
	private String loadingFile;

	/**
	 * File for which the cache service is configured
	 */
	String currentFile = "";

	/**
	 * Enqueued file
	 */
	private String queuedFile = "";

	/**
	 * Receiver
	 */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Like downloaderReceiver, each receiver is registered in onCreate only while its field is
	 * null, and is unregistered and nulled in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Deletion callback
	 */
	private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
		// Called by the cache map with the result of a deletion: success goes out as a DELETED
		// broadcast, and failure as an ERROR broadcast carrying the formatted message.
		@Override
		public final void onDelete(String key, String path, boolean deleted)
		{
			if (deleted) broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Status callback
	 */
	private AudioCacheListener statusCallback = new AudioCacheListener()
	{
		// Every status change stamps lastChangeTime, so isCacheChanged stays true until a later
		// SAVED result stamps lastSaveTime. It then broadcasts STATUS_CHANGE with the enum name
		// and the key, and finally forwards the change to the registered listener, if there is
		// one.
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheItemStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Cache map
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	// ==================================================
	// Service
	// ==================================================

	@Override
	public IBinder onBind(Intent intent)
	{
		// Hands out a new binder wrapping this instance on each bind, so clients call the
		// AudioCache methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must come first, since every receiver registration below and every broadcast method uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26, and the "audio_cache" id created here must
		// match the channel id passed to the builder in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, and no badge, lights or vibration, so a
			// running download stays quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing or EMPTY map, so that every AudioCache method has a real map to work
		// on.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		// The field initializer attaches only deleteCallback, so statusCallback is attached here;
		// without it status changes would not be broadcast or stamp lastChangeTime.
		cache.statusCallback = statusCallback;

		// init download receiver
		if (downloaderReceiver == null)
		{
			// These five FileDownloader actions are the only ones FileDownloaderReceiver handles,
			// one branch per action.
			IntentFilter filter = new IntentFilter("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// init cache saver
		if (saverReceiver == null)
		{
			// The saver reports SAVED, CANCELLED or ERROR, and each outcome clears savingFile in
			// AudioCacheSaverReceiver.
			IntentFilter filter = new IntentFilter("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// An empty savingFile means no save is in progress, so the first startSaving call
				// is not skipped.
				savingFile = "";
			}
		}

		// init cache loader
		if (loaderReceiver == null)
		{
			// The loader reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR for either a normal
			// load or a merge source.
			IntentFilter filter = new IntentFilter("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// An empty loadingFile means no load is running, so startLoading accepts any
				// non-empty name.
				loadingFile = "";
			}
		}

		// init updater
		if (updaterReceiver == null)
		{
			// Results from AudioCacheUpdater, started by startUpdater for downloads that belong to
			// a cache file other than the current one.
			IntentFilter filter = new IntentFilter("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Unregistering first stops late broadcasts from reaching a service whose cache is about
		// to be nulled.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cache is nulled: startSaving reads the active map and registers it under
		// currentFile, so pending changes reach the saver.
		saveIfChanged();
		// The map may stay reachable in the static registry after this service is gone, so both
		// callbacks are detached to keep it from calling back into the destroyed instance.
		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all of them
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM only start the service, and unknown
	 * actions fall through to the same return.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		switch (action)
		{
			case "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START":
				break;
			case "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE":
			{
				// save the cache file, optionally only if it has changed
				String filename = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				// A missing or empty FILENAME falls back to currentFile. If both are empty,
				// startSaving returns without doing anything.
				if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
					filename = currentFile;
				boolean onlyIfChanged = intent.getBooleanExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED set, a save runs only when the timestamps differ: for
				// example lastChangeTime 5000 and lastSaveTime 6000 skip it, while 7000 and 6000
				// start it.
				if (!onlyIfChanged || isCacheChanged())
					enqueueSave(filename);
				break;
			}
			case "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE":
			{
				// load the given cache file, or the current one
				String filename = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
					filename = currentFile;
				// startLoading ignores an empty name and a name that is already loading, so a
				// repeated LOAD_CACHE is harmless.
				startLoading(filename);
				break;
			}
			case "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM":
				break;
			case "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD":
			{
				// The source URI doubles as the cache key for every cache map call.
				final String key = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				final boolean overwrite = intent.getBooleanExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
				final boolean autoplay = intent.getBooleanExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
				final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
				download(key, overwrite, autoplay, autoplayIntent);
				break;
			}
			case "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE":
			{
				final String key = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				deleteFile(key);
				break;
			}
		}
		// The system will not recreate the service after killing it unless new start intents are
		// pending.
		return Service.START_NOT_STICKY;
	}

	// ==================================================
	// AudioCache
	// ==================================================

	@Override
	public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
	{
		// A key already in flight returns true before any validation, so a second request never
		// starts a second download.
		if (isPending(key)) return true;

		// Also reached after onDestroy, when cache is null.
		if (cache == null || key == null || key.length() <= 0)
			return false;

		// Without overwrite, a cached entry whose file still exists is reported READY and
		// ALREADY_IN_CACHE. If the file has vanished, the method falls through and downloads it
		// again.
		if (!overwrite && cache.isCached(key))
		{
			String path = cache.getPath(key);
			File target = new File(path);
			if (target.exists())
			{
				cache.setStatus(key, CacheItem.CacheItemStatus.READY);
				broadcastAlreadyInCache(key, path);
				return true;
			}
		}
		// Offline requests fail and leave the item's status untouched.
		if (!ConnectivityChecker.isAvailable())
			return false;

		// queue the file download
		cache.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
		// Before this line the key has just been set to QUEUED. mkdirs below creates the directory
		// if needed, and its result is not checked.
		String cacheDirectory = cache.getDirectory();
		File folder = new File(cacheDirectory);
		//noinspection ResultOfMethodCallIgnored
		folder.mkdirs();	// ensure the cache directory exists
		// A fresh path is stored in the map before the intent reads it back with getPath, so the
		// downloader and the cache agree on the target file.
		String path = cache.createFileName(key);
		cache.setPath(key, path);
		Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
		downloadIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
		downloadIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cache.getPath(key));
		downloadIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
		// Records which cache file was current at request time. FileDownloaderReceiver compares it
		// with currentFile, and if the current cache has changed meanwhile it hands the result to
		// the updater.
		downloadIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFile);
		downloadIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			downloadIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
		// The downloader is always told not to overwrite. The overwrite argument here only decides
		// whether the cached-file check above is skipped.
		downloadIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
		// set unacceptable MIME types
		ArrayList<String> stopTypes = new ArrayList<>();
		// A server answering with an HTML page instead of audio is listed as unacceptable to the
		// downloader.
		stopTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", stopTypes);
		// show the foreground notification, counted down when the download ends
		showForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());
		// showForegroundNotification has just raised activeDownloads by one, and a receiver must
		// balance it with one finishDownload. addPendingUri next lets those receivers recognise
		// this key as started here.
		startService(downloadIntent);

		// mark as pending
		addPendingUri(key);
		return true;
	}

	@Override
	public final boolean downloadIfAbsent(String key)
	{
		// No overwrite, no autoplay: returns true at once when the file is already cached and
		// present.
		return download(key, false, false, null);
	}

	@Override
	public final boolean deleteFile(final String key)
	{
		// Fails on a null map, a null or empty key, no network, or a key the map does not report
		// as cached.
		if (cache == null || key == null || key.length() <= 0)
			return false;

		if (!ConnectivityChecker.isAvailable() || !cache.isCached(key))
			return false;

		final String path = cache.getPath(key);
		// An entry without a path counts as deleted and nothing changes.
		if (path == null || path.length() <= 0)
			return true;

		File target = new File(path);
		if (target.exists())
		{
			// Deletion runs through FileDeleteTask, and its listener clears the flag, resets the
			// status to READY and broadcasts DELETED on success, or broadcasts an error message on
			// failure.
			FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
			{
				@Override
				public void onComplete(boolean deleted)
				{
					if (deleted)
					{
						cache.setFlag(key, false);
						cache.setStatus(key, CacheItem.CacheItemStatus.READY);
						broadcastDeleted(key, path);
					}
					else
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			});
			deleteTask.execute(path);
		}
		else
		{
			// The file is already gone, so the entry is reset at once and no DELETED broadcast is
			// sent.
			cache.setFlag(key, false);
			cache.setStatus(key, CacheItem.CacheItemStatus.READY);
		}
		// True means a deletion was started or nothing was left to delete; it does not mean the
		// file is already removed.
		return true;
	}

	@Override
	public final CacheItem getItem(String key)
	{
		// Like the getters below, falls back to an empty result when cache is null, which is the
		// case after onDestroy.
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean isItemDownloaded(String key)
	{
		return cache != null && cache.isDownloaded(key);
	}

	@Override
	public final boolean isItemCached(String key)
	{
		return cache != null && cache.isCached(key);
	}

	@Override
	public final String getItemPath(String key)
	{
		return cache != null ? cache.getPath(key) : "";
	}

	@Override
	public final String getItemName(String key)
	{
		return cache != null ? cache.getName(key) : "";
	}
	
	@Override
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}

	@Override
	public final void setItemFlag(final String key, final boolean flag)
	{
		// The setters below do nothing when cache is null, rather than throwing.
		if (cache != null)
			cache.setFlag(key, flag);
	}

	@Override
	public final void setItemProgress(String key, int progress)
	{
		if (cache != null)
			cache.setProgress(key, progress);
	}

	@Override
	public final void setItemProgressStatus(String key, int progress, CacheItem.CacheItemStatus status)
	{
		if (cache != null)
			cache.setProgressStatus(key, progress, status);
	}

	@Override
	public final void setItemStatus(final String key, CacheItem.CacheItemStatus status)
	{
		if (cache != null)
			cache.setStatus(key, status);
	}
	
	// ==================================================
	// Public methods
	// ==================================================

	static boolean isNotFound(Context context, String filename)
	{
		// Reads the "notfound_" flag that markNotFound writes. For example, after
		// markNotFound(context, "a.cache") this returns true for "a.cache", while an empty name
		// always gives false.
		boolean result = false;
		if (filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null)
				result = preferences.getBoolean("notfound_" + filename, false);
		}
		return result;
	}

	// cache section

	static public AudioCacheMap getCache(String filename)
	{
		// Null for an empty or null name, a name never registered, or while the registry has not
		// been created yet.
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry != null) {
				result = cacheRegistry.get(filename);
			}
		}
		return result;
	}

	static public void putCache(String filename, AudioCacheMap map)
	{
		// Empty names are ignored, and a null map removes the entry, because ConcurrentHashMap
		// does not accept null values.
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<>();
			if (cacheRegistry != null) {
				if (map != null)
					cacheRegistry.put(filename, map);
				else cacheRegistry.remove(filename);
			}
		}
	}
	
	// ==================================================
	// Private methods
	// ==================================================

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Ongoing, alerting only once and without a timestamp, under the same "audio_cache"
		// channel created in onCreate.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Every call adds one to activeDownloads. Progress updates reuse the same notification id, so
	 * they replace this foreground notification rather than adding another.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Keeps only the text after the last '/', or after the last '\' when there is no '/':
	 * "/a/b/song.mp3" gives "song.mp3", "x\\y.ogg" gives "y.ogg", a name with no separator is
	 * returned as is, and null gives "".
	 */
	static String fileNameOf(String path)
	{
		if (path == null) return "";
		int sep = path.lastIndexOf('/');
		if (sep < 0) sep = path.lastIndexOf('\\');
		if (sep >= 0) path = path.substring(sep + 1);
		return path;
	}

	// cache loading

	final void startLoading(String filename)
	{
		// Skips empty names and the file already loading, so one loader run per file is in flight
		// from this instance at a time.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
			return;

		Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
		cacheLoaderIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
		// remember the file being loaded so it is not started twice
		loadingFile = filename;
		// loadingFile is set just before the loader is started, so a repeated request is ignored
		// until a loader result clears it.
		startService(cacheLoaderIntent);

		// avoid executing a queued file that has already been started
		if (filename.equals(queuedFile)) queuedFile = "";
	}

	final void switchCache(final String filename, boolean merge)
	{
		// When the name is not registered, a fresh map is created, registered and filled by a new
		// load. When it is registered, the existing map takes over the service callbacks and, if
		// merge is set, is given the current map through merge.
		AudioCacheMap newMap = getCache(filename);
		if (newMap == null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusCallback = statusCallback;
			putCache(filename, cache);
			startLoading(filename);
		}
		else
		{
			newMap.deleteCallback = deleteCallback;
			newMap.statusCallback = statusCallback;
			if (merge && cache != null && newMap != cache)
				newMap.merge(cache);
			cache = newMap;
		}
		// Set in both branches, so later downloads are tagged with this file and results for it
		// count as current.
		currentFile = filename;
	}

	private boolean mergeCache(String filename)
	{
		// True only when a registered map exists under a non-empty name other than currentFile. In
		// that case it becomes the active map and its source is retired.
		boolean result = false;

		// ignore invalid names and the current file
		if (filename == null || filename.length() <= 0 || filename.equals(currentFile))
			return result;
		AudioCacheMap newMap = getCache(filename);
		if (newMap != null)
		{
			result = true;
			newMap.deleteCallback = deleteCallback;
			newMap.statusCallback = statusCallback;
			if (newMap != cache && cache != null)
				newMap.merge(cache);
			cache = newMap;
			// The merged map is registered under currentFile before the source entry is removed.
			// The guard above ensures filename differs from currentFile, so the removal below
			// never drops the active entry.
			putCache(currentFile, cache);
			// delete cache file
			File target = getFileStreamPath(filename);
			final String path = target.getAbsolutePath();
			if (target.exists())
			{
				FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
				{
					@Override
					public void onComplete(boolean deleted)
					{
					}
				});
				deleteTask.execute(path);
			}
			// mark as not available
			markNotFound(this, filename);
			// delete map
			putCache(filename, null);
		}
		return result;
	}

	// cache saving

	final void enqueueSave(String filename)
	{
		// Saves the active map under the given name.
		startSaving(filename, cache);
	}

	private void startSaving(String filename, AudioCacheMap cache)
	{
		// Returns when the name is empty, there is no map, or the same file is already being
		// saved. A second save of another file replaces savingFile, so only the latest name is
		// matched by the receiver.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
			return;

		Intent cacheSaverIntent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the file name, so the map is registered under that name before
		// the saver starts.
		putCache(filename, cache);
		cacheSaverIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
		savingFile = filename;
		ContextCompat.startForegroundService(this, cacheSaverIntent);
	}

	/**
	 * Sets the "notfound_" flag read by isNotFound. Nothing in this class clears it, and apply
	 * writes it in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// updating

	private void startUpdater(String filename, String key, String path, Intent downloaderIntent)
	{
		// All three values are required; otherwise no updater starts and the pending count for the
		// key is not settled here.
		if (filename == null || filename.isEmpty() ||
				key == null || key.isEmpty() ||
				path == null || path.isEmpty())
			return;

		Intent updaterIntent = new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
		// Copies the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, and then sets
		// the cache file name, key and path explicitly.
		if (downloaderIntent != null)
			updaterIntent.putExtras(downloaderIntent.getExtras());
		updaterIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", filename);
		updaterIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
		updaterIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
		ContextCompat.startForegroundService(this, updaterIntent);
	}

	// others

	final boolean isPending(String fromUri)
	{
		// Null-safe: false when nothing is pending or the URI is null.
		return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
	}

	private Set<String> pendingUris;

	/**
	 * The set is created lazily here and set back to null by removePending once it empties.
	 */
	private void addPendingUri(String fromUri)
	{
		if (pendingUris == null)
			pendingUris = new ArraySet<>();
		pendingUris.add(fromUri);
	}

	private void removePending(String fromUri)
	{
		if (pendingUris != null)
		{
			pendingUris.remove(fromUri);
			if (pendingUris.isEmpty())
				pendingUris = null;
		}
	}

	/**
	 * Two downloads started give activeDownloads 2. The first finishing leaves 1 and keeps the
	 * notification. The second leaves 0, saves any changes and removes the foreground
	 * notification. Any further calls are clamped back to 0.
	 */
	private void finishDownload()
	{
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Last time cache was saved/modified
	 */
	private long lastSaveTime, lastChangeTime;

	/**
	 * Both timestamps start at 0, so a new instance reports no change until a status change or a
	 * load stamps lastChangeTime. lastSaveTime moves only when a matching SAVED result arrives.
	 */
	private boolean isCacheChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves under currentFile, so nothing happens while currentFile is empty.
	 */
	private void saveIfChanged()
	{
		if (isCacheChanged())
		{
			startSaving(currentFile, cache);
		}
	}

	// ==================================================
	// Broadcasts
	// ==================================================

	private void broadcastAlreadyInCache(final String fromUri, final String toPath)
	{
		// Sent when download finds the file already cached, instead of starting the downloader.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		// Sent by both the downloader and updater receivers once a file is in place.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename)
	{
		// Used for cancelled saves and loads, identified by cache file name.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename)
	{
		// Sent after a load or merge has installed a map.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastError()
	{
		// Generic failure with an empty FILE extra, for results that carry no message.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String key, String message)
	{
		// Error broadcast that carries both the message and the affected key.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// ==================================================
	// Receiver
	// ==================================================

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles FileDownloader results for any cache file. A result counts when its cache file
		 * is the current one, or when the active map already reports the key as downloaded.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String cacheFile = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
			// False when the download was tagged with another cache file or with none.
			final boolean isCurrent = cacheFile != null && cacheFile.equals(currentFile);

			if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String key = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					// The key is marked pending even if another instance started it, so its later
					// DOWNLOADED, CANCELLED or ERROR passes the isPending checks.
					if (isCurrent || cache.isDownloaded(key))
					{
						final String path = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
						cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
						// mark as pending
						addPendingUri(key);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
						broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String key = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					boolean pending = false;
					// Sets the downloaded flag and status, fires the autoplay intent if one was
					// requested, and finishes the download only when it was current or pending
					// here.
					if (isCurrent || cache.isDownloaded(key))
					{
						final String path = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
						pending = true;
						// flag as downloaded
						cache.setFlag(key, true);
						cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

						if (intent.getBooleanExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored
								}
							}
						}
						// only count down downloads of the current cache or pending in this instance
						if (!isCurrent && !isPending(key)) pending = false;
						// remove marker
						removePending(key);
						// Broadcast after the pending marker is removed, so a listener that reacts
						// by requesting the key again starts a new download.
						broadcastDownloaded(key, path);
						if (pending) finishDownload();
					}
					// start updater
					if (!isCurrent)
					{
						final String path = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
						startUpdater(cacheFile, key, path, intent);
					}
				}
			}

			if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String key = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				// Progress is shown only for counted downloads.
				if (key != null && key.length() > 0 && (isCurrent || cache.isDownloaded(key)))
				{
					// update progress
					long progress = intent.getLongExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
					// Byte counts are cast to int for the progress bar. For example, 524288 of
					// 1048576 shows half a bar, with the target's file name as text. The builder
					// keeps these values for the next notification it builds.
					long total = intent.getLongExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
					String to = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
					String name = to != null ? fileNameOf(to) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int)total, (int)progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			// A cancellation marks the item CANCELLED, and counts the download down only when it
			// is current or pending in this instance.
			if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.isDownloaded(key)))
				{
					cache.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
					// update activity count, except when cancelled by a different instance
					if (isCurrent || isPending(key))
					{
						removePending(key);
						finishDownload();
					}
				}
			}

			if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				// An error marks the item ERROR and forwards the downloader's message when there
				// is one, or a generic error when there is not.
				if (key != null && key.length() > 0 && (isCurrent || cache.isDownloaded(key)))
				{
					cache.setStatus(key, CacheItem.CacheItemStatus.ERROR);
					// retrieve the error encountered
					String errorMessage = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
						broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else broadcastError();

					// update activity count, except when handled by a different instance
					if (isCurrent || isPending(key))
					{
						removePending(key);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Reacts only to results whose file name matches savingFile. Every outcome clears savingFile
	 * and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// A SAVED result stamps lastSaveTime, which makes isCacheChanged false until the next
			// status change.
			if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				// match received filename
				if (filename != null && filename.equals(savingFile))
				{
					// update current time
					lastSaveTime = System.currentTimeMillis();
					// broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					savingFile = "";

					// start loading queued file, if any
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// A cancelled save is broadcast, and the changes stay unsaved, so isCacheChanged
				// remains true.
				String filename = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);

					//NB: save won't be retried until another save is queued
					savingFile = "";

					// start loading queued file, if any
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// A failed save gives a generic error, and the timestamps are left as they were.
				String filename = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();

					//NB: the save won't be retried until another save is queued
					savingFile = "";

					// start loading queued file, if any
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results both for normal loads and for merge sources, which the
	 * MERGE_AND_DELETE extra marks.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// A merge result is handled by mergeCache and returns early. loadingFile is
					// left as it is on this path.
					boolean merge = intent.getBooleanExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
					// merge the loaded cache into the current one
					if (merge)
					{
						if (mergeCache(filename))
						{
							// update current time
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						return;
					}
					// match received filename
					if (filename.equals(currentFile))
					{
						switchCache(filename, true);

						if (filename.equals(queuedFile))
							queuedFile = "";

						// update current time
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						// Cleared last, so startLoading refuses this file while the switch is in
						// progress.
						loadingFile = "";
					}
					// Another file stays registered for a later switch, and may be loaded again
					else if (filename.equals(loadingFile))
						loadingFile = "";
				}
			}
			else if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// A cancellation is reported only for the file this instance is loading.
				String filename = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					//NB: loading not retried
					loadingFile = "";
				}
			}
			// file not found
			else if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				// A missing merge source is only recorded through markNotFound. A missing normal
				// load is reported as an error when it matches loadingFile.
				boolean merge = intent.getBooleanExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
				// remember missing merge sources
				if (merge)
				{
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				else if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					//NB: loading not retried
					loadingFile = "";
				}
			}
			else if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				// Errors for merge sources are ignored, and loadingFile stays set.
				boolean merge = intent.getBooleanExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
				if (!merge)
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						//NB: loading not retried
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Results from AudioCacheUpdater, keyed by the download's KEY extra rather than by cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// On SAVED, fires the autoplay intent if one was requested and always broadcasts
			// DOWNLOADED, but counts the download down only when this instance holds the key as
			// pending.
			if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
					// start autoplay
					if (intent.getBooleanExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored
							}
						}
					}
					// match pending operations
					if (isPending(key))
					{
						removePending(key);
						broadcastDownloaded(key, path);
						finishDownload();
					}
					else broadcastDownloaded(key, path);
				}
			}
			else if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancelled update only settles the pending count and sends no broadcast.
				String key = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						removePending(key);
						finishDownload();
					}
				}
			}
			else if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// A failed update likewise only settles the pending count and sends no broadcast.
				String key = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						removePending(key);
						finishDownload();
					}
				}
			}
		}
	}
}
