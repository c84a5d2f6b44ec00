/*
 * A memberless type whose instances fill SnapshotSource's entry field.
 */
package unnamed;

public final class SnapshotEntry {
}
