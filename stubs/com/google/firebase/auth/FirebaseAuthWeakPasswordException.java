/*
 * Stand-in for Firebase Auth's FirebaseAuthWeakPasswordException, which no registry serves.
 */
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    private final String reason;

    public FirebaseAuthWeakPasswordException(String reason) {
        super("The password is too weak: " + reason);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
