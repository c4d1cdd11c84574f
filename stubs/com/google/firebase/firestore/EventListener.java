/*
 * Stand-in for Firestore's EventListener (firebase-firestore, which no registry serves): what a
 * snapshot listener receives, on the main thread.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
