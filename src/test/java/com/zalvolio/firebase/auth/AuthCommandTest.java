/*
 * Drives the auth extension through AirHost the way the game does: every command goes through
 * "command" with its name first, and its outcome is read from the status events that follow.
 * Before each test, init and signOut run, so no user is signed in when a test starts. After each
 * test, both listeners are removed. The helpers event, answer and result look only at events that
 * arrive after their own call. Mail and SMS codes are read from Outbox.MESSAGES, and credentials
 * are built as the full JSON the game sends.
 */
package com.zalvolio.firebase.auth;

import android.app.AlertDialog;

import com.adobe.fre.FREObject;
import com.google.firebase.auth.ActionCodeResult;
import com.google.firebase.auth.Outbox;
import com.meldarix.storygame.AirHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import static com.zalvolio.firebase.auth.ExConsts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job of the auth extension as the game calls it. The account store lives as long as the
 * process, so every test uses its own emails and numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthCommandTest {
    /**
     * Action-code settings passed to sendSignInLinkToEmail and sendEmailVerification. Its url is
     * the prefix that the sent sign-in links must start with.
     */
    private static final String SETTINGS = "{\"dynamicLinkDomain\":\"\",\"url\":\"https://storygame.example/finish\","
            + "\"handleCodeInApp\":true,\"iOSBundleID\":\"\",\"androidPackageName\":\"com.meldarix.storygame\","
            + "\"androidInstallIfNotAvailable\":false,\"androidMinVersion\":\"1\"}";
    /**
     * Every key a credential JSON can hold. credential fills each one with "" first, so each key
     * is present whatever the provider.
     */
    private static final String[] CREDENTIAL_KEYS = {"id", "email", "password", "link", "accessToken", "idToken",
            "token", "secret", "verificationId", "smsCode", "serverAuthCode", "rawNonce"};

    private AirHost host;

    @Before
    public void start() throws Exception {
        host = new AirHost();
        // init runs before any other command in every test. signOut then drops any user that an
        // earlier test left signed in.
        call("init");
        call("signOut");
    }

    @After
    public void stop() throws Exception {
        // Both removals run even in tests that never added a listener.
        call("removeAuthStateListener");
        call("removeIdTokenListener");
    }

    @Test
    public void isTestVersionShowsTheDemoDialog() throws Exception {
        call("isTestVersion");
        // Robolectric records the last AlertDialog shown, so its title and message can be read
        // from the shadow without any UI.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("DEMO ANE!", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(ANE_NAME));
    }

    @Test
    public void languageCodeIsSetOrTakenFromTheApp() throws Exception {
        call("setLanguageCode", "fr");
        assertEquals("fr", call("getLanguageCode").getAsString());
        call("useAppLanguage");
        // useAppLanguage is expected to replace the "fr" set just before with the default Locale's
        // language tag.
        assertEquals(Locale.getDefault().toLanguageTag(), call("getLanguageCode").getAsString());
    }

    @Test
    public void listenersReportTheUserUntilRemoved() throws Exception {
        call("initAuthListener");
        call("initIdTokenListener");
        // Each add command reports the present state at once. The level is "{}" because start left
        // no one signed in.
        assertEquals("{}", event(AUTH_STATE_CHANGED, "addAuthStateListener"));
        assertEquals("{}", event(ID_TOKEN_CHANGED, "addIdTokenListener"));
        JSONObject signedIn = new JSONObject(event(AUTH_STATE_CHANGED, "signInAnonymously"));
        assertTrue(signedIn.getBoolean("isAnonymous"));
        // Both listeners carry the same user JSON, so the id-token level matches the auth-state
        // text exactly.
        assertEquals(signedIn.toString(), host.last(ID_TOKEN_CHANGED).level);
        assertEquals(signedIn.getString("userId"), user().getString("userId"));
        assertEquals("{}", event(AUTH_STATE_CHANGED, "signOut"));
        assertEquals("{}", host.last(ID_TOKEN_CHANGED).level);

        call("removeAuthStateListener");
        call("removeIdTokenListener");
        // from marks where events after the removals begin, so earlier listener events are not
        // counted.
        int from = host.events.size();
        call("signInAnonymously");
        call("signOut");
        assertTrue(host.events.subList(from, host.events.size()).stream()
                .noneMatch(e -> e.code.equals(AUTH_STATE_CHANGED) || e.code.equals(ID_TOKEN_CHANGED)));
    }

    @Test
    public void createUserAnswersWithItsInfoOrItsError() throws Exception {
        JSONObject created = answer(CREATE_NEW_USER_RESULT, "createUserWithEmailAndPassword", "ada@story.test", "secret1");
        assertEquals(RESULT_SUCCESS, created.getInt("result"));
        JSONObject info = created.getJSONObject("additionalUserInfo");
        assertTrue(info.getBoolean("newUser"));
        assertEquals("password", info.getString("providerId"));
        assertEquals("ada@story.test", user().getString("email"));

        // "12345" is five characters, so it is refused as weak and the message names 6. An email
        // without "@" is refused as invalid credentials.
        JSONObject weak = answer(CREATE_NEW_USER_RESULT, "createUserWithEmailAndPassword", "bo@story.test", "12345");
        assertEquals(RESULT_AUTH_WEAK_PASSWORD, weak.getInt("result"));
        assertTrue(weak.getString("msg").contains("6"));
        assertEquals(RESULT_AUTH_INVALID_CREDENTIALS,
                result(CREATE_NEW_USER_RESULT, "createUserWithEmailAndPassword", "bo.story.test", "secret1"));
        // A collision answer also carries the email that is already taken.
        JSONObject taken = answer(CREATE_NEW_USER_RESULT, "createUserWithEmailAndPassword", "ada@story.test", "secret2");
        assertEquals(RESULT_AUTH_USER_COLLISION, taken.getInt("result"));
        assertEquals("ada@story.test", taken.getString("email"));
    }

    @Test
    public void signInByPasswordAnonymouslyOrTokenAndOut() throws Exception {
        newUser("cy@story.test", "secret1");
        // newUser leaves the new account signed in, so signOut has to come before the sign-in
        // under test.
        call("signOut");
        JSONObject in = answer(SIGN_IN_RESULT, "signInWithEmailPass", "cy@story.test", "secret1");
        assertEquals(RESULT_SUCCESS, in.getInt("result"));
        // newUser is false when signing in to an account that already exists.
        assertFalse(in.getJSONObject("additionalUserInfo").getBoolean("newUser"));
        assertEquals("cy@story.test", user().getString("email"));
        assertEquals(RESULT_AUTH_INVALID_CREDENTIALS, result(SIGN_IN_RESULT, "signInWithEmailPass", "cy@story.test", "secret2"));
        assertEquals(RESULT_AUTH_INVALID_USER, result(SIGN_IN_RESULT, "signInWithEmailPass", "nobody@story.test", "secret1"));

        assertEquals(RESULT_SUCCESS, result(SIGN_IN_RESULT, "signInAnonymously"));
        JSONObject anonymous = user();
        assertTrue(anonymous.getBoolean("isAnonymous"));
        // An anonymous user has "" as email rather than a missing key, since getString would throw
        // on a missing key.
        assertEquals("", anonymous.getString("email"));

        // The first custom-token sign-in with "player-42" creates a user with that id, and the
        // second finds the same user. An empty token is refused.
        assertTrue(answer(SIGN_IN_RESULT, "signInWithCustomToken", "player-42")
                .getJSONObject("additionalUserInfo").getBoolean("newUser"));
        assertEquals("player-42", user().getString("userId"));
        assertFalse(answer(SIGN_IN_RESULT, "signInWithCustomToken", "player-42")
                .getJSONObject("additionalUserInfo").getBoolean("newUser"));
        assertEquals(RESULT_AUTH_INVALID_CREDENTIALS, result(SIGN_IN_RESULT, "signInWithCustomToken", ""));

        call("signOut");
        // When no one is signed in, getCurrentUser returns "{}", not null.
        assertEquals("{}", call("getCurrentUser").getAsString());
    }

    @Test
    public void signInWithCredentialOfEachProvider() throws Exception {
        // Each credential below needs setup first: a password account for dee, a sign-in link
        // mailed to eve, and a phone code requested with timeout 0, whose event supplies the
        // verification id.
        newUser("dee@story.test", "secret1");
        call("sendSignInLinkToEmail", "eve@story.test", SETTINGS);
        String verificationId = event(PHONE_CODE_SENT, "verifyPhoneNumber", "+15550101", 0);
        // Pairs of expected provider id and credential JSON. An email link counts as the
        // "password" provider, and "oidc.storygame" is tried once with an accessToken and once
        // with a rawNonce.
        String[][] cases = {
                {"password", passwordCredential("dee@story.test", "secret1")},
                {"password", credential("emailLink", "email", "eve@story.test", "link", sent("eve@story.test").link())},
                {"phone", credential("phone", "verificationId", verificationId, "smsCode", sent("+15550101").code())},
                {"google.com", credential("google.com", "idToken", "g-dee")},
                {"facebook.com", credential("facebook.com", "accessToken", "f-dee")},
                {"twitter.com", credential("twitter.com", "token", "t-dee", "secret", "s")},
                {"github.com", credential("github.com", "token", "gh-dee")},
                {"playgames.google.com", credential("playgames.google.com", "serverAuthCode", "pg-dee")},
                {"oidc.storygame", credential("oidc.storygame", "idToken", "o-dee", "accessToken", "a-dee")},
                {"oidc.storygame", credential("oidc.storygame", "idToken", "n-dee", "rawNonce", "nonce")},
        };
        for (String[] c : cases) {
            JSONObject in = answer(SIGN_IN_RESULT, "signInWithCredential", c[1]);
            assertEquals(c[1], RESULT_SUCCESS, in.getInt("result"));
            assertEquals(c[0], in.getJSONObject("additionalUserInfo").getString("providerId"));
            // After each sign-in, the current user's first providersData entry must be the
            // provider just used.
            assertEquals(c[0], user().getJSONArray("providersData").getJSONObject(0).getString("providerId"));
        }
        // The token names the account at its provider: the same token, the same user.
        String uid = user().getString("userId");
        // A changed rawNonce alone does not lead to a different account.
        call("signInWithCredential", credential("oidc.storygame", "idToken", "n-dee", "rawNonce", "other"));
        assertEquals(uid, user().getString("userId"));
        // A github.com credential with every field empty is refused.
        assertEquals(RESULT_AUTH_INVALID_CREDENTIALS, result(SIGN_IN_RESULT, "signInWithCredential", credential("github.com")));
    }

    @Test
    public void emailLinkSignsInOnce() throws Exception {
        assertEquals(RESULT_SUCCESS, result(SEND_SIGNIN_LINK_RESULT, "sendSignInLinkToEmail", "fay@story.test", SETTINGS));
        // sent returns the newest message to that address. The link is the SETTINGS url with its
        // parameters after "?".
        Outbox.Message mail = sent("fay@story.test");
        assertEquals("signIn", mail.kind());
        assertTrue(mail.link().startsWith("https://storygame.example/finish?"));
        assertTrue(call("isSignInWithEmailLink", mail.link()).getAsBool());
        // A link of the right shape whose code was never issued does not count as a sign-in link.
        assertFalse(call("isSignInWithEmailLink", "https://storygame.example/finish?mode=signIn&oobCode=forged").getAsBool());
        // The link is tied to the address it was sent to, so using it for another email fails.
        assertEquals(RESULT_AUTH_INVALID_CREDENTIALS, result(SIGN_IN_RESULT, "signInWithEmailLink", "gus@story.test", mail.link()));

        JSONObject in = answer(SIGN_IN_RESULT, "signInWithEmailLink", "fay@story.test", mail.link());
        assertTrue(in.getJSONObject("additionalUserInfo").getBoolean("newUser"));
        JSONObject user = user();
        assertEquals("fay@story.test", user.getString("email"));
        // Signing in by link also marks the email as verified.
        assertTrue(user.getBoolean("isEmailVerified"));
        // Once used, the link no longer passes isSignInWithEmailLink, and a second sign-in with it
        // gives RESULT_AUTH_INVALID_ACTION_CODE.
        assertFalse(call("isSignInWithEmailLink", mail.link()).getAsBool());
        assertEquals(RESULT_AUTH_INVALID_ACTION_CODE, result(SIGN_IN_RESULT, "signInWithEmailLink", "fay@story.test", mail.link()));
    }

    @Test
    public void currentUserAndSignInMethods() throws Exception {
        // Taken before the account is created, in milliseconds, so creationTime can be checked as
        // not earlier than it.
        long before = System.currentTimeMillis();
        newUser("gil@story.test", "secret1");
        // Links github.com to the signed-in password user, which gives two providersData entries
        // in the order they were linked.
        call("linkWithCredential", credential("github.com", "token", "gh-gil"));
        JSONObject user = user();
        assertEquals("gil@story.test", user.getString("email"));
        assertEquals("", user.getString("displayName"));
        // The user's own providerId is "firebase"; the ids of the individual providers sit in
        // providersData.
        assertEquals("firebase", user.getString("providerId"));
        assertFalse(user.getBoolean("isAnonymous"));
        JSONObject password = user.getJSONArray("providersData").getJSONObject(0);
        // For the password provider the provider userId is the email; for github.com it is the
        // token.
        assertEquals("gil@story.test", password.getString("userId"));
        assertEquals("gil@story.test", password.getString("email"));
        assertEquals("gh-gil", user.getJSONArray("providersData").getJSONObject(1).getString("userId"));
        JSONObject metadata = user.getJSONObject("metadata");
        assertTrue(metadata.getLong("creationTime") >= before);
        assertTrue(metadata.getLong("lastSignInTime") >= metadata.getLong("creationTime"));

        // Sign-in methods come in linking order. An unknown but well-formed email gives an empty
        // list, and "gil" without a domain is refused.
        assertEquals("[\"password\",\"github.com\"]", answer(FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT,
                "fetchSignInMethodsForEmail", "gil@story.test").getJSONArray("methods").toString());
        assertEquals("[]", answer(FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT,
                "fetchSignInMethodsForEmail", "hal@nowhere.test").getJSONArray("methods").toString());
        assertEquals(RESULT_AUTH_INVALID_CREDENTIALS,
                result(FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT, "fetchSignInMethodsForEmail", "gil"));
    }

    @Test
    public void passwordResetCodeChangesThePasswordOnce() throws Exception {
        newUser("hal@story.test", "oldpass1");
        assertEquals(RESULT_SUCCESS, result(SEND_PASSWORD_RESET_EMAIL_RESULT, "sendPasswordResetEmail", "hal@story.test", ""));
        String code = sent("hal@story.test").code();
        assertEquals("hal@story.test", answer(VERIFY_PASSWORD_RESET_CODE_RESULT, "verifyPasswordResetCode", code).getString("email"));
        JSONObject checked = answer(CHECK_ACTION_CODE_RESULT, "checkActionCode", code);
        // checkActionCode reports one of the ActionCodeResult constants as the operation, together
        // with the email the code belongs to.
        assertEquals(ActionCodeResult.PASSWORD_RESET, checked.getInt("operation"));
        assertEquals("hal@story.test", checked.getString("email"));
        // applyActionCode refuses a password-reset code.
        assertEquals(RESULT_AUTH_INVALID_ACTION_CODE, result(APPLY_ACTION_CODE_RESULT, "applyActionCode", code));
        String confirm = CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT;
        // A weak new password does not use up the code, so the next confirm with "newpass1" still
        // succeeds.
        assertEquals(RESULT_AUTH_WEAK_PASSWORD, result(confirm, "confirmPasswordResetWithCode", code, "new"));
        assertEquals(RESULT_SUCCESS, result(confirm, "confirmPasswordResetWithCode", code, "newpass1"));

        // After the reset the old password fails and the new one works. The code is then spent for
        // both confirm and verify.
        assertEquals(RESULT_AUTH_INVALID_CREDENTIALS, result(SIGN_IN_RESULT, "signInWithEmailPass", "hal@story.test", "oldpass1"));
        assertEquals(RESULT_SUCCESS, result(SIGN_IN_RESULT, "signInWithEmailPass", "hal@story.test", "newpass1"));
        assertEquals(RESULT_AUTH_INVALID_ACTION_CODE, result(confirm, "confirmPasswordResetWithCode", code, "newpass2"));
        assertEquals(RESULT_AUTH_INVALID_ACTION_CODE, result(VERIFY_PASSWORD_RESET_CODE_RESULT, "verifyPasswordResetCode", code));
        // A code that was never issued gives the same result as a spent one.
        assertEquals(RESULT_AUTH_INVALID_ACTION_CODE, result(CHECK_ACTION_CODE_RESULT, "checkActionCode", "unknown"));
        assertEquals(RESULT_AUTH_INVALID_USER,
                result(SEND_PASSWORD_RESET_EMAIL_RESULT, "sendPasswordResetEmail", "ike@story.test", ""));
    }

    @Test
    public void emailVerificationCodeVerifiesTheEmailOnReload() throws Exception {
        newUser("ivy@story.test", "secret1");
        // Only the settings are passed; the mail goes to the signed-in user's address.
        assertEquals(RESULT_SUCCESS, result(SEND_EMAIL_VERIFICATION_RESULT, "sendEmailVerification", SETTINGS));
        Outbox.Message mail = sent("ivy@story.test");
        assertTrue(mail.link().contains("mode=verifyEmail"));
        assertEquals(ActionCodeResult.VERIFY_EMAIL,
                answer(CHECK_ACTION_CODE_RESULT, "checkActionCode", mail.code()).getInt("operation"));
        // Applying the code leaves the cached user unverified. Only reloadCurrentUser picks up the
        // change, and it sends AUTH_STATE_CHANGED as well as RELOAD_USER_INFO.
        assertEquals(RESULT_SUCCESS, result(APPLY_ACTION_CODE_RESULT, "applyActionCode", mail.code()));
        assertFalse(user().getBoolean("isEmailVerified"));
        assertTrue(new JSONObject(event(AUTH_STATE_CHANGED, "reloadCurrentUser")).getBoolean("isEmailVerified"));
        assertEquals(RESULT_SUCCESS, new JSONObject(host.last(RELOAD_USER_INFO).level).getInt("result"));
        assertEquals(RESULT_AUTH_INVALID_ACTION_CODE, result(APPLY_ACTION_CODE_RESULT, "applyActionCode", mail.code()));

        // The anonymous user, fetched with user() first, has no email, so asking for a
        // verification mail gives RESULT_AUTH_EMAIL_EXCEPTION.
        call("signInAnonymously");
        user();
        assertEquals(RESULT_AUTH_EMAIL_EXCEPTION, result(SEND_EMAIL_VERIFICATION_RESULT, "sendEmailVerification", SETTINGS));
    }

    @Test
    public void updatesChangeTheUser() throws Exception {
        // kim exists to be the target of later email and phone collisions. jo is created second,
        // so jo is the one signed in.
        newUser("kim@story.test", "secret1");
        newUser("jo@story.test", "secret1");
        assertEquals(RESULT_SUCCESS, result(PROFILE_UPDATE_RESULT, "updateProfile", "Jo", "https://storygame.example/jo.png"));
        JSONObject user = user();
        assertEquals("Jo", user.getString("displayName"));
        assertEquals("https://storygame.example/jo.png", user.getString("photoUrl"));

        assertEquals(RESULT_SUCCESS, result(EMAIL_UPDATE_RESULT, "updateEmail", "jo2@story.test"));
        assertEquals("jo2@story.test", user().getString("email"));
        Outbox.Message recover = sent("jo@story.test");
        JSONObject checked = answer(CHECK_ACTION_CODE_RESULT, "checkActionCode", recover.code());
        assertEquals(ActionCodeResult.RECOVER_EMAIL, checked.getInt("operation"));
        assertEquals("jo@story.test", checked.getString("email"));
        // The recover check names the address to restore as email and the one it replaces as
        // fromEmail.
        assertEquals("jo2@story.test", checked.getString("fromEmail"));
        // Applying the recover code brings the old email back, and it shows only after
        // reloadCurrentUser.
        call("applyActionCode", recover.code());
        call("reloadCurrentUser");
        assertEquals("jo@story.test", user().getString("email"));
        JSONObject taken = answer(EMAIL_UPDATE_RESULT, "updateEmail", "kim@story.test");
        assertEquals(RESULT_AUTH_USER_COLLISION, taken.getInt("result"));
        assertEquals("kim@story.test", taken.getString("email"));

        // Three characters is weak. After the update, the new password signs jo in.
        assertEquals(RESULT_AUTH_WEAK_PASSWORD, result(PASSWORD_UPDATE_RESULT, "updatePassword", "abc"));
        assertEquals(RESULT_SUCCESS, result(PASSWORD_UPDATE_RESULT, "updatePassword", "newpass1"));
        assertEquals(RESULT_SUCCESS, result(SIGN_IN_RESULT, "signInWithEmailPass", "jo@story.test", "newpass1"));

        // The phone credential comes from a fresh verification of this number and is attached with
        // updatePhoneNumber.
        user();
        String verificationId = event(PHONE_CODE_SENT, "verifyPhoneNumber", "+15550110", 0);
        String phone = credential("phone", "verificationId", verificationId, "smsCode", sent("+15550110").code());
        assertEquals(RESULT_SUCCESS, result(PHONE_UPDATE_RESULT, "updatePhoneNumber", phone));
        assertEquals("+15550110", user().getString("phoneNumber"));
        // The same credential used for kim collides, because the number now belongs to jo. The
        // answer carries that credential's smsCode.
        call("signInWithEmailPass", "kim@story.test", "secret1");
        user();
        JSONObject collision = answer(PHONE_UPDATE_RESULT, "updatePhoneNumber", phone);
        assertEquals(RESULT_AUTH_USER_COLLISION, collision.getInt("result"));
        assertEquals(sent("+15550110").code(), collision.getString("smsCode"));
    }

    @Test
    public void reauthenticateLinkUnlinkAndDelete() throws Exception {
        newUser("max@story.test", "secret1");
        newUser("lee@story.test", "secret1");
        String reauth = REAUTHENTICATE_RESULT;
        // reauthenticate checks the credential against the signed-in user, lee. A wrong password
        // gives invalid credentials, and another account's correct password gives an invalid user.
        assertEquals(RESULT_SUCCESS, result(reauth, "reauthenticate", passwordCredential("lee@story.test", "secret1")));
        assertEquals(RESULT_AUTH_INVALID_CREDENTIALS,
                result(reauth, "reauthenticate", passwordCredential("lee@story.test", "secret2")));
        assertEquals(RESULT_AUTH_INVALID_USER, result(reauth, "reauthenticate", passwordCredential("max@story.test", "secret1")));

        // Creates a google.com account for g-max, which the anonymous user then cannot link.
        assertEquals(RESULT_SUCCESS, result(SIGN_IN_RESULT, "signInWithCredential", credential("google.com", "idToken", "g-max")));
        call("signInAnonymously");
        user();
        assertEquals(RESULT_AUTH_USER_COLLISION,
                result(LINK_WITH_RESULT, "linkWithCredential", credential("google.com", "idToken", "g-max")));
        // Linking g-lee turns the anonymous user into a regular one whose only provider is
        // google.com.
        assertEquals(RESULT_SUCCESS, result(LINK_WITH_RESULT, "linkWithCredential", credential("google.com", "idToken", "g-lee")));
        JSONObject user = user();
        assertFalse(user.getBoolean("isAnonymous"));
        assertEquals("g-lee", user.getJSONArray("providersData").getJSONObject(0).getString("userId"));
        // A password credential for max's account collides, and the answer carries max's email.
        JSONObject collision = answer(LINK_WITH_RESULT, "linkWithCredential", passwordCredential("max@story.test", "secret1"));
        assertEquals(RESULT_AUTH_USER_COLLISION, collision.getInt("result"));
        assertEquals("max@story.test", collision.getString("email"));
        // Unlinking the only provider leaves providersData empty. Unlinking it again gives the
        // plain RESULT_FAILED.
        assertEquals(RESULT_SUCCESS, result(UNLINK_RESULT, "unlink", "google.com"));
        assertEquals(0, user().getJSONArray("providersData").length());
        assertEquals(RESULT_FAILED, result(UNLINK_RESULT, "unlink", "google.com"));

        call("signInWithEmailPass", "lee@story.test", "secret1");
        user();
        // Deleting lee signs the user out and removes the account, so the same password sign-in
        // then finds no user.
        assertEquals(RESULT_SUCCESS, result(DELETE_USER_RESULT, "deleteUser"));
        assertEquals("{}", call("getCurrentUser").getAsString());
        assertEquals(RESULT_AUTH_INVALID_USER, result(SIGN_IN_RESULT, "signInWithEmailPass", "lee@story.test", "secret1"));
    }

    @Test
    public void idTokenTellsTheUserAndItsTimes() throws Exception {
        newUser("nia@story.test", "secret1");
        String uid = user().getString("userId");
        // now is in seconds, the unit of the token's timestamps.
        long now = System.currentTimeMillis() / 1000;
        JSONObject got = answer(GET_USER_TOKEN, "getIdToken", false);
        JSONObject claims = got.getJSONObject("claims");
        assertEquals(uid, claims.getString("user_id"));
        assertEquals("nia@story.test", claims.getString("email"));
        assertEquals("password", got.getString("signInProvider"));
        // The token has three dot-separated parts. The middle part is base64url-encoded claims
        // JSON and must equal the claims field.
        String payload = got.getString("token").split("\\.")[1];
        String decoded = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
        assertEquals(claims.toString(), new JSONObject(decoded).toString());
        long issued = got.getLong("issuedAtTimestamp");
        // The issue time must be within 60 seconds of now, and expiry exactly 3600 seconds later;
        // for example, issued at 1000 gives expiration 4600.
        assertTrue(Math.abs(issued - now) <= 60);
        assertEquals(3600, got.getLong("expirationTimestamp") - issued);
        assertTrue(got.getLong("authTimestamp") <= issued);

        // Once the id-token listener is added, getIdToken with true also sends ID_TOKEN_CHANGED
        // carrying the user.
        call("initIdTokenListener");
        call("addIdTokenListener");
        assertEquals(uid, new JSONObject(event(ID_TOKEN_CHANGED, "getIdToken", true)).getString("userId"));
        call("removeIdTokenListener");
        // After deleteUser there is no user, so getIdToken answers RESULT_AUTH_INVALID_USER.
        call("deleteUser");
        assertEquals(RESULT_AUTH_INVALID_USER, result(GET_USER_TOKEN, "getIdToken", false));
    }

    @Test
    public void phoneVerificationSendsCodesAndSignsIn() throws Exception {
        // With timeout 0 a code is sent, and auto-retrieval times out at once with the same
        // verification id. The in-progress flag stays set.
        String verificationId = event(PHONE_CODE_SENT, "verifyPhoneNumber", "+15550120", 0);
        assertEquals(verificationId, host.last(PHONE_AUTO_RETRIEVAL_TIME_OUT).level);
        assertTrue(call("isPhoneVerificationInProgress").getAsBool());
        String first = sent("+15550120").code();
        // reVerifyPhoneNumber keeps the verification id but sends a new code. Only the newest code
        // signs in.
        assertEquals(verificationId, event(PHONE_CODE_SENT, "reVerifyPhoneNumber", "+15550120", 0));
        String second = sent("+15550120").code();
        assertEquals(RESULT_AUTH_INVALID_CREDENTIALS, result(SIGN_IN_RESULT, "signInWithCredential",
                credential("phone", "verificationId", verificationId, "smsCode", first)));
        assertEquals(RESULT_SUCCESS, result(SIGN_IN_RESULT, "signInWithCredential",
                credential("phone", "verificationId", verificationId, "smsCode", second)));
        assertEquals("+15550120", user().getString("phoneNumber"));

        // With a 30-second timeout the code is retrieved automatically. PHONE_VERIFICATION_RESULT
        // carries it, SIGN_IN_RESULT follows, and the in-progress flag is cleared.
        JSONObject completed = answer(PHONE_VERIFICATION_RESULT, "verifyPhoneNumber", "+15550121", 30);
        assertEquals(RESULT_SUCCESS, completed.getInt("result"));
        assertEquals(sent("+15550121").code(), completed.getString("smsCode"));
        assertEquals("phone", completed.getString("provider"));
        AirHost.Event signIn = host.last(SIGN_IN_RESULT);
        assertTrue(host.events.indexOf(signIn) > host.events.indexOf(host.last(PHONE_VERIFICATION_RESULT)));
        assertEquals(RESULT_SUCCESS, new JSONObject(signIn.level).getInt("result"));
        assertEquals("+15550121", user().getString("phoneNumber"));
        assertFalse(call("isPhoneVerificationInProgress").getAsBool());

        // A number not in the "+digits" form used above is refused.
        assertEquals(RESULT_AUTH_INVALID_CREDENTIALS, result(PHONE_VERIFICATION_RESULT, "verifyPhoneNumber", "555-0122", 0));
    }

    /**
     * Every command goes to the firebase.auth extension, and AirHost.call settles pending work
     * before this returns.
     */
    private FREObject call(Object... args) throws Exception {
        return host.call("firebase.auth", args);
    }

    /** Calls a command and answers the level of the first event with this code that followed. */
    private String event(String code, Object... args) throws Exception {
        // The scan starts at the event count before the call, so an earlier event with the same
        // code is never matched.
        int from = host.events.size();
        call(args);
        for (int i = from; i < host.events.size(); i++) {
            if (host.events.get(i).code.equals(code)) return host.events.get(i).level;
        }
        // The call sent no event with this code, even after settling.
        throw new AssertionError(code + " did not follow " + Arrays.toString(args));
    }

    private JSONObject answer(String code, Object... args) throws Exception {
        return new JSONObject(event(code, args));
    }

    /**
     * Throws JSONException if the level is not JSON or has no "result" key.
     */
    private int result(String code, Object... args) throws Exception {
        return answer(code, args).getInt("result");
    }

    /** getCurrentUser, which also gives AirCommand the user that later commands act on. */
    private JSONObject user() throws Exception {
        return new JSONObject(call("getCurrentUser").getAsString());
    }

    /**
     * Creates the account and then fetches it as the current user, so later commands in the test
     * act as this user.
     */
    private void newUser(String email, String password) throws Exception {
        assertEquals(RESULT_SUCCESS, result(CREATE_NEW_USER_RESULT, "createUserWithEmailAndPassword", email, password));
        user();
    }

    private static String passwordCredential(String email, String password) throws Exception {
        return credential("password", "email", email, "password", password);
    }

    /** The latest mail or SMS to this address or number. */
    private static Outbox.Message sent(String to) {
        // Searches Outbox.MESSAGES from the end, so a code sent again replaces the earlier one for
        // the same recipient.
        for (int i = Outbox.MESSAGES.size() - 1; i >= 0; i--) {
            if (Outbox.MESSAGES.get(i).to().equals(to)) return Outbox.MESSAGES.get(i);
        }
        throw new AssertionError("nothing sent to " + to);
    }

    /** Credential JSON as the game sends it: every key present, "" where unused. */
    private static String credential(String id, String... pairs) throws Exception {
        // Blanks go in first, so unused keys are present as "".
        JSONObject json = new JSONObject();
        for (String key : CREDENTIAL_KEYS) json.put(key, "");
        json.put("id", id);
        // Keys in pairs overwrite the blanks. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < pairs.length; i += 2) json.put(pairs[i], pairs[i + 1]);
        return json.toString();
    }
}
