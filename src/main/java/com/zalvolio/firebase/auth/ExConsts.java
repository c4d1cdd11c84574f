/*
 * Holds the values that the auth extension and its callers must agree on: the extension name, the
 * integer codes found under "result", and the status-event codes. AuthCommandTest imports all of
 * them statically and looks up each command's outcome by these codes. Renaming or renumbering one
 * therefore changes what those tests wait for.
 */
package com.zalvolio.firebase.auth;

/**
 * Status codes passed to dispatchStatusEventAsync and the result codes put under "result" in
 * their JSON. The ActionScript side matches these exact values.
 */
public class ExConsts {
    /**
     * Also used as the tag when MyExtension traces a failed dispatch.
     */
    public static final String ANE_NAME = "com.zalvolio.air.extensions.firebase.auth";

    /**
     * 1 means success and 0 plain failure; the codes from 2 up name a cause. In AuthCommandTest a
     * five-character password gives RESULT_AUTH_WEAK_PASSWORD, and a second account on the same
     * email gives RESULT_AUTH_USER_COLLISION.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_UNKNOWN = -1;
    public static final int RESULT_AUTH_WEAK_PASSWORD = 2;
    public static final int RESULT_AUTH_INVALID_CREDENTIALS = 3;
    public static final int RESULT_AUTH_RECENT_LOGIN_REQUIERD = 4;
    public static final int RESULT_AUTH_INVALID_USER = 5;
    public static final int RESULT_AUTH_USER_COLLISION = 6;
    public static final int RESULT_AUTH_INVALID_ACTION_CODE = 7;
    public static final int RESULT_AUTH_EMAIL_EXCEPTION = 8;
    public static final int RESULT_TOO_MANY_REQUESTS = 9;

    /**
     * The first two are sent by the auth-state and id-token listeners with the user JSON as level.
     * Most of the others carry one command's outcome as JSON with a "result" field.
     */
    public static final String AUTH_STATE_CHANGED = "onAuthStateChanged";
    public static final String ID_TOKEN_CHANGED = "onIdTokenChanged";
    public static final String CREATE_NEW_USER_RESULT = "onCreateNewUserResult";
    public static final String SIGN_IN_RESULT = "onSignInResult";
    public static final String FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT = "onFetchSignInMethodsForEmailResult";
    public static final String SEND_SIGNIN_LINK_RESULT = "onSendSignInLinkResult";
    public static final String SEND_PASSWORD_RESET_EMAIL_RESULT = "onSendPasswordResetEmailResult";
    public static final String CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT = "onConfirmPasswordResetWithCodeResult";
    public static final String CHECK_ACTION_CODE_RESULT = "onCheckActionCodeResult";
    public static final String VERIFY_PASSWORD_RESET_CODE_RESULT = "onVerifyPasswordResetCodeResult";
    public static final String APPLY_ACTION_CODE_RESULT = "onApplyActionCodeResult";
    public static final String RELOAD_USER_INFO = "onReloadUserInfo";
    public static final String PHONE_UPDATE_RESULT = "onPhoneUpdateResult";
    public static final String PROFILE_UPDATE_RESULT = "onProfileUpdateResult";
    public static final String EMAIL_UPDATE_RESULT = "onEmailUpdateResult";
    public static final String PASSWORD_UPDATE_RESULT = "onPasswordUpdateResult";
    public static final String SEND_EMAIL_VERIFICATION_RESULT = "onSendEmailVerificationResult";
    public static final String DELETE_USER_RESULT = "onDeleteUserResult";
    public static final String REAUTHENTICATE_RESULT = "onReauthenticateResult";
    public static final String LINK_WITH_RESULT = "onLinkWithResult";
    public static final String UNLINK_RESULT = "onUnlinkResult";
    public static final String GET_USER_TOKEN = "onGetUserToken";
    /**
     * With timeout 0, verifyPhoneNumber sends PHONE_CODE_SENT and then
     * PHONE_AUTO_RETRIEVAL_TIME_OUT, both with the verification id as level. With a longer timeout
     * it sends PHONE_VERIFICATION_RESULT instead.
     */
    public static final String PHONE_VERIFICATION_RESULT = "onPhoneVerificationResult";
    public static final String PHONE_CODE_SENT = "onPhoneCodeSent";
    public static final String PHONE_AUTO_RETRIEVAL_TIME_OUT = "onPhoneAutoRetrievalTimeOut";

    /**
     * SharedPreferences key of the flag that reads true while a phone verification is pending.
     */
    public static final String PHONE_VERIFICATION_IN_PROGRESS = "phoneVerificationInProgress";
}
