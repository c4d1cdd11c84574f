/*
 * Stand-in for Firestore's SnapshotMetadata (firebase-firestore, which no registry serves).
 */
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean pendingWrites, fromCache;

    SnapshotMetadata(boolean pendingWrites, boolean fromCache) {
        this.pendingWrites = pendingWrites;
        this.fromCache = fromCache;
    }

    /** True while a local write to the data is not yet confirmed, that is while the network is off. */
    public boolean hasPendingWrites() {
        return pendingWrites;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
