/*
 * Stand-in for Firebase Auth's GithubAuthProvider, which no registry serves. No identity
 * provider checks tokens here: the token names the account.
 */
package com.google.firebase.auth;

public class GithubAuthProvider {
    public static final String PROVIDER_ID = "github.com";

    public static AuthCredential getCredential(String token) {
        return new AuthCredential(PROVIDER_ID, PROVIDER_ID, token, null);
    }
}
