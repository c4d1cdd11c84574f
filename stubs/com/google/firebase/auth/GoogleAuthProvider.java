/*
 * Stand-in for Firebase Auth's GoogleAuthProvider, which no registry serves. No identity
 * provider checks tokens here: the id token, or else the access token, names the account.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, PROVIDER_ID, idToken.isEmpty() ? accessToken : idToken, null);
    }
}
