/*
 * Stand-in for Firestore's FirebaseFirestoreException (firebase-firestore, which no registry
 * serves). It builds on play-services-basement's FirebaseException.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code { ABORTED, NOT_FOUND, UNAVAILABLE, INVALID_ARGUMENT, FAILED_PRECONDITION }

    /** The messages this stand-in writes start with the code's name, so the AIR side can read it. */
    public FirebaseFirestoreException(String message, Code code) {
        super(message);
    }
}
