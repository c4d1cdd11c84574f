/*
 * Stand-in for Firebase Auth's FacebookAuthProvider, which no registry serves. No identity
 * provider checks tokens here: the access token names the account.
 */
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, PROVIDER_ID, accessToken, null);
    }
}
