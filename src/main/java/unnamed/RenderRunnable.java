package unnamed;

/** Kind 0 lays the strip's cards out, any other kind updates its arrows. */
public final class RenderRunnable implements Runnable {
    public final RelatedGamesStrip strip;
    public final int kind;

    public RenderRunnable(RelatedGamesStrip strip, int kind) {
        this.strip = strip;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) RelatedGamesStrip.layoutItems(strip);
        else strip.updateArrows();
    }
}
