/*
 * Stand-in for Firebase Auth's FirebaseAuthActionCodeException, which no registry serves: a
 * mailed code not issued, used already or for another action.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthActionCodeException extends FirebaseException {
    public FirebaseAuthActionCodeException(String message) {
        super(message);
    }
}
