package app.security;

import android.content.Context;

/**
 * The watchdog loop: calls IntegrityGuard.pulse at a fixed interval for as long as the process
 * lives. It runs on the daemon thread that IntegrityGuard.startWatchdog starts.
 */
public final class WatchdogTask implements Runnable {
    public static final long INTERVAL_MILLIS = 15_000L;
    public final Context context;

    public WatchdogTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException interrupted) {
                return;
            }
            IntegrityGuard.pulse(context);
        }
    }
}
