package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the URL in extra FROM_URI to the path in extra TO_PATH over HTTP, one request at a time
 * on the IntentService worker thread. It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR as local broadcasts that hand back the request's extras.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";

	private static final String BROADCAST_DOWNLOADING = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_TIMESTAMP = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP";
	private static final String EXTRA_PROGRESS_BYTES = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

	private static final int TIMEOUT_MILLIS = 30000;

	/**
	 * PROGRESS goes out at most this often, so the notification it feeds is not flooded.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * The time of the last CANCEL for each URL. A request made (extra TIMESTAMP) at or before it is
	 * cancelled, whether it is running or still queued; a later request for the URL runs.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * The worker thread is busy with the running download, so a CANCEL is taken here, on the main
	 * thread. It is still queued and reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			if (from != null)
				cancelTimes.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;

		String from = intent.getStringExtra(EXTRA_FROM_URI);
		String to = intent.getStringExtra(EXTRA_TO_PATH);
		Intent result;
		if (from == null || from.length() <= 0 || to == null || to.length() <= 0)
			result = reply(BROADCAST_ERROR, intent);
		else
		{
			// The download goes to a file beside the target, renamed only once complete, so an
			// error or a cancel leaves no file behind.
			File part = new File(to + ".part");
			try
			{
				if (download(intent, from, part))
				{
					if (!part.renameTo(new File(to)))
						throw new IOException("Unable to rename " + part + " to " + to);
					result = reply(BROADCAST_DOWNLOADED, intent);
				}
				else
					result = reply(BROADCAST_CANCELLED, intent);
			}
			catch (IOException e)
			{
				result = reply(BROADCAST_ERROR, intent);
				result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
			}
			finally
			{
				//noinspection ResultOfMethodCallIgnored
				part.delete();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * A local broadcast of action carrying the request's extras (FROM_URI, TO_PATH, AUTOPLAY,
	 * AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME, ...), as the downloader and the cache services send them.
	 */
	static Intent reply(String action, Intent request)
	{
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request);
		return broadcastIntent;
	}

	/**
	 * Copies the URL into file. Returns false when cancelled, before or while copying.
	 */
	private boolean download(Intent intent, String from, File file) throws IOException
	{
		if (isCancelled(intent, from))
			return false;
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADING, intent));

		HttpURLConnection connection = (HttpURLConnection)new URL(from).openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)))
				throw new IOException("Unacceptable content type " + type);
			// 0 when the server gives no length
			long total = Math.max(connection.getContentLength(), 0);

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				long nextProgress = 0;
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					if (isCancelled(intent, from))
						return false;
					out.write(buffer, 0, count);
					done += count;
					long now = SystemClock.elapsedRealtime();
					if (now >= nextProgress)
					{
						nextProgress = now + PROGRESS_INTERVAL_MILLIS;
						Intent progress = reply(BROADCAST_PROGRESS, intent);
						progress.putExtra(EXTRA_PROGRESS_BYTES, done);
						progress.putExtra(EXTRA_TOTAL_BYTES, total);
						broadcastManager.sendBroadcast(progress);
					}
				}
				return true;
			}
			finally
			{
				out.close();
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	private boolean isCancelled(Intent intent, String from)
	{
		Long cancelTime = cancelTimes.get(from);
		return cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
	}

	/**
	 * True when the Content-Type starts with one of the types, as "text/html; charset=UTF-8" does
	 * with "text/html".
	 */
	private static boolean isUnacceptable(String contentType, List<String> types)
	{
		if (contentType != null && types != null)
		{
			String type = contentType.toLowerCase(Locale.ROOT);
			for (String unacceptable : types)
				if (type.startsWith(unacceptable))
					return true;
		}
		return false;
	}
}
