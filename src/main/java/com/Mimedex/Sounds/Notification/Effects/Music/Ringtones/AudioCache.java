package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * The audio cache as its users see it: downloads keyed by URL, the state of each cached item, and
 * the folder the files go to. AudioCacheService implements it over an AudioCacheMap.
 */
public interface AudioCache
{
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadIfAbsent(String key);

	boolean deleteFile(String key);

	CacheItem getItem(String key);

	boolean isItemDownloaded(String key);

	boolean isItemCached(String key);

	String getItemPath(String key);

	String getItemName(String key);

	String getCacheDirectory();

	void setItemFlag(String key, boolean flag);

	void setItemProgress(String key, int progress);

	void setItemProgressStatus(String key, int progress, CacheItem.CacheItemStatus status);

	void setItemStatus(String key, CacheItem.CacheItemStatus status);
}
