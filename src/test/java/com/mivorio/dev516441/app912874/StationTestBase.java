/*
 * Drives one station screen under Robolectric the way a user reaches it: open() builds the home
 * screen, clicks the list row whose text matches the station's title resource, and launches the
 * activity from the intent that click starts. setUpServices() has to run first, because it creates
 * the audio and cache services and registers their binders, so the screen's bindService calls
 * connect to those instances. run() acts as the system: it passes each started-service intent to
 * the matching service and idles the main looper between them. tearDown() destroys the activity
 * before the services.
 */
package com.mivorio.dev516441.app912874;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A station screen opened from the home screen, with the services it binds and starts run as Android would. */
abstract class StationTestBase {
    /**
     * Package prefix that ends in a dot, so P + "audio.action.START" gives the full action the
     * audio service is bound with.
     */
    static final String P = "com.mivorio.dev516441.app912874.";
    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends MivorioActivity> screen;
    /** The services' actions started so far, in order. */
    final List<String> started = new ArrayList<>();
    ServiceController<AudioService> audioController;
    ServiceController<AudioCacheService> cacheController;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity activity;

    StationTestBase(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUpServices() {
        // The server is created once per port and reused by every later call with that port.
        StationServer.start(8765);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Every source the media player opens reports a 60000 ms duration, so preparation succeeds
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        // The services must exist before this line, because the shadow hands back their onBind
        // binders. The audio binding only matches an intent with this exact action, while any bind
        // to the cache component gets the cache binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // controller stays null when a test never calls open(), and then only the services are
        // destroyed.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
    }

    /** Opens the screen with the intent the home screen starts on a click on its station. */
    MivorioActivity open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView stations = (ListView) home.findViewById(R.id.station_list);
        String title = app.getString(res("string", "activity_title"));
        // Every row whose text equals the title is clicked. The activity launched below comes from
        // the first intent that was started.
        for (int i = 0; i < stations.getCount(); i++) {
            if (title.equals(stations.getItemAtPosition(i))) {
                stations.performItemClick(null, i, i);
            }
        }
        controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        activity = controller.get();
        run();
        return activity;
    }

    /** The station's resource of the type, named Radio2522NN_suffix. */
    int res(String type, String suffix) {
        return app.getResources().getIdentifier(screen.getSimpleName() + "_" + suffix, type, app.getPackageName());
    }

    /** Runs the services started so far and the main looper, until nothing is left to do. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each started intent is taken once. Idling the looper afterwards lets the service post
        // work that may start more services, which the next pass picks up. The start id is the
        // 1-based count of starts so far, so the third start gets 3.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            started.add(i.getAction());
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(i, 0, started.size());
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Binding records the cache service's plain intent as a start too.
                if (i.getAction() != null)
                    cache.onStartCommand(i, 0, started.size());
            } else {
                // Any other service is treated as having an onHandleIntent(Intent) method, which
                // is called on a freshly created instance on this thread. A missing method or a
                // failing call fails the test.
                try {
                    Class<?> service = Class.forName(name);
                    Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(service.asSubclass(android.app.Service.class), i).create().get(), i);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }
}
