package unnamed;

import java.net.HttpURLConnection;

/** Gives up a related request that took too long: marks it cancelled, disconnects it and cancels its task. */
public final class TimeoutTask implements Runnable {
    public final RelatedFetcher fetcher;
    public final int kind;

    public TimeoutTask(RelatedFetcher fetcher, int kind) {
        this.fetcher = fetcher;
        this.kind = kind;
    }

    @Override
    public final void run() {
        fetcher.cancelled = true;
        HttpURLConnection connection = fetcher.connection;
        if (connection != null) connection.disconnect();
        if (fetcher.task != null) fetcher.task.cancel(true);
    }
}
