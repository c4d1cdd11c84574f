/*
 * Stand-in for Firebase Auth's FirebaseUser, which no registry serves: a signed-in account as the
 * client last read it. Its getters answer from that copy until reload reads the account again; its
 * commands act on the account in FirebaseAuth's store and answer later through a Task.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.google.firebase.auth.ActionCodeResult.*;

/**
 * Holds a signed-in account. Its getters read a copy that reload and this user's own commands
 * refresh, so a change made through another FirebaseUser of the same account stays unseen until
 * then. Every command runs through auth.later and fails with FirebaseAuthInvalidUserException once
 * the account has been removed from auth.accounts.
 */
public class FirebaseUser {
    private static final long TOKEN_SECONDS = 3600;
    /** {"alg":"none"} in base64url: nothing here holds a key to sign with. */
    private static final String UNSIGNED_HEADER = "eyJhbGciOiJub25lIn0";

    final Account account;
    private final FirebaseAuth auth;
    private final String signInProvider;
    private long authTime;
    private Account data;
    private GetTokenResult token;

    FirebaseUser(FirebaseAuth auth, Account account, String signInProvider) {
        this.auth = auth;
        this.account = account;
        this.signInProvider = signInProvider;
        this.authTime = account.lastSignIn / 1000;
        this.data = account.copy();
        this.token = mint();
    }

    public String getUid() {
        return data.uid;
    }

    /** The user itself; getProviderData lists the providers. */
    public String getProviderId() {
        return "firebase";
    }

    public String getDisplayName() {
        return data.displayName;
    }

    public String getEmail() {
        return data.email;
    }

    public Uri getPhotoUrl() {
        return data.photoUrl == null ? null : Uri.parse(data.photoUrl);
    }

    public String getPhoneNumber() {
        return data.phoneNumber;
    }

    public boolean isEmailVerified() {
        return data.emailVerified;
    }

    public boolean isAnonymous() {
        return data.anonymous;
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> list = new ArrayList<>();
        for (String provider : data.providers.keySet()) {
            boolean password = provider.equals(EmailAuthProvider.PROVIDER_ID);
            String key = password ? data.email : data.keyAt(provider);
            list.add(new ProviderInfo(provider, key, password ? data.email : null,
                    provider.equals(PhoneAuthProvider.PROVIDER_ID) ? key : null, password && data.emailVerified));
        }
        return list;
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata(data.creationTime, data.lastSignIn);
    }

    public Task<Void> reload() {
        return auth.later(() -> {
            data = live().copy();
            return null;
        });
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return change(account -> {
            if (request.displayName != null) account.displayName = request.displayName;
            if (request.photoUri != null) account.photoUrl = request.photoUri.toString();
        });
    }

    /** The old address, if any, is mailed a code that takes the change back. */
    public Task<Void> updateEmail(String email) {
        return change(account -> {
            FirebaseAuth.checkEmail(email);
            Account owner = auth.owner(EmailAuthProvider.PROVIDER_ID, email);
            if (owner != null && owner != account) throw auth.collision(owner, null);
            if (email.equals(account.email)) return;
            if (account.email != null) {
                auth.mail(account.email, "recoverEmail", RECOVER_EMAIL, email, null);
            }
            account.email = email;
            account.emailVerified = false;
        });
    }

    public Task<Void> updatePassword(String password) {
        // No recent sign-in is demanded, unlike Firebase, where updatePassword, updateEmail and
        // delete fail with FirebaseAuthRecentLoginRequiredException after a stale login.
        return change(account -> {
            FirebaseAuth.checkPassword(password);
            account.password = password;
        });
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        return change(account -> link(account, credential));
    }

    public Task<Void> sendEmailVerification(ActionCodeSettings settings) {
        return change(account -> {
            if (account.email == null) throw new FirebaseAuthEmailException("No email address");
            auth.mail(account.email, "verifyEmail", VERIFY_EMAIL, null, settings);
        });
    }

