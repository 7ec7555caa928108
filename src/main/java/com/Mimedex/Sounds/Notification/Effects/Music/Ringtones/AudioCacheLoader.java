package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file named by extra FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache under that name, and reports LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST_LOADED = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_CANCELLED = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";

	/**
	 * Set when the service is stopped while a file is being read: that file is then not
	 * registered, and CANCELLED is reported.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action = BROADCAST_ERROR;
		if (filename != null && filename.length() > 0)
		{
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			try
			{
				map.load(getFileStreamPath(filename));
				if (cancelled)
					action = BROADCAST_CANCELLED;
				else
				{
					AudioCacheService.putCache(filename, map);
					action = BROADCAST_LOADED;
				}
			}
			catch (FileNotFoundException e)
			{
				action = BROADCAST_FILE_NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
	}
}
