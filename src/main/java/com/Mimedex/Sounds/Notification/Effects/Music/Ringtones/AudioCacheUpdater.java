package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as done in a cache other than the one in use: action SET_DOWNLOADED gives the
 * cache file (extra AUDIO_CACHE_FILENAME), the KEY and its PATH. The registered map of that file,
 * or else the file itself, gets the path, the flag and DOWNLOADED, and is saved. SAVED, CANCELLED
 * or ERROR go out with the request's extras (KEY, PATH and the downloader's AUTOPLAY and
 * AUTOPLAY_INTENT). It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String ACTION_SET_DOWNLOADED = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String BROADCAST_SAVED = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
	private static final String EXTRA_PATH = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";

	/**
	 * Set when the service is stopped: an update not yet begun is then dropped and reported as
	 * CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.showForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;

		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String action = BROADCAST_ERROR;
		if (cancelled)
			action = BROADCAST_CANCELLED;
		else
		{
			try
			{
				File file = getFileStreamPath(filename);
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null)
				{
					// Not registered: the file is read, and a missing file starts an empty map.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					try
					{
						map.load(file);
					}
					catch (FileNotFoundException e)
					{
						// nothing saved yet
					}
				}
				map.setPath(key, path);
				map.setFlag(key, true);
				map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
				map.save(file);
				action = BROADCAST_SAVED;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
	}
}
