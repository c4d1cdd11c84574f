/*
 * Stand-in for Firebase Auth's FirebaseAuthInvalidUserException, which no registry serves: no
 * such account, or another user's.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidUserException extends FirebaseException {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
