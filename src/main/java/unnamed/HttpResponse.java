/*
 * Holds an HTTP status code and the body bytes, which RelatedWorker reads after calling
 * RelatedFetcher.fetch.
 */
package unnamed;

public final class HttpResponse {
    public final byte[] body;
    public final int statusCode;

    public HttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
