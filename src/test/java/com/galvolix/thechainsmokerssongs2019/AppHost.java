/*
 * Plays the Android system's role in Robolectric tests. The constructor resets shared state, fakes
 * media durations, routes AsyncTasks to a paused executor and registers binders for AudioService
 * and AudioCacheService. service() keeps one instance per class. pump() drains the main looper,
 * delivers one started-service intent per round, idles IntentService workers and runs queued tasks
 * until nothing is left, so tests must call it after any action that queues work.
 */
package com.galvolix.thechainsmokerssongs2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, standing for the device: it launches a screen through the
 * manifest's launcher entry, binds and starts the app's services as Android would, runs their
 * work and delivers their broadcasts, and gives Robolectric's MediaPlayer the media info a
 * device's decoder would find (every source plays for {@link #TRACK_MILLIS}).
 */
final class AppHost {
    /**
     * Every media source reports 180,000 ms (three minutes), so tests can rely on a fixed length.
     */
    static final int TRACK_MILLIS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks queue here and run only when pump() calls runAll, which keeps their timing under
     * the test's control.
     */
    final PausedExecutorService background = new PausedExecutorService();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Intents registered as bindable, so pump skips their matching started-service records.
     */
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    AppHost() {
        // A new process: LocalBroadcastManager's one instance goes with the last test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The second argument is the preparation delay, so prepare completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        // filterEquals compares action, data and component, so this intent must match the one the
        // app binds with, including its action.
        bindable(new Intent("com.galvolix.thechainsmokerssongs2019.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(final Intent intent) {
        binds.add(intent);
        final IBinder binder = service(intent.getComponent().getClassName()).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Robolectric lists bindService calls with the started services; binding starts nothing. */
    private boolean isBind(final Intent intent) {
        for (Intent bind : binds) {
            // filterEquals ignores extras, so a started intent with the same action and component
            // counts as a bind even if its extras differ.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** The running instance of a service class, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> cls) {
        Service s = services.get(cls);
        if (s == null) {
            // create() runs onCreate once, and later requests return the same instance for started
            // and bound use alike.
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
        }
        return (T) s;
    }

    private Service service(final String className) {
        try {
            return service(Class.forName(className).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the launcher starts for the given class name; pump() runs what it asked for. */
    ActivityController<? extends Activity> launch(final String className) {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        final List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            // Matching by suffix lets a short class name find the fully qualified entry, and the
            // first match wins.
            if (entry.activityInfo.name.endsWith(className)) {
                final Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    return Robolectric.buildActivity(
                            Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no launcher entry for " + className);
    }

    /**
     * Runs everything that is waiting: the main looper (broadcasts, posted work), started services
     * (each intent to the running instance of its service), IntentService workers and AsyncTasks.
     */
    void pump() {
        // The 200-round cap ends the loop even if work keeps rescheduling itself, rather than
        // hanging the test.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent next = shadowOf(app).getNextStartedService();
            if (next != null && !isBind(next)) {
                service(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
            }
            idleWorkers();
            final int tasks = background.runAll();
            // Stops only when a whole round found no intent and ran no task and the looper and
            // start queue are still empty after it.
            if (next == null && tasks == 0 && shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Waits until each IntentService's worker has handled what it was given. */
    private void idleWorkers() {
        for (Service s : services.values()) {
            if (s instanceof IntentService) {
                try {
                    // IntentService keeps its worker looper in a private field, reached by
                    // reflection so queued intents can be handled synchronously.
                    final Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    // idle runs every message queued on that looper, so each worker finishes
                    // onHandleIntent before pump goes on.
                    shadowOf((Looper) field.get(s)).idle();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Lets the given time pass on the main looper (playback, blinking, seek bar updates). */
    void advance(final long millis) {
        // Advancing the clock fires delayed main-thread messages due within millis, and pump then
        // handles any services or tasks they started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }
}
