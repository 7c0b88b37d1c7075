package unnamed;

/** Size and cache validators of a remote file, as a probe request reported them. */
public final class RemoteFileInfo {
    public final long size;
    public final String etag;
    public final String lastModified;

    public RemoteFileInfo(long size, String etag, String lastModified) {
        this.size = size;
        this.etag = etag;
        this.lastModified = lastModified;
    }
}
