/*
 * Holds the state of one related-content HTTP request: its future, stop and cancel flags, open
 * connection and timeout task. scheduleTimeout and cancel lock the same instance, so once cancel
 * has set stopped, no later timeout is scheduled. fetch is static and takes the owner. It follows
 * redirects itself, checks RelatedApi.isAllowedUrl and the owner's cancelled flag on every hop,
 * checks the flag again for every chunk read, and exposes the open connection through the volatile
 * field while it is in use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class RelatedFetcher {
    public Future task;
    public volatile boolean stopped;
    public volatile boolean cancelled;
    public volatile HttpURLConnection connection;
    public ScheduledFuture timeoutTask;

    public final synchronized void scheduleTimeout() {
        if (!this.stopped) {
            // TimeoutTask(this, 1) fires 15 seconds later; nothing is scheduled once stopped is
            // set.
            this.timeoutTask = RelatedApi.SCHEDULER.schedule(new TimeoutTask(this, 1), 15_000, TimeUnit.MILLISECONDS);
        }
    }

    public final synchronized void cancel() {
        this.stopped = true;
        if (this.timeoutTask != null) {
            // cancel(false) leaves an already-running timeout task uninterrupted.
            this.timeoutTask.cancel(false);
        }
    }

    /**
     * Follows redirects by hand (at most 4) so that every hop is checked against the allowed URLs.
     */
    public static HttpResponse fetch(RelatedFetcher owner, String url, int maxBytes) throws IOException {
        // Four requests in total. If every one of them answers with a redirect, the loop ends with
        // "Too many redirects", so three redirects are followed at most.
        for (int redirects = 0; redirects < 4; redirects++) {
            // The check runs on the first URL and on each resolved Location alike.
            if (owner.cancelled
                    || Thread.currentThread().isInterrupted()
                    || !RelatedApi.isAllowedUrl(url)) {
                throw new IOException("Cancelled or untrusted related URL");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Volatile, so other threads can see the connection while it is open; the finally
            // block clears it.
            owner.connection = conn;
            try {
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(15_000);
                // Automatic redirects are off so that each hop comes back through the allow check
                // above.
                conn.setInstanceFollowRedirects(false);
                // A limit of exactly 65536 is taken as a JSON request; any other limit asks for
                // images.
                conn.setRequestProperty("Accept", maxBytes == 65536 ? "application/json" : "image/*");
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307
                        || code == 308) {
                    String location = conn.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing redirect");
                    // Location is resolved against the current URL, so a relative path keeps the
                    // current scheme and host.
                    url = new URL(new URL(url), location).toString();
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    // A non-redirect, non-200 code returns an empty body instead of throwing; a
                    // 404 comes back as code 404.
                    return new HttpResponse(code, new byte[0]);
                }
                // An unknown length (-1) passes here; the limit is then enforced while reading.
                if (conn.getContentLengthLong() > maxBytes) {
                    throw new IOException("Related response too large");
                }
                try (InputStream input = conn.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (owner.cancelled
                                || Thread.currentThread().isInterrupted()
                                || (long) output.size() + read > maxBytes) {
                            throw new IOException("Related request stopped");
                        }
                        output.write(buffer, 0, read);
                    }
                    return new HttpResponse(code, output.toByteArray());
                }
            } finally {
                // finally runs on return, continue and throw alike, so every hop's connection is
                // disconnected.
                owner.connection = null;
                conn.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }
}
