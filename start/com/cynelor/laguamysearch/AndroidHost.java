package com.cynelor.laguamysearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android system's part for the app under Robolectric, the app's host here: it creates
 * the app's services when they are started or bound, delivers every started intent to
 * onStartCommand, destroys a service that stopped itself, and runs the main looper while the
 * services' worker threads and tasks finish.
 */
public final class AndroidHost {
    private final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final List<Class<?>> bound = new ArrayList<>();
    private int startId;

    public AndroidHost(Application app) {
        this.app = app;
        // A new process: no receiver of an earlier run is left in the local broadcast manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The activity binds the player with START (and PLAY while unbound) and the cache with START.
        bindable(AudioService.class, "com.cynelor.laguamysearch.audio.action.START",
                "com.cynelor.laguamysearch.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.cynelor.laguamysearch.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        IBinder binder = service(cls).onBind(new Intent(app, cls));
        bound.add(cls);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
        }
    }

    /** The running instance of a service, created as the system creates it on first use. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return cls.cast(controller.get());
    }

    /** Delivers the intents started since the last call; true when there were any. */
    private boolean deliverStartedServices() throws ClassNotFoundException {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
        // A service that stopped itself with its latest start id ends, unless a client holds it.
        for (Class<?> cls : new ArrayList<>(running.keySet())) {
            Service service = running.get(cls).get();
            ShadowService shadow = shadowOf(service);
            Integer last = lastStartIds.get(service);
            if (!bound.contains(cls) && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || last == null || shadow.getStopSelfId() == last)
                    && !isBusy(service)) {
                running.remove(cls).destroy();
                lastStartIds.remove(service);
                // The system takes down the notification of a foreground service that ends.
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shadow.getLastForegroundNotificationId());
            }
        }
        return any;
    }

    /** An IntentService with work queued or running. */
    private static boolean isBusy(Service service) {
        if (service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            return looper != null && (!shadowOf(looper).isIdle() || looper.getThread().getState() == Thread.State.RUNNABLE);
        }
        return false;
    }

    /** An AsyncTask of the app at work. */
    private static boolean tasksBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask #") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs until the app is quiet: no intent left to deliver, nothing due on the main looper and no
     * worker busy for quietMillis of real time, or ten seconds at most. The clock stands still.
     */
    public void settle() {
        settle(300);
    }

    private void settle(long quietMillis) {
        try {
            long quietSince = System.currentTimeMillis();
            long end = quietSince + 10000;
            while (System.currentTimeMillis() < end) {
                boolean busy = deliverStartedServices() || !shadowOf(Looper.getMainLooper()).isIdle() || tasksBusy();
                for (ServiceController<? extends Service> controller : running.values()) {
                    busy |= isBusy(controller.get());
                }
                shadowOf(Looper.getMainLooper()).idle();
                if (busy) {
                    quietSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - quietSince > quietMillis) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (ClassNotFoundException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass on the app's clock, in steps of 100 ms, settling after each. */
    public void waitFor(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            settle(20);
        }
        settle();
    }
}
