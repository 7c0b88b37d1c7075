package unnamed;

/**
 * Pairs a related result with the long timestamp given at construction.
 */
public final class StampedPayload {
    public final RelatedResult payload;
    public final long timestamp;

    public StampedPayload(RelatedResult payload, long timestamp) {
        this.payload = payload;
        this.timestamp = timestamp;
    }
}
