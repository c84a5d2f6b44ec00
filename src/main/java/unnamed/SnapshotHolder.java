/*
 * Copies seven values from a SnapshotSource into final public fields, casting each one.
 */
package unnamed;

public final class SnapshotHolder {
    public final Long timestamp;
    public final SnapshotState state;
    public final SnapshotEntry entry;
    public final Integer first, second, third, fourth;

    public SnapshotHolder(SnapshotSource source) {
        // A mismatched runtime type throws ClassCastException; nulls pass the casts, but a null
        // source throws NullPointerException.
        this.timestamp = (Long) source.timestamp;
        this.state = (SnapshotState) source.state;
        this.entry = (SnapshotEntry) source.entry;
        this.first = (Integer) source.first;
        this.second = (Integer) source.second;
        this.third = (Integer) source.third;
        this.fourth = (Integer) source.fourth;
    }

}
