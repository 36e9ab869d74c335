/*
 * Built once per test, before the activities that bind to the services. The constructor clears the
 * app's static fields, starts the shared media host the first time, sets the storage, AsyncTask,
 * MediaPlayer and asset shadows, and binds the two services. Each service class then has one live
 * instance in running, shared by bindable, service and deliver, so state from one intent is there
 * for the next. Tests call run() after acting on a screen.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import mediahost.MediaHost;

/**
 * Plays Android's part between the app's components in the tests: it binds the screens to the
 * real AudioService and AudioCacheService, and hands every intent that a component starts to a
 * live instance of its service, as the system would. The stubs/ media host serves the web tracks.
 */
final class Services {
    /**
     * Must agree with the port handed to MediaHost below; tests build track URLs from it.
     */
    static final String HOST = "http://localhost:8089";
    static final int TRACK_MILLIS = 3000;
    /**
     * Static, so one host serves every test in this class loader. A BindException means the port
     * is already held; this instance then starts none, and the field stays null.
     */
    private static MediaHost mediaHost;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService audio;
    /**
     * One instance per service class, so a service keeps its state across the intents delivered to
     * it.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    Services() throws IOException {
        if (mediaHost == null) {
            try {
                mediaHost = new MediaHost(8089);
                mediaHost.start();
            } catch (BindException e) {
                // Another test sandbox of this run started it.
            }
        }
        // What the last test left in the app's static state goes, as with a new process.
        String app = getClass().getPackage().getName() + ".";
        // Classes and fields are named as strings, so a rename fails here with an AssertionError
        // instead of leaving stale state. Each field must be static, because set(null, ...) has no
        // instance to write to.
        for (String[] field : new String[][]{{app + "AudioCacheService", "cacheMaps"},
                {app + "Audio572757_PlaylistManager", "lastPlaylist"}, {app + "Audio572759_PlaylistManager", "loadedPlaylist"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"}}) {
            try {
                Field stale = Class.forName(field[0]).getDeclaredField(field[1]);
                stale.setAccessible(true);
                stale.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // A device with its storage in place
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work runs at once, and its result reaches the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source plays for TRACK_MILLIS, but for the ones a test makes unplayable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Asset files are told apart by where they start in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The shadows above are set before any service is created, so onCreate already sees
        // mounted storage and inline AsyncTask work. TrackInfoTest builds the same "asset@" plus
        // offset key to tag asset tracks.
        cache = (AudioCacheService) bindable(AudioCacheService.class, "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.START");
        audio = (AudioService) bindable(AudioService.class, AudioService.ACTION_START);
        // Runs whatever the services' onCreate posted to the main looper.
        idle();
    }

    static MediaHost mediaHost() {
        return mediaHost;
    }

    // Creates the service and lets its START intent bind to it.
    private Service bindable(Class<? extends Service> type, String startAction) {
        // The instance is registered for binding and put in running before create() runs its
        // onCreate, so the binder, the map and the returned field all hold the same object.
        ServiceController<? extends Service> controller = Robolectric.buildService(type);
        Intent intent = new Intent(startAction, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                new ServiceBinder<>(controller.get()));
        running.put(type, controller.get());
        return controller.create().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets time pass on the main looper, as a player's track plays.
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Delivers each started intent to its service, and what those start in turn, until none is
     * left.
     */
    void run() {
        // Idling first lets posted work start its services. Idling after each delivery lets that
        // service's callbacks start more, which the loop picks up until the queue is empty.
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            deliver(intent);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return (T) service;
    }

    void deliver(Intent intent) {
        try {
            // Needs an explicit intent: without a component, getComponent() is null and this
            // throws a NullPointerException.
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            // String.valueOf turns a missing action into "null", which takes the onHandleIntent
            // path, while CANCEL intents go through onStartCommand. getDeclaredMethod finds
            // onHandleIntent only where the concrete class itself declares it.
            if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".action.CANCEL")) {
                // The work runs here, on this thread, instead of on the service's worker thread.
                Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void unplayable(String url) {
        // The player shadow throws this IOException when a player is given this URL's data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no such track"));
    }
}
