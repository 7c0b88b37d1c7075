package unnamed;

public final class PayloadInfo {
  public final int type;
  public final long offset;
  public final long size;
  public final String name;
  public PayloadInfo(int type, long offset, long size, String name) {
    this.type = type;
    this.offset = offset;
    this.size = size;
    // A null name is stored as empty, so name is never null.
    this.name = name == null ? "" : name;
  }
}
