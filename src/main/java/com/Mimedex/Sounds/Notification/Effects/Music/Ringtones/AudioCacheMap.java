package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries, CacheItems keyed by URL, least recently used first. Past its capacity
 * the least recently used entry is dropped and its file deleted. It is read from and written to a
 * JSON file. Its methods are synchronized, since the cache services use it from their worker
 * threads while the main thread does.
 */
public class AudioCacheMap
{
	public interface CacheDeleteCallback
	{
		void onDelete(String key, String path, boolean deleted);
	}

	/**
	 * Stands for no cache. With capacity 0 it keeps nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Cache files are read and written one at a time across the loader, saver and updater.
	 */
	private static final Object FILE_LOCK = new Object();

	/**
	 * Told of each status set, outside the lock.
	 */
	public volatile AudioCacheListener statusCallback;

	/**
	 * Told of each file deleted, or not, when an entry is dropped past the capacity.
	 */
	public volatile CacheDeleteCallback deleteCallback;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, CacheDeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
		// Access order: each lookup makes an entry the most recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= capacity)
					return false;
				// An entry without a file is dropped silently.
				String path = eldest.getValue().fileName;
				File file = new File(path);
				if (path.length() > 0 && file.exists())
				{
					boolean deleted = file.delete();
					CacheDeleteCallback callback = AudioCacheMap.this.deleteCallback;
					if (callback != null)
						callback.onDelete(eldest.getKey(), path, deleted);
				}
				return true;
			}
		};
	}

	public synchronized boolean isCached(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * True when the item is flagged or DOWNLOADED and has a path.
	 */
	public synchronized boolean isDownloaded(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.fileName.length() > 0
				&& (item.flagged || item.status == CacheItem.CacheItemStatus.DOWNLOADED);
	}

	/**
	 * The stored item itself, or CacheItem.empty() when the key is not cached.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * "" when the key is not cached or has no path yet.
	 */
	public synchronized String getPath(String key)
	{
		return getItem(key).fileName;
	}

	public synchronized void setPath(String key, String path)
	{
		itemFor(key).fileName = path;
	}

	public String getName(String key)
	{
		return AudioCacheService.fileNameOf(getPath(key));
	}

	public synchronized CacheItem.CacheItemStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.CacheItemStatus status)
	{
		synchronized (this)
		{
			itemFor(key).status = status;
		}
		reportStatus(key, status);
	}

	public synchronized void setFlag(String key, boolean flag)
	{
		itemFor(key).flagged = flag;
	}

	public synchronized void setProgress(String key, int progress)
	{
		itemFor(key).progress = progress;
	}

	public void setProgressStatus(String key, int progress, CacheItem.CacheItemStatus status)
	{
		synchronized (this)
		{
			CacheItem item = itemFor(key);
			item.progress = progress;
			item.status = status;
		}
		reportStatus(key, status);
	}

	/**
	 * The folder the cached files go to: the app's cache folder on external storage. It is made
	 * from the storage root, since no Context is at hand here.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.Mimedex.Sounds.Notification.Effects.Music.Ringtones/cache/audio").getAbsolutePath();
	}

	/**
	 * The path for a URL's file in getDirectory(): a name-based UUID of the URL, so each URL has its
	 * own name and keeps it, with the URL's extension.
	 */
	public String createFileName(String key)
	{
		String name = UUID.nameUUIDFromBytes(key.getBytes(UTF_8)).toString();
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		if (extension.length() > 0)
			name += "." + extension;
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * Copies other's entries into this map; where both hold a key, other's entry wins.
	 */
	public void merge(AudioCacheMap other)
	{
		// Copied under other's lock, then put under this one: the two locks are never held together.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
				copies.put(entry.getKey(), copyOf(entry.getValue()));
		}
		synchronized (this)
		{
			items.putAll(copies);
		}
	}

	// ==================================================
	// File
	// ==================================================

	/**
	 * Adds the entries of a file written by save, least recently used first.
	 * FileNotFoundException when there is no such file.
	 */
	void load(File file) throws IOException
	{
		byte[] data;
		synchronized (FILE_LOCK)
		{
			data = new AtomicFile(file).readFully();
		}
		try
		{
			JSONArray array = new JSONArray(new String(data, UTF_8));
			synchronized (this)
			{
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject entry = array.getJSONObject(i);
					CacheItem item = new CacheItem();
					item.fileName = entry.getString("path");
					item.flagged = entry.getBoolean("flagged");
					item.status = CacheItem.CacheItemStatus.valueOf(entry.getString("status"));
					item.progress = entry.getInt("progress");
					items.put(entry.getString("key"), item);
				}
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Writes the entries as a JSON array, least recently used first. The file is replaced whole, so
	 * a failed write leaves the last one.
	 */
	void save(File file) throws IOException
	{
		byte[] data = toJson().getBytes(UTF_8);
		synchronized (FILE_LOCK)
		{
			AtomicFile atomicFile = new AtomicFile(file);
			FileOutputStream out = atomicFile.startWrite();
			try
			{
				out.write(data);
				atomicFile.finishWrite(out);
			}
			catch (IOException e)
			{
				atomicFile.failWrite(out);
				throw e;
			}
		}
	}

	private synchronized String toJson() throws IOException
	{
		try
		{
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("path", item.fileName)
						.put("flagged", item.flagged)
						.put("status", item.status.name())
						.put("progress", item.progress));
			}
			return array.toString();
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	// ==================================================
	// Private methods
	// ==================================================

	/**
	 * The key's item, added when absent. Called with the lock held.
	 */
	private CacheItem itemFor(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private static CacheItem copyOf(CacheItem item)
	{
		CacheItem copy = new CacheItem();
		copy.flagged = item.flagged;
		copy.status = item.status;
		copy.fileName = item.fileName;
		copy.progress = item.progress;
		return copy;
	}

	private void reportStatus(String key, CacheItem.CacheItemStatus status)
	{
		AudioCacheListener callback = statusCallback;
		if (callback != null)
			callback.onStatusChanged(key, status);
	}
}
