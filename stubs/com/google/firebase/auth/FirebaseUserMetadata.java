/*
 * Stand-in for Firebase Auth's FirebaseUserMetadata, which no registry serves (times in ms).
 */
package com.google.firebase.auth;

public record FirebaseUserMetadata(long getCreationTimestamp, long getLastSignInTimestamp) {
}
