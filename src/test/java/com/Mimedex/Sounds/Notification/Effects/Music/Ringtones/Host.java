package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part for the app under Robolectric, which only records started and bound
 * services: each of the app's services is created once, bindService gets the service's real
 * binder, started intents reach onStartCommand, and the services' background work is run to its
 * end. The host's media player gives every track TRACK_MILLIS of sound.
 */
final class Host {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Robolectric records each bindService as a start too: these intents are only ever bound.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    Host() {
        // Statics outlive a test in Robolectric's sandbox: each test starts without them
        setStatic(LocalBroadcastManager.class, "mInstance");
        setStatic(AudioCacheService.class, "cacheRegistry");
        Audio522785_PlaylistManager.setLoadedPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run their background part at once, on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindOnly.add(bindable(new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, app, AudioService.class)));
        bindable(new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
    }

    private static void setStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Intent.FilterComparison bindable(Intent intent) {
        ComponentName component = intent.getComponent();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                service(component).onBind(intent));
        return new Intent.FilterComparison(intent);
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(service(new ComponentName(app, type)));
    }

    private Service service(ComponentName component) {
        try {
            Class<?> type = Class.forName(component.getClassName());
            Service service = services.get(type);
            if (service == null) {
                service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the screen from the launcher intent, with the given extras, as Android would, and
     * runs what follows.
     */
    Audio522785 launch(Intent extras) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        Audio522785 screen = Robolectric.buildActivity(Audio522785.class, launch).setup().get();
        run();
        return screen;
    }

    /**
     * Delivers every started intent and runs the work that follows, until nothing is left.
     */
    void run() {
        for (;;) {
            idleWorkers();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Waits until each IntentService's worker has handled what it was given.
     */
    void idleWorkers() {
        try {
            Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
            looperField.setAccessible(true);
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) looperField.get(service)).idle();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
