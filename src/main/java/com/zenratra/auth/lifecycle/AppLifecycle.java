/*
 * Counts activities between start and stop once init has registered it with the Application. When
 * the count falls from one to zero, each listener given to addListener is told the app went to the
 * background. Activities started before init are not counted. The check in onActivityStopped keeps
 * the count from going below zero when such an activity stops.
 */
package com.zenratra.auth.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the app is in the foreground by counting started activities.
 */
public class AppLifecycle implements Application.ActivityLifecycleCallbacks {

    /**
     * Told when the last started activity stops, i.e. the app goes to the background.
     */
    public interface ForegroundListener {
        void onBackground();
    }

    private static final AppLifecycle INSTANCE = new AppLifecycle();

    /**
     * Copy-on-write, so a listener can be added while onActivityStopped is walking the list.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();
    private Application application;
    private int startedCount;

    public static AppLifecycle getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the activity callbacks once; later calls do nothing.
     */
    public synchronized void init(Application application) {
        if (this.application != null) {
            return;
        }
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Example: two started activities give 2. The first stop leaves 1 and tells no one. The
        // second leaves 0 and every listener runs.
        if (startedCount > 0 && --startedCount == 0) {
            for (ForegroundListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
