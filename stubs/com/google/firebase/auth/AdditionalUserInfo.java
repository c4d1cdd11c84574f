/*
 * Stand-in for Firebase Auth's AdditionalUserInfo, which no registry serves. Of an identity
 * provider's profile the stand-in knows the account name only.
 */
package com.google.firebase.auth;

import java.util.Map;

public class AdditionalUserInfo {
    private final String providerId, username;
    private final boolean newUser;

    AdditionalUserInfo(String providerId, String username, boolean newUser) {
        this.providerId = providerId;
        this.username = username;
        this.newUser = newUser;
    }

    public String getProviderId() {
        return providerId;
    }

    /** The account's name at an identity provider; null for other sign-ins. */
    public String getUsername() {
        return username;
    }

    public Map<String, Object> getProfile() {
        return username == null ? null : Map.of("id", username);
    }

    public boolean isNewUser() {
        return newUser;
    }
}
