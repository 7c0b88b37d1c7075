package unnamed;

/**
 * Pairs a related result with the time (elapsed realtime) at which its cache entry expires.
 */
public final class StampedPayload {
    public final RelatedResult payload;
    public final long expiresAt;

    public StampedPayload(RelatedResult payload, long expiresAt) {
        this.payload = payload;
        this.expiresAt = expiresAt;
    }
}
