/*
 * Stand-in for Firebase Auth's FirebaseAuth, which no registry serves. One per process, it keeps
 * the accounts, mailed codes and texted codes in memory, and answers each request later on the
 * main thread through a Task, as a remote service would.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import static com.google.firebase.auth.ActionCodeResult.*;

/**
 * Each request runs later as a task posted to the main thread; it reads and changes the shared
 * account list, code maps and current user, then tells every registered listener the new state.
 * Accounts live only in this process's memory, so they are gone when the process ends, unlike with
 * the real service. Nothing is mailed: each message is added to Outbox.MESSAGES, so the host reads
 * the codes there and passes them back to the check, confirm and apply calls.
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(FirebaseAuth auth);
    }

    interface Work<T> {
        T run() throws FirebaseException;
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PASSWORD = EmailAuthProvider.PROVIDER_ID;
    private static final String PHONE = PhoneAuthProvider.PROVIDER_ID;

    final List<Account> accounts = new ArrayList<>();
    /** Mailed codes not used yet. */
    private final Map<String, ActionCodeResult> codes = new HashMap<>();
    /** Texted codes by verification id: {phone number, code}. */
    final Map<String, String[]> phoneCodes = new HashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    private FirebaseUser currentUser;
    private String languageCode;

    /**
     * Unlike the real SDK, which throws IllegalStateException when no default FirebaseApp is
     * initialized, this always returns the one instance.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void setLanguageCode(String code) {
        languageCode = code;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /** Takes the device's language. */
    public void useAppLanguage() {
        languageCode = Locale.getDefault().toLanguageTag();
    }

    /** The listener hears the state once when added, then each sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** As an auth-state listener, and it also hears each new token. */
    public void addIdTokenListener(IdTokenListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeIdTokenListener(IdTokenListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        listeners.forEach(this::tell);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return later(() -> {
            checkEmail(email);
            Account owner = owner(PASSWORD, email);
            if (owner != null) throw collision(owner, null);
            checkPassword(password);
            Account account = new Account(random(21));
            attach(account, EmailAuthProvider.getCredential(email, password), email);
            return signIn(account, PASSWORD, true, null);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        return signInWithCredential(EmailAuthProvider.getCredentialWithLink(email, link));
    }

    /** Signs in the account the credential names, or a new one (not for a password). */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Objects.requireNonNull(credential);
        return later(() -> {
            String key = keyOf(credential);
            Account account = owner(credential.provider, key);
            boolean isNew = account == null;
            if (isNew && credential.method.equals(PASSWORD)) {
                throw new FirebaseAuthInvalidUserException("No account has " + key);
            }
            if (isNew) account = new Account(random(21));
            else checkSecret(credential, account);
            attach(account, credential, key);
            return signIn(account, credential.provider, isNew, federated(credential) ? key : null);
        });
    }

    /**
     * Always makes a new account, even while an anonymous user is signed in, whereas the real SDK
     * returns that signed-in anonymous user.
     */
    public Task<AuthResult> signInAnonymously() {
        return later(() -> {
            Account account = new Account(random(21));
            account.anonymous = true;
            return signIn(account, "anonymous", true, null);
        });
    }

    /** The token names the uid; a new uid gets a new account. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        // Unlike the real SDK, no signature is verified and nothing is decoded: any non-blank
        // string is accepted as it stands.
        return later(() -> {
            if (token.isBlank()) throw new FirebaseAuthInvalidCredentialsException("Empty custom token");
            Account account = accounts.stream().filter(a -> a.uid.equals(token)).findFirst().orElse(null);
            boolean isNew = account == null;
            return signIn(isNew ? new Account(token) : account, "custom", isNew, null);
        });
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        return later(() -> {
            checkEmail(email);
            List<String> methods = new ArrayList<>();
            Account account = owner(PASSWORD, email);
            if (account != null) {
                if (account.password != null) methods.add(PASSWORD);
                if (account.emailLink) methods.add(EmailAuthProvider.EMAIL_LINK_SIGN_IN_METHOD);
                account.providers.keySet().stream().filter(p -> !p.equals(PASSWORD)).forEach(methods::add);
            }
            return new SignInMethodQueryResult(methods);
        });
    }

    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        return later(() -> {
            checkEmail(email);
            mail(email, "signIn", SIGN_IN_WITH_EMAIL_LINK, null, settings);
            return null;
        });
    }

    /** True for a mailed sign-in link not used yet. */
    public boolean isSignInWithEmailLink(String link) {
        // The real method only parses the link's form; this one also answers false for a
        // well-formed link whose code was never mailed or is already used.
        ActionCodeResult result = codes.get(oobCode(link));
        return result != null && result.getOperation() == SIGN_IN_WITH_EMAIL_LINK;
    }

    public Task<Void> sendPasswordResetEmail(String email, ActionCodeSettings settings) {
        return later(() -> {
            checkEmail(email);
            if (owner(PASSWORD, email) == null) throw new FirebaseAuthInvalidUserException("No account has " + email);
            mail(email, "resetPassword", PASSWORD_RESET, null, settings);
            return null;
        });
    }

    /** Answers the email the reset code was mailed to. */
    public Task<String> verifyPasswordResetCode(String code) {
        return later(() -> code(code, PASSWORD_RESET).getData(EMAIL));
    }

    public Task<ActionCodeResult> checkActionCode(String code) {
        return later(() -> code(code, -1));
    }

    public Task<Void> confirmPasswordReset(String code, String newPassword) {
        return later(() -> {
            Account account = codeOwner(code(code, PASSWORD_RESET));
            checkPassword(newPassword);
            account.password = newPassword;
            codes.remove(code);
            return null;
        });
    }

    /** Applies an email verification or recovery code. */
    public Task<Void> applyActionCode(String code) {
        return later(() -> {
            ActionCodeResult result = code(code, -1);
            Account account = codeOwner(result);
            if (result.getOperation() == VERIFY_EMAIL) account.emailVerified = true;
            else if (result.getOperation() == RECOVER_EMAIL) account.email = result.getData(EMAIL);
            else throw new FirebaseAuthActionCodeException("Code for another command");
            codes.remove(code);
            return null;
        });
    }

    /** Does the work later on the main thread; the Task answers its result or failure. */
    <T> Task<T> later(Work<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            try {
                source.setResult(work.run());
            } catch (FirebaseException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    void tokenChanged(FirebaseUser user) {
        if (user == currentUser) listeners.stream().filter(l -> l instanceof IdTokenListener).forEach(this::tell);
    }

    void signedOut(Account account) {
        if (currentUser != null && currentUser.account == account) signOut();
    }

    private AuthResult signIn(Account account, String provider, boolean isNew, String username) {
        if (isNew) accounts.add(account);
        account.lastSignIn = System.currentTimeMillis();
        currentUser = new FirebaseUser(this, account, provider);
        listeners.forEach(this::tell);
        return new AuthResult(new AdditionalUserInfo(provider, username, isNew));
    }

    /** Tells the listener the state later, if it is still there then. */
    private void tell(Object listener) {
        post(() -> {
            if (!listeners.contains(listener)) return;
            if (listener instanceof AuthStateListener auth) auth.onAuthStateChanged(this);
            else ((IdTokenListener) listener).onIdTokenChanged(this);
        });
    }

    /**
     * Checks a credential and answers the key it names at its provider: the email, the verified
     * phone number or, as no identity provider can check a token here, the token itself.
     */
    String keyOf(AuthCredential credential) throws FirebaseException {
        switch (credential.method) {
            case EmailAuthProvider.EMAIL_LINK_SIGN_IN_METHOD:
                String code = oobCode(credential.secret);
                if (!code(code, SIGN_IN_WITH_EMAIL_LINK).getData(EMAIL).equals(credential.id)) {
                    throw new FirebaseAuthInvalidCredentialsException("The link is for another email");
                }
                codes.remove(code);
                return credential.id;
            case PASSWORD:
                checkEmail(credential.id);
                return credential.id;
            case PHONE:
                String[] sent = phoneCodes.get(credential.id);
                if (sent == null || !sent[1].equals(credential.secret)) {
                    throw new FirebaseAuthInvalidCredentialsException("Wrong SMS code");
                }
                return sent[0];
            default:
                if (credential.id.isEmpty()) throw new FirebaseAuthInvalidCredentialsException("No token");
                return credential.id;
        }
    }

    /** The account with this key at the provider (for password: with this email), or null. */
    Account owner(String provider, String key) {
        for (Account account : accounts) {
            if (key.equals(provider.equals(PASSWORD) ? account.email : account.keyAt(provider))) return account;
        }
        return null;
    }

    void checkSecret(AuthCredential credential, Account account) throws FirebaseException {
        if (credential.method.equals(PASSWORD) && !credential.secret.equals(account.password)) {
            throw new FirebaseAuthInvalidCredentialsException("Wrong password");
        }
    }

    void attach(Account account, AuthCredential credential, String key) {
        account.anonymous = false;
        account.providers.put(credential.provider, federated(credential) ? key : null);
        if (credential.method.equals(PASSWORD)) {
            account.email = key;
            account.password = credential.secret;
        } else if (credential.provider.equals(PASSWORD)) {
            account.email = key;
            account.emailVerified = true;
            account.emailLink = true;
        } else if (credential.provider.equals(PHONE)) {
            account.phoneNumber = key;
        }
    }

    /** For a key another account holds: with its email, and for a phone number or provider the credential. */
    FirebaseAuthUserCollisionException collision(Account other, AuthCredential credential) {
        boolean phone = credential != null && credential.provider.equals(PHONE);
        boolean updated = phone || credential != null && federated(credential);
        return new FirebaseAuthUserCollisionException("Another account has this " + (phone ? "number" : "sign-in"),
                phone ? null : other.email, updated ? credential : null);
    }

    static void checkEmail(String email) throws FirebaseAuthInvalidCredentialsException {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new FirebaseAuthInvalidCredentialsException("Badly formatted email");
        }
    }

    static void checkPassword(String password) throws FirebaseAuthWeakPasswordException {
        if (password.length() < 6) throw new FirebaseAuthWeakPasswordException("It must have 6 characters or more.");
    }

    /** Mails a new code about the address it goes to, in a link when the settings give a url. */
    void mail(String to, String kind, int operation, String fromEmail, ActionCodeSettings settings) {
        String code = random(18);
        codes.put(code, new ActionCodeResult(operation, to, fromEmail));
        String link = settings == null ? null : settings.url + "?mode=" + kind + "&oobCode=" + code;
        Outbox.MESSAGES.add(new Outbox.Message(to, kind, code, link));
    }

    /** A mailed code's action; operation -1 takes any. */
    private ActionCodeResult code(String code, int operation) throws FirebaseAuthActionCodeException {
        ActionCodeResult result = codes.get(code);
        if (result == null || operation >= 0 && result.getOperation() != operation) {
            throw new FirebaseAuthActionCodeException("Unknown or used code");
        }
        return result;
    }

    /** The account that now has the address the code is about. */
    private Account codeOwner(ActionCodeResult result) throws FirebaseAuthInvalidUserException {
        Account account = owner(PASSWORD, result.getData(result.getOperation() == RECOVER_EMAIL ? FROM_EMAIL : EMAIL));
        if (account == null) throw new FirebaseAuthInvalidUserException("The code's account is gone");
        return account;
    }

    private static String oobCode(String link) {
        int at = link.indexOf("oobCode=");
        return at < 0 ? "" : link.substring(at + 8).split("[&#]")[0];
    }

    static boolean federated(AuthCredential credential) {
        return !credential.provider.equals(PASSWORD) && !credential.provider.equals(PHONE);
    }

    static String random(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static String smsCode() {
        return String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
    }
}
