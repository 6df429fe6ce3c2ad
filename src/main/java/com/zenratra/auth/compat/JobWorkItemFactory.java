/*
 * Wraps an Intent in a JobWorkItem, which can be enqueued to a JobScheduler job and requires API
 * level 26.
 */
package com.zenratra.auth.compat;

import android.app.job.JobWorkItem;
import android.content.Intent;

public abstract class JobWorkItemFactory {
    public static JobWorkItem createJobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }
}
