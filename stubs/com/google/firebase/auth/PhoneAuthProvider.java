/*
 * Stand-in for Firebase Auth's PhoneAuthProvider, which no registry serves. It texts codes
 * to the Outbox and calls back later on the main thread.
 */
package com.google.firebase.auth;

import android.app.Activity;

import com.google.firebase.FirebaseException;

import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    public static final String PROVIDER_ID = "phone";

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public abstract void onCodeSent(String verificationId, ForceResendingToken token);

        public abstract void onCodeAutoRetrievalTimeOut(String verificationId);
    }

    /** Names a verification: asked for the same number again, it sends a new code under that id. */
    public static class ForceResendingToken {
        private final String verificationId;

        private ForceResendingToken(String verificationId) {
            this.verificationId = verificationId;
        }
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * Texts a code to a number of "+" and digits, then calls onCodeSent. A timeout of 0 turns
     * auto-retrieval off: onCodeAutoRetrievalTimeOut follows; else the code is read at once and
     * onVerificationCompleted follows. A resend replaces the code by a different one.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
            OnVerificationStateChangedCallbacks callbacks, ForceResendingToken resendToken) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.post(() -> {
            if (!phoneNumber.matches("\\+\\d+")) {
                callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                        "The phone number must be + and digits: " + phoneNumber));
                return;
            }
            String[] before = resendToken == null ? null : auth.phoneCodes.get(resendToken.verificationId);
            boolean again = before != null && before[0].equals(phoneNumber);
            String id = again ? resendToken.verificationId : FirebaseAuth.random(24);
            String code;
            do code = FirebaseAuth.smsCode(); while (again && before[1].equals(code));
            auth.phoneCodes.put(id, new String[]{phoneNumber, code});
            Outbox.MESSAGES.add(new Outbox.Message(phoneNumber, "sms", code, null));
            callbacks.onCodeSent(id, new ForceResendingToken(id));
            if (unit.toMillis(timeout) == 0) {
                callbacks.onCodeAutoRetrievalTimeOut(id);
            } else {
                callbacks.onVerificationCompleted(new PhoneAuthCredential(id, code));
            }
        });
    }
}
