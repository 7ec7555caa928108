package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Told each time an item of an AudioCacheMap is given a status.
 */
public interface AudioCacheListener
{
	void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
