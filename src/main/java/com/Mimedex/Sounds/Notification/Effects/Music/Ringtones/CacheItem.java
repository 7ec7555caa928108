package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of the audio cache, keyed by its URL in an AudioCacheMap.
 */
public class CacheItem
{
	/**
	 * Download states (QUEUED to ERROR) and play states (PLAYING to STOPPED) share one status.
	 */
	public enum CacheItemStatus
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * Set while the file at fileName holds the whole download.
	 */
	public boolean flagged;

	public CacheItemStatus status = CacheItemStatus.NONE;

	/**
	 * The path of the cached file, "" before one is chosen.
	 */
	public String fileName = "";

	public int progress;

	/**
	 * The item given for a key the cache does not hold: one shared instance, not to be changed.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
