/*
 * Part of the Firebase Auth stand-in, no class of the real SDK: one account in the store.
 */
package com.google.firebase.auth;

import java.util.LinkedHashMap;
import java.util.Map;

class Account implements Cloneable {
    final String uid;
    String email, password, displayName, photoUrl, phoneNumber;
    boolean emailVerified, anonymous, emailLink;
    final long creationTime = System.currentTimeMillis();
    long lastSignIn;
    /** Linked provider ids, each with the account's key there (null for password and phone). */
    Map<String, String> providers = new LinkedHashMap<>();

    Account(String uid) {
        this.uid = uid;
    }

    /** The account's key at a provider that is not password. */
    String keyAt(String provider) {
        return provider.equals(PhoneAuthProvider.PROVIDER_ID) ? phoneNumber : providers.get(provider);
    }

    /** What a client reads of the account at this moment. */
    Account copy() {
        try {
            Account copy = (Account) super.clone();
            copy.providers = new LinkedHashMap<>(providers);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
