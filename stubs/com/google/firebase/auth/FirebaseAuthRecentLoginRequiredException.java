/*
 * Stand-in for Firebase Auth's FirebaseAuthRecentLoginRequiredException, which no registry
 * serves. AirCommand maps it; the stand-in never asks for a recent sign-in.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseException {
}
