/*
 * Stand-in for Firebase Auth's UserInfo, which no registry serves.
 */
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getUid();

    String getProviderId();

    String getDisplayName();

    String getEmail();

    Uri getPhotoUrl();

    String getPhoneNumber();

    boolean isEmailVerified();
}
