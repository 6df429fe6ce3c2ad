package com.zenratra.auth.event;

import android.content.Context;

import com.zenratra.auth.core.PendingEvent;
import com.zenratra.auth.core.SdkConfig;
import com.zenratra.auth.log.AnalyticsLogger;
import com.zenratra.auth.net.EventJsonBuilder;
import com.zenratra.auth.upload.DbHelper;
import com.zenratra.auth.upload.Uploader;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stores events in DbHelper and hands them to the Uploader, all on its own worker thread.
 */
public class EventDispatcher {
    private static final EventDispatcher instance = new EventDispatcher();
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private volatile boolean running;

    public static EventDispatcher getInstance() {
        return instance;
    }

    public void init(Context context) {
        DbHelper.init(context);
    }

    public void start() {
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Flushes every SdkConfig.gapSeconds; the gap is read again for each wait.
     */
    public static void startTimer() {
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                startTimer();
                instance.flush(1);
            }
        }, SdkConfig.gapSeconds, TimeUnit.SECONDS);
    }

    /**
     * Stores the event; its app's events are uploaded once SdkConfig.batchSize are waiting.
     */
    public void enqueue(final PendingEvent event) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                DbHelper.insert(event.appId, EventJsonBuilder.buildJson(event).toString());
                if (DbHelper.count(event.appId) >= SdkConfig.batchSize) {
                    new Uploader(event.appId).upload();
                }
            }
        });
    }

    /**
     * Stores the event and uploads its app's events at once; on failure the row stays stored.
     */
    public void sendNow(final PendingEvent event) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                DbHelper.insert(event.appId, EventJsonBuilder.buildJson(event).toString());
                new Uploader(event.appId).upload();
            }
        });
    }

    /**
     * Flushes every app's stored events now (after events enqueued before this call).
     */
    public void dispatch(final int reason) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                flush(reason);
            }
        });
    }

    private void flush(int reason) {
        AnalyticsLogger.debug("dispatch reason:" + reason);
        for (String appId : DbHelper.appIds()) {
            new Uploader(appId).upload();
        }
    }
}
