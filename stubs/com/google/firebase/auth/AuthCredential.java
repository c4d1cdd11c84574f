/*
 * Stand-in for Firebase Auth's AuthCredential, which no registry serves: checked only by the
 * service.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String provider, method;
    /** The email, the phone verification id, or the token that names the account at the provider. */
    final String id;
    /** The password, the sign-in link or the SMS code; null for other providers. */
    final String secret;

    AuthCredential(String provider, String method, String id, String secret) {
        this.provider = provider;
        this.method = method;
        this.id = id;
        this.secret = secret;
    }

    public String getProvider() {
        return provider;
    }

    public String getSignInMethod() {
        return method;
    }
}
