/*
 * Holds a type code, actual and required amounts, and a name, storing a null name as an empty
 * string.
 */
package unnamed;

public final class PayloadInfo {
  public final int type;
  public final long actual;
  public final long required;
  public final String name;
  public PayloadInfo(int type, long actual, long required, String name) {
    this.type = type;
    this.actual = actual;
    this.required = required;
    this.name = name == null ? "" : name;
  }
}
