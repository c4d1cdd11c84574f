/*
 * Stand-in for Firestore's ListenerRegistration (firebase-firestore, which no registry serves):
 * the handle that stops a listener.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    /** No event reaches the listener after this, not even one already on its way. */
    void remove();
}
