/*
 * Part of the Firebase Auth stand-in, no class of the real SDK: the mail and SMS the service
 * would send, for a test or the example to read.
 */
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public final class Outbox {
    /**
     * One mail or SMS. kind: signIn, resetPassword, verifyEmail, recoverEmail or sms; link is the
     * continue url with the mode and code added, null when no url was given.
     */
    public record Message(String to, String kind, String code, String link) {
    }

    /** Everything sent, oldest first. */
    public static final List<Message> MESSAGES = new ArrayList<>();
}
