/*
 * Hands out RxJava's io scheduler from one place.
 */
package app.chat.common;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public class SchedulerProvider {
    public static Scheduler io() {
        return Schedulers.io();
    }
}
