package unnamed;

/** One related game: its title, its page and its icon (empty when it has none). */
public final class RelatedItem {
    public final String title;
    public final String url;
    public final String iconUrl;

    public RelatedItem(String title, String url, String iconUrl) {
        this.title = title;
        this.url = url;
        this.iconUrl = iconUrl;
    }
}