    /** Deletes the account and signs it out. */
    public Task<Void> delete() {
        return auth.later(() -> {
            auth.accounts.remove(live());
            auth.signedOut(account);
            return null;
        });
    }

    /** The credential must name this user's account. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return change(account -> {
            if (auth.owner(credential.provider, auth.keyOf(credential)) != account) {
                throw new FirebaseAuthInvalidUserException("Another user's credential");
            }
            auth.checkSecret(credential, account);
            account.lastSignIn = System.currentTimeMillis();
            authTime = account.lastSignIn / 1000;
        });
    }

    /** A credential that another account holds is a collision. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.later(() -> {
            String key = link(live(), credential);
            data = account.copy();
            return new AuthResult(new AdditionalUserInfo(credential.provider,
                    FirebaseAuth.federated(credential) ? key : null, false));
        });
    }

    public Task<AuthResult> unlink(String provider) {
        return auth.later(() -> {
            if (!live().providers.containsKey(provider)) throw new FirebaseException("No " + provider + " sign-in");
            account.providers.remove(provider);
            if (provider.equals(EmailAuthProvider.PROVIDER_ID)) {
                account.password = null;
                account.emailLink = false;
            } else if (provider.equals(PhoneAuthProvider.PROVIDER_ID)) {
                account.phoneNumber = null;
            }
            data = account.copy();
            return new AuthResult(null);
        });
    }

    /** The token of this sign-in; a new one when forced or expired, which id-token listeners hear. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return auth.later(() -> {
            live();
            if (forceRefresh || token.getExpirationTimestamp() <= System.currentTimeMillis() / 1000) {
                token = mint();
                auth.tokenChanged(this);
            }
            return token;
        });
    }

    /** A token whose claims tell the account as it is now. */
    private GetTokenResult mint() {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("user_id", account.uid);
        if (account.email != null) {
            claims.put("email", account.email);
            claims.put("email_verified", account.emailVerified);
        }
        if (account.phoneNumber != null) claims.put("phone_number", account.phoneNumber);
        claims.put("auth_time", authTime);
        claims.put("iat", now);
        claims.put("exp", now + TOKEN_SECONDS);
        claims.put("firebase", Map.of("sign_in_provider", signInProvider));
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(new Gson().toJson(claims).getBytes(StandardCharsets.UTF_8));
        // The token's third part, its signature, is empty, unlike Firebase's ID tokens, which are
        // signed JWTs that a server can verify.
        return new GetTokenResult(UNSIGNED_HEADER + "." + payload + ".", claims);
    }

    /** Links a credential that no other account holds; answers its key at the provider. */
    private String link(Account account, AuthCredential credential) throws FirebaseException {
        String key = auth.keyOf(credential);
        Account owner = auth.owner(credential.provider, key);
        if (owner != null && owner != account) throw auth.collision(owner, credential);
        if (credential.method.equals(EmailAuthProvider.PROVIDER_ID)) FirebaseAuth.checkPassword(credential.secret);
        auth.attach(account, credential, key);
        return key;
    }

    private interface Change {
        void apply(Account account) throws FirebaseException;
    }

    /** Changes the live account later; this user then reads the change. */
    private Task<Void> change(Change change) {
        return auth.later(() -> {
            change.apply(live());
            data = account.copy();
            return null;
        });
    }

    private Account live() throws FirebaseAuthInvalidUserException {
        if (!auth.accounts.contains(account)) throw new FirebaseAuthInvalidUserException("Deleted user");
        return account;
    }

    /** One linked provider, as getProviderData lists it; providers tell no name or photo here. */
    private record ProviderInfo(String getProviderId, String getUid, String getEmail, String getPhoneNumber,
            boolean isEmailVerified) implements UserInfo {
        public String getDisplayName() {
            return null;
        }

        public Uri getPhotoUrl() {
            return null;
        }
    }
}
