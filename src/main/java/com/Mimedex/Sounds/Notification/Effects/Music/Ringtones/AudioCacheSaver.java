package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under extra FILENAME (AudioCacheService.getCache) to the
 * private file of that name, and reports SAVED, CANCELLED or ERROR with the request's extras.
 * It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST_SAVED = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";

	/**
	 * Set when the service is stopped: a save not yet written is then dropped and reported as
	 * CANCELLED. A write already begun completes.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must call startForeground soon after each
	 * start, so it is called here, on the main thread, rather than when the queued work runs. The
	 * notification shares the "audio_cache" channel and the id of AudioCacheService's, which the
	 * system keeps while any of the services still uses it.
	 */
	static void showForeground(Service service)
	{
		service.startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setShowWhen(false)
						.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		showForeground(this);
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
		if (intent == null)
			return;

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String action = BROADCAST_ERROR;
		if (cancelled)
			action = BROADCAST_CANCELLED;
		else if (map != null)
		{
			try
			{
				map.save(getFileStreamPath(filename));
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
