package com.torvalin.dangdutkoplocampursari;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part that Robolectric leaves out: it creates each started or bound service once,
 * delivers the recorded startService intents to it, hands its binder to bindService callers and
 * runs the main looper.
 */
final class Host {
    /**
     * One instance per service class, valid only for the Application recorded below.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Robolectric gives each test a new Application, so a change here means the cached services
     * belong to an earlier test.
     */
    private static Application application;
    private static ActivityController<Audio582741> controller;
    /**
     * Passed to onStartCommand as the start ID and incremented on each delivery; it is never
     * reset, so IDs keep growing across tests.
     */
    private static int startId;

    private Host() {
    }

    @SuppressWarnings("unchecked")
    static synchronized <T extends Service> T service(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            services.clear();
        }
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate before the service is cached and bound.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            // onBind is called once, at creation; a null binder leaves nothing registered for
            // bindService.
            IBinder binder = service.onBind(new Intent(app, cls));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
            }
        }
        return (T) service;
    }

    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            // Idling first lets posted work send its startService calls before the queue is
            // polled.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<? extends Service> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // service() creates the target on its first start, just as for a bind.
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static boolean runUntil(BooleanSupplier done) {
        // Gives up after 10 seconds of real time and returns false.
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            run();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The pause gives background threads time to post their results.
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
    }

    static Audio582741 launch() {
        // Created first so its binder is registered before the activity binds.
        service(AudioService.class);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, using the package's
        // launcher intent.
        controller = Robolectric.buildActivity(Audio582741.class, launcher).setup();
        run();
        return controller.get();
    }

    static ActivityController<Audio582741> controller() {
        return controller;
    }
}
