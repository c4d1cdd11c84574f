/*
 * Stand-in for Firebase Auth's ActionCodeResult, which no registry serves: what a mailed code
 * does, and to which addresses.
 */
package com.google.firebase.auth;

public class ActionCodeResult {
    public static final int PASSWORD_RESET = 0;
    public static final int VERIFY_EMAIL = 1;
    public static final int RECOVER_EMAIL = 2;
    public static final int SIGN_IN_WITH_EMAIL_LINK = 4;

    /** Keys of getData. */
    public static final int EMAIL = 0;
    public static final int FROM_EMAIL = 1;

    private final int operation;
    private final String email, fromEmail;

    /** fromEmail: for RECOVER_EMAIL, the address the account was changed to. */
    ActionCodeResult(int operation, String email, String fromEmail) {
        this.operation = operation;
        this.email = email;
        this.fromEmail = fromEmail;
    }

    public int getOperation() {
        return operation;
    }

    public String getData(int key) {
        return key == EMAIL ? email : fromEmail;
    }
}
