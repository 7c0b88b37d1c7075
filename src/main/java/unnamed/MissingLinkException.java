package unnamed;

/** The delivery spec carries no download link for the game. */
public final class MissingLinkException extends Exception {
    public MissingLinkException() {
        super("game download link missing");
    }
}
