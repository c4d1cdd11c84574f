/*
 * Stand-in for Firebase Auth's PlayGamesAuthProvider, which no registry serves. No identity
 * provider checks codes here: the server auth code names the account.
 */
package com.google.firebase.auth;

public class PlayGamesAuthProvider {
    public static final String PROVIDER_ID = "playgames.google.com";

    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential(PROVIDER_ID, PROVIDER_ID, serverAuthCode, null);
    }
}
