package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Whether downloads may run now: a connected network is the only condition.
 */
public class DownloadConditions
{
	public static boolean areMet()
	{
		return ConnectivityChecker.isAvailable();
	}
}
