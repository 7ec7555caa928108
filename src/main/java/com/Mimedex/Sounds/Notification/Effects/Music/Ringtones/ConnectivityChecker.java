package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. Its callers have no Context, so the
 * application is taken from the framework's current ActivityThread.
 */
public class ConnectivityChecker
{
	public static boolean isAvailable()
	{
		Context context = currentApplication();
		if (context == null)
			return false;
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
			return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * ActivityThread.currentApplication() is hidden API, so it is reached by reflection; null when
	 * it cannot be reached.
	 */
	private static Context currentApplication()
	{
		try
		{
			return (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
