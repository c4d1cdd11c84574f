/*
 * Stand-in for Firebase Auth's TwitterAuthProvider, which no registry serves. No identity
 * provider checks tokens here: the token names the account; the secret is not read.
 */
package com.google.firebase.auth;

public class TwitterAuthProvider {
    public static final String PROVIDER_ID = "twitter.com";

    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential(PROVIDER_ID, PROVIDER_ID, token, null);
    }
}
