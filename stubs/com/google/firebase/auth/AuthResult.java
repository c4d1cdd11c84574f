/*
 * Stand-in for Firebase Auth's AuthResult, which no registry serves.
 */
package com.google.firebase.auth;

public record AuthResult(AdditionalUserInfo getAdditionalUserInfo) {
}
