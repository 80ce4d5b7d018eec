package com.valratro.walker.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does the platform's part for the app's services under Robolectric: each service that the app
 * starts is created once and handed its intents while it runs, an IntentService's worker is waited
 * for, a service that stopped itself is destroyed, and a bound service hands out its real binder.
 */
final class Platform {
    /**
     * Keyed by class name, so each service class has one controller, and a second start reuses it.
     * The LinkedHashMap keeps creation order, so settle idles workers in the order their services
     * were first created.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Classes registered by bindable; run skips the action-less intent that Robolectric records
     * for their bindService.
     */
    private static final Set<String> bound = new HashSet<>();
    /**
     * Shared by all services and not cleared by reset, so every start gets an id that no earlier
     * start had.
     */
    private static int startId;

    private Platform() {
    }

    /** Creates the service and registers its binder, so that a bindService to it connects. */
    static <T extends Service> T bindable(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        running.put(serviceClass.getName(), controller);
        bound.add(serviceClass.getName());
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), serviceClass);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent()));
        return controller.get();
    }

    /** The running instance of the service, or null. */
    static <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Runs every start that the app asks for until none is left, and the work that follows. */
    static void run() {
        while (true) {
            settle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                return;
            }
            // Robolectric records a bindService, which has no action here, as a start too.
            if (next.getAction() != null || !bound.contains(next.getComponent().getClassName())) {
                start(next);
            }
        }
    }

    /** Hands one intent to its service, as onStartCommand, without waiting for its worker. */
    @SuppressWarnings("unchecked")
    static void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // Built with the first intent, so that intent is the one the service is created
                // with. A missing class fails the test.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        // Pre-increment, so the first start id is 1; flags are always 0.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Delivers main-thread work, waits for each IntentService's worker, destroys stopped services. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates over a copy, so a change to the map while a worker runs cannot break the loop.
        for (ServiceController<? extends Service> controller : running.values().toArray(new ServiceController[0])) {
            Service service = controller.get();
            if (service instanceof IntentService) {
                // Runs the onHandleIntent calls queued on this service's worker, here on the test
                // thread.
                shadowOf(workerLooper((IntentService) service)).idle();
            }
        }
        // Delivers what the workers posted back to the main thread, such as local broadcasts,
        // before run looks for the next start.
        shadowOf(Looper.getMainLooper()).idle();
        running.values().removeIf(controller -> {
            // Only an IntentService is checked for a stopSelf; any other service stays in the map
            // until reset.
            boolean stopped = controller.get() instanceof IntentService && shadowOf(controller.get()).isStoppedBySelf();
            if (stopped) {
                // The next start of this class then builds a new instance.
                controller.destroy();
            }
            return stopped;
        });
    }

    /**
     * Called first in a test's set-up: each test has an application of its own, and so services of
     * its own and a LocalBroadcastManager of its own, which no receiver of an earlier test holds.
     */
    static void reset() {
        running.clear();
        bound.clear();
        try {
            // Clearing this private static makes the next getInstance build a manager for the
            // current application.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // Read by its private field name; if the field is absent, the test fails with an
            // AssertionError.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
