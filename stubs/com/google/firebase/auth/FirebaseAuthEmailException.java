/*
 * Stand-in for Firebase Auth's FirebaseAuthEmailException, which no registry serves: a mail
 * that cannot be sent.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthEmailException extends FirebaseException {
    public FirebaseAuthEmailException(String message) {
        super(message);
    }
}
