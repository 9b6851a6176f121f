package com.belbedex.Misharyrashidalafasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the part of the Android host that Robolectric leaves out: it runs the services the app starts
 * (one live instance per class, as Android keeps), answers binds with the service's own binder, and
 * lets the MediaPlayer prepare any source with a fixed duration.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name, at most one controller per class, holding the live
     * instance.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with each delivered start, so every onStartCommand gets a new startId, as on a
     * device.
     */
    private int startId;
    /**
     * The null entry covers bind intents that carry only a component. The others are the actions
     * the app binds with.
     */
    private static final String[] BIND_ACTIONS = {null, "com.belbedex.Misharyrashidalafasy.audio.action.START",
            "com.belbedex.Misharyrashidalafasy.audio.action.PLAY", "com.belbedex.Misharyrashidalafasy.AudioCache.action.START"};

    /** Bound services in creation order: one that binds another in onCreate comes after it. */
    AndroidHost(int mediaDurationMs, String... boundServiceClassNames) {
        // Every data source prepares with a 60-second duration when the tests pass 60000, so time
        // labels and seek bar ranges are predictable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaDurationMs, 0));
        for (String name : boundServiceClassNames) {
            // Creating the service here runs its onCreate. A service listed earlier already exists
            // when a later one binds to it in onCreate.
            Service service = service(name);
            // The binder comes from the service's own onBind, so clients receive the same
            // ServiceBinder a device would hand out.
            IBinder binder = service.onBind(new Intent(app, service.getClass()));
            ComponentName component = new ComponentName(app, name);
            shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            // Robolectric's default binder above answers every bind, whatever the component; the
            // app's bind intents (by action) get their own service's binder.
            for (String action : BIND_ACTIONS) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action).setComponent(component), component, binder);
            }
        }
    }

    /** The live instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create() runs onCreate at once. The controller is cached below so the next call
                // returns the same instance.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /** Delivers main-thread work and starts the services asked for; true if anything was started. */
    boolean step() {
        // Idles first so that work posted before this call, such as a click's handlers, runs and
        // can queue a start.
        shadowOf(Looper.getMainLooper()).idle();
        boolean started = false;
        Intent intent;
        // The loop also picks up services that another service's onStartCommand starts during this
        // step.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            started = true;
        }
        return started;
    }

    /** Steps for the given real time, so that worker threads (downloads, feeds) can finish. */
    void run(long millis) throws InterruptedException {
        // Real wall-clock time, because worker threads run outside the paused looper and need
        // actual time to finish.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(20);
        }
        // One last step after the deadline, so results posted during the final sleep are delivered
        // before returning.
        step();
    }

    /** Steps until the condition holds, for at most about 10 s. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of about 20 ms each bound the wait near 10 s. The condition is checked before
        // each round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            run(20);
        }
        // Fails the test, rather than returning quietly, when the condition never became true.
        Assert.assertTrue("timed out", condition.getAsBoolean());
    }

    /** Moves the main looper's clock on, running what falls due. */
    void idle(long millis) {
        // Unlike run, this advances only the looper's fake clock, so delayed main-thread callbacks
        // such as progress updates fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    AudioService audioService() {
        return (AudioService) service(AudioService.class.getName());
    }

    void destroy() {
        // Runs each service's onDestroy so that receivers and players it holds are released
        // between tests.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
