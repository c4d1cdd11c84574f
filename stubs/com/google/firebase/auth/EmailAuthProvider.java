/*
 * Stand-in for Firebase Auth's EmailAuthProvider, which no registry serves.
 */
package com.google.firebase.auth;

/**
 * Credentials keep the email and password or link as given, unchecked here.
 */
public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";
    public static final String EMAIL_LINK_SIGN_IN_METHOD = "emailLink";

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(PROVIDER_ID, PROVIDER_ID, email, password);
    }

    public static AuthCredential getCredentialWithLink(String email, String link) {
        return new AuthCredential(PROVIDER_ID, EMAIL_LINK_SIGN_IN_METHOD, email, link);
    }
}
