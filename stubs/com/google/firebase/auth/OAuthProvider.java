/*
 * Stand-in for Firebase Auth's OAuthProvider, which no registry serves. No identity provider
 * checks tokens or nonces here: the id token names the account.
 */
package com.google.firebase.auth;

public class OAuthProvider {
    public static CredentialBuilder newCredentialBuilder(String providerId) {
        return new CredentialBuilder(providerId);
    }

    public static class CredentialBuilder {
        private final String providerId;
        private String idToken;

        private CredentialBuilder(String providerId) {
            this.providerId = providerId;
        }

        /** Not read: the id token names the account. */
        public void setAccessToken(String accessToken) {
        }

        public void setIdToken(String idToken) {
            this.idToken = idToken;
        }

        /** The nonce would be matched against the id token by the provider, which is not here. */
        public void setIdTokenWithRawNonce(String idToken, String rawNonce) {
            this.idToken = idToken;
        }

        public AuthCredential build() {
            return new AuthCredential(providerId, providerId, idToken, null);
        }
    }
}
