/*
 * Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException, which no registry
 * serves: a credential, email, phone number or code that is not valid.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
