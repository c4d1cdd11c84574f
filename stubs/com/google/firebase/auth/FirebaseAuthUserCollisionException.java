/*
 * Stand-in for Firebase Auth's FirebaseAuthUserCollisionException, which no registry serves:
 * an email, phone number or provider account that another account holds.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {
    private final String email;
    private final AuthCredential updatedCredential;

    /** email: the other account's; updatedCredential: for a phone number or provider, one that signs in to it. */
    public FirebaseAuthUserCollisionException(String message, String email, AuthCredential updatedCredential) {
        super(message);
        this.email = email;
        this.updatedCredential = updatedCredential;
    }

    public String getEmail() {
        return email;
    }

    public AuthCredential getUpdatedCredential() {
        return updatedCredential;
    }
}
