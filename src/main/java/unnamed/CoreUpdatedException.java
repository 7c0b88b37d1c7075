package unnamed;

/** The Core was updated by hand; the game download waits for the user's approval. */
public final class CoreUpdatedException extends Exception {
    public final boolean hasPartialDownload;

    public CoreUpdatedException(boolean hasPartialDownload) {
        super("Core updated; game download not approved yet");
        this.hasPartialDownload = hasPartialDownload;
    }
}
