/*
 * The untyped fields accept anything; a wrong type surfaces as a ClassCastException when a
 * SnapshotHolder is built.
 */
package unnamed;

/** The raw fields that SnapshotHolder reads and casts. */
public final class SnapshotSource {
    public Object timestamp;
    public Object state;
    public Object entry;
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
}
