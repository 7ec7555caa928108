package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that outlives the
 * service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
