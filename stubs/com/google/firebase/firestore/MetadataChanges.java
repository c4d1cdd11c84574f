/*
 * Stand-in for Firestore's MetadataChanges (firebase-firestore, which no registry serves): whether
 * a listener also hears changes that touch only hasPendingWrites or isFromCache.
 */
package com.google.firebase.firestore;

public enum MetadataChanges {
    EXCLUDE, INCLUDE
}
