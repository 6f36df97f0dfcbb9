/*
 * Background work gets the scheduler from SchedulerProvider.io().
 */
package app.chat.common;

import io.reactivex.Scheduler;

/** ChatSettingsAct's name for SchedulerProvider. */
public class AppSchedulers {
    public static Scheduler background() {
        return SchedulerProvider.io();
    }
}
