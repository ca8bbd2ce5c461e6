package com.privator.med_abdelmutalib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs a playlist screen as a user reaches it: opened from the start screen, with the services it
 * starts and binds running for real. Every track "decodes" as one second of audio.
 */
final class ScreenDriver {
    /**
     * Every track reports this length, so playing 1000 ms runs past one track.
     */
    static final int TRACK_MILLIS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<String, Service> services = new HashMap<>();
    ActivityController<? extends Activity> controller;

    ScreenDriver() {
        // A zero preparation delay lets each track prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Mounted storage makes the cache both readable and writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks run at once on the calling thread, so settle never waits for another
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Created up front and registered, so binds get these instances' binders and started
        // intents reach the same objects.
        audioService = (AudioService) bindable(AudioService.class);
        cacheService = (AudioCacheService) bindable(AudioCacheService.class);
        // Robolectric hands one default binder to a bind whose intent is not registered: AudioService's,
        // as the screens bind it with their own actions.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    private Service bindable(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Taps the start screen's row that opens the given screen, and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            if (screen == MainActivity.SCREENS[i]) {
                main.getListView().performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity((Class<T>) loadClass(intent.getComponent().getClassName()), intent).setup();
        settle();
        return (T) controller.get();
    }

    /** Runs what the app started (services, broadcasts, background tasks) until nothing is left. */
    void settle() {
        // At most 20 rounds, so services that keep starting one another cannot loop forever. After
        // the last round, work may still be pending.
        for (int round = 0; round < 20; round++) {
            // Idling first runs posted work and broadcasts, which may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            Service service = services.get(name);
            // A service not made up front is built on its first start and kept, so later starts
            // reach the same instance.
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) loadClass(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
            // An IntentService would hand its work to a worker thread. Calling onHandleIntent
            // directly keeps it on the test thread. The concrete class must declare that method
            // itself.
            if (service instanceof IntentService) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Every start uses start id 1.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets playback run on for the given time. */
    void play(long millis) {
        // Advancing the clock runs playback's delayed callbacks, such as the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** Taps the row of the screen's track list. */
    void tapRow(int position) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // A RecyclerView creates no view holders until it is measured and laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /** Taps a view of the screen, e.g. a music control. */
    void tap(int id) {
        controller.get().findViewById(id).performClick();
        settle();
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    void pickContextItem(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        ((PlaylistAdapter.ContextMenuListener) controller.get()).onCreateItemContextMenu(menu, position);
        String title = controller.get().getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                controller.get().onContextItemSelected(item);
            }
        }
        settle();
    }

    /** Picks an entry of the options menu. */
    void pickOption(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
        settle();
    }

    /**
     * Ends the screen and the services. Call it after each test: the local broadcast manager outlives
     * the test, and a screen left registered would answer the next tests' broadcasts.
     */
    void close() {
        // Skipped when the screen has already destroyed itself.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // This ends both the services made up front and those started later.
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
