/*
 * Stand-in for Firebase Auth's PhoneAuthCredential, which no registry serves.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential(String verificationId, String smsCode) {
        super(PhoneAuthProvider.PROVIDER_ID, PhoneAuthProvider.PROVIDER_ID, verificationId, smsCode);
    }

    public String getSmsCode() {
        return secret;
    }
}
