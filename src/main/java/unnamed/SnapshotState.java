/*
 * A memberless type whose instances fill SnapshotSource's state field.
 */
package unnamed;

public final class SnapshotState {
}
