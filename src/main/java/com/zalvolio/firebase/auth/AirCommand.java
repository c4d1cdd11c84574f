/*
 * Connects AIR calls to Firebase Authentication on Android. call reads a command name from the
 * first argument, runs the matching FirebaseAuth or FirebaseUser operation, and returns at most a
 * small synchronous value. Most operations finish asynchronously: their completion listeners build
 * a JSON string with a "result" field and pass it, with an event code, to MyExtension.toDispatch,
 * and failures go through dispatchTaskException, which maps Firebase exception types to result
 * codes. State is shared through fields: init must run first to set _auth and the preferences
 * store, and _user, set by getCurrentUser and by the two listeners, is the target of every
 * user-level command.
 */
package com.zalvolio.firebase.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.ActionCodeResult;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AdditionalUserInfo;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthActionCodeException;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GithubAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.gson.Gson;
import com.zalvolio.Conversions;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zalvolio.firebase.auth.ExConsts.*;

/**
 * Commands depend on earlier ones through the fields. init sets _auth and _sharedPreferences, the
 * init*Listener commands build listeners that the add/remove commands then register, and _user
 * must be set before reload, update, delete, link, unlink, reauthenticate or token commands run.
 */
public class AirCommand implements FREFunction {
	private Activity _activity;
	/**
	 * Set by init; the listeners also replace it with the FirebaseAuth they receive whenever that
	 * instance reports a signed-in user.
	 */
	private FirebaseAuth _auth;
	/**
	 * Cached current user, refreshed by getCurrentUser and by both listeners; the user-level
	 * methods act on this cached value rather than re-reading it from _auth.
	 */
	private FirebaseUser _user;
	/**
	 * Null until initAuthListener runs; addAuthStateListener and removeAuthStateListener do
	 * nothing while it is null.
	 */
	private FirebaseAuth.AuthStateListener _authListener;
	/**
	 * Null until initIdTokenListener runs; the add and remove commands for it skip a null listener
	 * in the same way.
	 */
	private FirebaseAuth.IdTokenListener _idTokenListener;
	/**
	 * Replaced on every verifyPhoneNumber call, so only the most recent request's callbacks are
	 * kept here.
	 */
	private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
	/**
	 * Stored by onCodeSent and passed back by reVerifyPhoneNumber; it is null until a code has
	 * been sent at least once.
	 */
	private PhoneAuthProvider.ForceResendingToken mResendToken;
	/**
	 * Private preferences file opened by init; the phone-verification flag is written here so it
	 * outlives the current process.
	 */
	private SharedPreferences _sharedPreferences;

	/**
	 * call resolves the incoming string with valueOf, so each constant name must match the
	 * AIR-side command string exactly, case included.
	 */
	private enum commands {
		isTestVersion,
		init,
		initAuthListener,
		initIdTokenListener,
		addAuthStateListener,
		removeAuthStateListener,
		addIdTokenListener,
		removeIdTokenListener,
		createUserWithEmailAndPassword,
		signInWithEmailPass,
		signInWithEmailLink,
		signInWithCredential,
		signInAnonymously,
		signInWithCustomToken,
		signOut,
		fetchSignInMethodsForEmail,
		sendSignInLinkToEmail,
		isSignInWithEmailLink,
		sendPasswordResetEmail,
		confirmPasswordResetWithCode,
		checkActionCode,
		verifyPasswordResetCode,
		applyActionCode,
		setLanguageCode,
		getLanguageCode,
		useAppLanguage,
		getCurrentUser,
		reloadCurrentUser,
		updatePhoneNumber,
		updateProfile,
		updateEmail,
		updatePassword,
		sendEmailVerification,
		deleteUser,
		reauthenticate,
		linkWithCredential,
		unlink,
		getIdToken,
		isPhoneVerificationInProgress,
		verifyPhoneNumber,
		reVerifyPhoneNumber,
	}
	/**
	 * Shows a non-dismissable notice unless the shared extension registry reports a demo build or
	 * reports this extension's name as registered; either check returning true skips the dialog.
	 */
	private void showTestVersionDialog(){
		if(com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne()) {
			return;
		}

		if(com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME)){
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle("DEMO ANE!");
		builder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");
		// With cancelable off, the back button and taps outside cannot close the dialog; only the
		// OK button dismisses it.
		builder.setCancelable(false);
		builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject result = null;
		// args[0] is always the command name; the remaining arguments depend on the command, as
		// the per-case comments list.
		String command = Conversions.AirToJava_String(args[0]);
		// Refreshed on every call so dialogs, activity-scoped task listeners and phone
		// verification bind to the activity current at that moment.
		_activity = context.getActivity();

		// valueOf throws IllegalArgumentException for a name with no matching constant, so an
		// unknown command fails here and no case runs.
		switch (commands.valueOf(command)) {
			case isTestVersion:
				showTestVersionDialog();
				break;

			case init:
				toTrace("init started");
				_auth = FirebaseAuth.getInstance();
				toTrace("_auth: " + _auth);
				// Must run before isPhoneVerificationInProgress or verifyPhoneNumber, both of
				// which use _sharedPreferences without a null check.
				_sharedPreferences = _activity.getSharedPreferences("FirebaseAuth", Context.MODE_PRIVATE);
				toTrace("init finished");
				break;

			case initAuthListener:
				// Only builds the listener; it receives nothing until addAuthStateListener
				// registers it with _auth.
				initAuthListener();
				break;

			case initIdTokenListener:
				initIdTokenListener();
				break;

			case addAuthStateListener:
				// Both guards make the command a silent no-op when init or initAuthListener has
				// not run yet.
				if(_auth != null){
					if(_authListener != null){
						_auth.addAuthStateListener(_authListener);
					}
				}
				break;

			case removeAuthStateListener:
				if(_auth != null){
					if(_authListener != null){
						_auth.removeAuthStateListener(_authListener);
					}
				}
				break;

			case addIdTokenListener:
				if(_auth != null){
					if(_idTokenListener != null){
						_auth.addIdTokenListener(_idTokenListener);
					}
				}
				break;

			case removeIdTokenListener:
				if(_auth != null){
					if(_idTokenListener != null){
						_auth.removeIdTokenListener(_idTokenListener);
					}
				}
				break;

			case getCurrentUser:
				toTrace("getCurrentUser.....");
				// Logging only; the try keeps a failure while tracing from stopping the command.
				try {
					toTrace(getCurrentUser().toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}

				// Calls getCurrentUser a second time, which re-reads the user from _auth and
				// refreshes _user again; a signed-out state yields the string "{}".
				result = Conversions.JavaToAir_String(getCurrentUser().toString());
				break;

			case reloadCurrentUser:
				reloadCurrentUser();
				break;

			case updatePhoneNumber:
				// args[1] = json string
				updatePhoneNumber(Conversions.AirToJava_String(args[1]));
				break;

			case updateProfile:
				// args[1] = displayName
				// args[2] = photoUri
				updateProfile(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case updateEmail:
				// args[1] = newEmail
				updateEmail(Conversions.AirToJava_String(args[1]));
				break;

			case updatePassword:
				// args[1] = newPassword
				updatePassword(Conversions.AirToJava_String(args[1]));
				break;

			case sendEmailVerification:
				// args[1] = settings json
				sendEmailVerification(Conversions.AirToJava_String(args[1]));
				break;

			case fetchSignInMethodsForEmail:
				// args[1] = email
				fetchSignInMethodsForEmail(Conversions.AirToJava_String(args[1]));
				break;

			case sendSignInLinkToEmail:
				// args[1] = email
				// args[2] = settings json
				sendSignInLinkToEmail(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case isSignInWithEmailLink:
				// args[1] = link
				result = Conversions.JavaToAir_Boolean(isSignInWithEmailLink(Conversions.AirToJava_String(args[1])));
				break;

			case sendPasswordResetEmail:
				// args[1] = email
				// args[2] = settings json
				sendPasswordResetEmail(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case confirmPasswordResetWithCode:
				// args[1] = verification code
				// args[2] = new password
				confirmPasswordResetWithCode(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case checkActionCode:
				// args[1] = code received by email
				checkActionCode(Conversions.AirToJava_String(args[1]));
				break;

			case verifyPasswordResetCode:
				// args[1] = code received by email
				verifyPasswordResetCode(Conversions.AirToJava_String(args[1]));
				break;

			case applyActionCode:
				// args[1] = code
				applyActionCode(Conversions.AirToJava_String(args[1]));
				break;

			case setLanguageCode:
				// args[1] = language code
				_auth.setLanguageCode(Conversions.AirToJava_String(args[1]));
				break;

			case getLanguageCode:
				// returns the code or an empty string
				result = _auth.getLanguageCode() != null ?
						Conversions.JavaToAir_String(_auth.getLanguageCode()) :
						Conversions.JavaToAir_String("");
				break;

			case useAppLanguage:
				_auth.useAppLanguage();
				break;

			case deleteUser:
				deleteUser();
				break;

			case reauthenticate:
				// args[1] = authCredential json string
				reAuthenticate(Conversions.AirToJava_String(args[1]));
				break;

			case linkWithCredential:
				// args[1] = authCredential json string
				linkWithCredential(Conversions.AirToJava_String(args[1]));
				break;

			case unlink:
				// args[1] = provider id
				unlink(Conversions.AirToJava_String(args[1]));
				break;

			case createUserWithEmailAndPassword:
				// args[1] = email
				// args[2] = password
				createUserWithEmailAndPassword(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case signInWithEmailPass:
				// args[1] = email
				// args[2] = password
				signInWithEmailPass(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case signInWithEmailLink:
				// args[1] = email
				// args[2] = emailLink
				signInWithEmailLink(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case signInWithCredential:
				// args[1] = authCredential json string
				signInWithCredential(Conversions.AirToJava_String(args[1]));
				break;

			case signInAnonymously:
				signInAnonymously();
				break;

			case signInWithCustomToken:
				// args[1] = token
				signInWithCustomToken(Conversions.AirToJava_String(args[1]));
				break;

			case signOut:
				// Any auth state listener registered earlier is notified of the sign-out, and
				// initAuthListener's listener then dispatches "{}".
				_auth.signOut();
				break;

			case getIdToken:
				// args[1] = forceRefresh
				getIdToken(Conversions.AirToJava_Boolean(args[1]));
				break;

			case isPhoneVerificationInProgress:
				// Reads the persisted flag that verifyPhoneNumber sets; it defaults to false when
				// the flag has never been written.
				result = Conversions.JavaToAir_Boolean(_sharedPreferences.getBoolean(PHONE_VERIFICATION_IN_PROGRESS, false));
				break;

			case verifyPhoneNumber:
				// args[1] = phoneNumber
				// args[2] = duration in seconds
				verifyPhoneNumber(Conversions.AirToJava_String(args[1]), (long) Conversions.AirToJava_Double(args[2]), null);
				break;

			case reVerifyPhoneNumber:
				// args[1] = phoneNumber
				// args[2] = duration in seconds
				verifyPhoneNumber(Conversions.AirToJava_String(args[1]), (long) Conversions.AirToJava_Double(args[2]), mResendToken);
				break;
		}

		return result;
	}

	/**
	 * Returns a boxed Boolean, which call converts for AIR; it needs _auth from init.
	 */
	private Boolean isSignInWithEmailLink(String link) {
		return _auth.isSignInWithEmailLink(link);
	}

	/**
	 * Starts phone verification and reports progress through four callbacks: instant or
	 * auto-retrieved completion, failure, code sent and auto-retrieval timeout. Each callback ends
	 * in a dispatch with its own event code.
	 */
	private void verifyPhoneNumber(String phoneNumber, long duration, PhoneAuthProvider.ForceResendingToken resendingToken) {
		toTrace("verifyPhoneNumber: " + phoneNumber);

		// Initialize phone auth callbacks
		mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
			@Override
			public void onVerificationCompleted(PhoneAuthCredential credential) {
				// Completion ends the pending state, so the persisted flag is cleared before
				// anything else is reported.
				_sharedPreferences.edit().putBoolean(PHONE_VERIFICATION_IN_PROGRESS, false).apply();
				toTrace("onVerificationCompleted" + credential);
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					// If getSmsCode returns null, JSONObject.put removes the key, so the
					// dispatched JSON then has no smsCode field.
					json.put("smsCode", credential.getSmsCode());
					json.put("provider", credential.getProvider());
					json.put("signInMethod", credential.getSignInMethod());
					MyExtension.toDispatch(PHONE_VERIFICATION_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}

				// sign the user in...
				signInWithCredentialNative(credential);
			}

			@Override
			public void onVerificationFailed(FirebaseException e) {
				_sharedPreferences.edit().putBoolean(PHONE_VERIFICATION_IN_PROGRESS, false).apply();
				// Failures use the same event code as success, so the AIR side tells them apart by
				// the result field.
				dispatchTaskException(PHONE_VERIFICATION_RESULT, e);
			}

			@Override
			public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
				toTrace("onCodeSent > verificationId = " + verificationId);
				// Saved for reVerifyPhoneNumber; the verificationId is not stored here and goes
				// only to the AIR side, which needs it to build a phone credential JSON.
				mResendToken = token;
				MyExtension.toDispatch(PHONE_CODE_SENT, verificationId);
			}

			@Override
			public void onCodeAutoRetrievalTimeOut(String verificationId) {
				toTrace("onCodeAutoRetrievalTimeOut > verificationId = " + verificationId);
				MyExtension.toDispatch(PHONE_AUTO_RETRIEVAL_TIME_OUT, verificationId);
			}
		};

		PhoneAuthProvider.getInstance().verifyPhoneNumber(
				phoneNumber,        // Phone number to verify
				duration,           // Timeout duration
				TimeUnit.SECONDS,   // Unit of timeout
				_activity,               // Activity (for callback binding)
				mCallbacks,         // onVerificationStateChangedCallbacks
				resendingToken
		);

		// Set only after the request is issued, and cleared only by onVerificationCompleted or
		// onVerificationFailed; onCodeSent and a timeout leave it true.
		_sharedPreferences.edit().putBoolean(PHONE_VERIFICATION_IN_PROGRESS, true).apply();
	}

	private void applyActionCode(String code){
		toTrace("applyActionCode started...");

		_auth.applyActionCode(code)
				.addOnCompleteListener(_activity, task -> {
					if(task.isSuccessful()){
						try {
							JSONObject json = new JSONObject();
							json.put("result", ExConsts.RESULT_SUCCESS);
							MyExtension.toDispatch(APPLY_ACTION_CODE_RESULT, json.toString());
						} catch (Exception e) {
							toTrace(e.getMessage());
						}
					} else {
						dispatchTaskException(APPLY_ACTION_CODE_RESULT, task.getException());
					}
				});
	}

	private void verifyPasswordResetCode(String code){
		_auth.verifyPasswordResetCode(code).addOnCompleteListener(_activity, task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					// For this call the task result is the email address the reset code was issued
					// for.
					json.put("email", task.getResult());
					MyExtension.toDispatch(VERIFY_PASSWORD_RESET_CODE_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}

			} else {
				dispatchTaskException(VERIFY_PASSWORD_RESET_CODE_RESULT, task.getException());
			}
		});
	}

	private void checkActionCode(String code){
		_auth.checkActionCode(code).addOnCompleteListener(_activity, task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					// The operation is Firebase's integer code for the action type; getData values
					// that are null are dropped by put, so email and fromEmail can be absent.
					json.put("operation", task.getResult().getOperation());
					json.put("email", task.getResult().getData(ActionCodeResult.EMAIL));
					json.put("fromEmail", task.getResult().getData(ActionCodeResult.FROM_EMAIL));
					MyExtension.toDispatch(CHECK_ACTION_CODE_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}

			} else {
				dispatchTaskException(CHECK_ACTION_CODE_RESULT, task.getException());
			}
		});
	}

	private void confirmPasswordResetWithCode(String code, String newPassword){
		_auth.confirmPasswordReset(code, newPassword).addOnCompleteListener(_activity, task -> {
			if(task.isSuccessful()){
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					MyExtension.toDispatch(CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT, task.getException());
			}
		});
	}

	private void signInWithCustomToken(String token){
		_auth.signInWithCustomToken(token).addOnCompleteListener(_activity, task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					// The additionalUserInfo field is added only when the task carries an
					// AuthResult; the same success shape is used by every sign-in path that
					// dispatches SIGN_IN_RESULT.
					if(task.getResult() != null)
						json.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
					MyExtension.toDispatch(SIGN_IN_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(SIGN_IN_RESULT, task.getException());
			}
		});
	}

	private void signInWithEmailLink(String email, String link){
		_auth.signInWithEmailLink(email, link).addOnCompleteListener(_activity, task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					if(task.getResult() != null)
						json.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
					MyExtension.toDispatch(SIGN_IN_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(SIGN_IN_RESULT, task.getException());
			}
		});
	}

	private void signInWithEmailPass(String email, String pass){
		_auth.signInWithEmailAndPassword(email, pass).addOnCompleteListener(_activity, task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					if(task.getResult() != null)
						json.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
					MyExtension.toDispatch(SIGN_IN_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(SIGN_IN_RESULT, task.getException());
			}
		});
	}

	private ActionCodeSettings convertJsonToActionCodeSettings(String strJson){
		// An empty settings string means no settings and yields null; callers differ in whether
		// they accept that.
		if(strJson.length() < 1){
			return null;
		}

		ActionCodeSettings.Builder settingsBuilder = ActionCodeSettings.newBuilder();

		try {
			JSONObject json = new JSONObject(strJson);
			// getString and getBoolean throw when a key is missing, so all seven keys must be
			// present; a single missing key is caught below and the method returns null.
			settingsBuilder.setDynamicLinkDomain(json.getString("dynamicLinkDomain"));
			settingsBuilder.setUrl(json.getString("url"));
			settingsBuilder.setHandleCodeInApp(json.getBoolean("handleCodeInApp"));
			settingsBuilder.setIOSBundleId(json.getString("iOSBundleID"));
			// The install flag and minimum version are read as a boolean and a string, so the JSON
			// must carry them with those types.
			settingsBuilder.setAndroidPackageName(json.getString("androidPackageName"), json.getBoolean("androidInstallIfNotAvailable"), json.getString("androidMinVersion"));
			return settingsBuilder.build();
		} catch (JSONException e) {
			toTrace(e.getMessage());
		}

		return null;
	}

	/**
	 * A null user yields an empty JSON object "{}", which the listeners and getCurrentUser pass on
	 * as the signed-out state.
	 */
	private JSONObject convertUserToJason(FirebaseUser user){
		JSONObject json = new JSONObject();
		toTrace("convertUserToJason() 001");
		if(user != null){
			try {
				// Nullable profile fields are sent as empty strings so the AIR side never has to
				// handle null values.
				String email = user.getEmail() != null ? user.getEmail() : "";
				String displayName = user.getDisplayName() != null ? user.getDisplayName() : "";
				String photoUrl = user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "";
				String phone = user.getPhoneNumber() != null ? user.getPhoneNumber() : "";
				String userId = user.getUid();
				String providerId = user.getProviderId();

				json.put("email", email);
				json.put("displayName", displayName);
				json.put("photoUrl", photoUrl);
				json.put("phoneNumber", phone);
				json.put("userId", userId);
				json.put("providerId", providerId);
				json.put("isAnonymous", user.isAnonymous());
				json.put("isEmailVerified", user.isEmailVerified());

				JSONObject providerData;
				JSONArray providersData = new JSONArray();
				String _email, _providerId, _userId, _displayName, _photoUrl, _phoneNumber;
				// Reset to "" at the start and after every provider entry, so a provider with no
				// display name gets "" rather than the previous provider's name.
				_displayName = "";
				for(UserInfo _user : user.getProviderData()){
					providerData = new JSONObject();
					_userId = _user.getUid();
					_providerId = _user.getProviderId();
					_displayName = _user.getDisplayName() != null ? _user.getDisplayName() : _displayName;
					_email = _user.getEmail() != null ? _user.getEmail() : "";
					_photoUrl = _user.getPhotoUrl() != null ? _user.getPhotoUrl().toString() : "";
					_phoneNumber = _user.getPhoneNumber() != null ? _user.getPhoneNumber() : "";
					providerData.put("providerId", _providerId);
					providerData.put("userId", _userId);
					providerData.put("displayName", _displayName);
					providerData.put("email", _email);
					providerData.put("photoUrl", _photoUrl);
					providerData.put("phoneNumber", _phoneNumber);
					providerData.put("isEmailVerified", _user.isEmailVerified());
					providersData.put(providerData);

					_displayName = "";
				}
				json.put("providersData", providersData);

				// Metadata is sent as an empty object when Firebase has none; otherwise both
				// timestamps are copied as Firebase returns them.
				JSONObject metadata = new JSONObject();
				FirebaseUserMetadata fireBaseMetaData = user.getMetadata();
				if(fireBaseMetaData != null){
					metadata.put("creationTime", fireBaseMetaData.getCreationTimestamp());
					metadata.put("lastSignInTime", fireBaseMetaData.getLastSignInTimestamp());
				}

				json.put("metadata", metadata);
			} catch (JSONException e) {
				toTrace(e.getMessage());
			}
		}
		return json;
	}

	/**
	 * Builds a credential from one JSON object whose "id" picks the provider. The fields that
	 * provider does not use are read but ignored.
	 */
	private AuthCredential convertJsonToAuthCredential(JSONObject json){
		AuthCredential credential = null;

		String idToken = "";
		String accessToken = "";
		String secret = "";
		String providerId = "";
		String serverAuthCode = "";
		String token = "";
		// Kept as null rather than "" so the generic OAuth branch can tell that no nonce was read.
		String rawNonce = null;

		// phone authentication's stuff
		String verificationId = "";
		String smsCode = "";

		// email & password stuff
		String email = "";
		String password = "";
		String link = "";

		try {
			// All keys are read in a fixed order inside one try, so the first missing key stops
			// reading: if "token" is absent, id through idToken are set but secret,
			// verificationId, smsCode, serverAuthCode and rawNonce keep their defaults. Callers
			// therefore need every earlier key present, even if empty.
			providerId = json.getString("id");				// if phone will be "phone"
			email = json.getString("email");
			password = json.getString("password");
			link = json.getString("link");

			accessToken = json.getString("accessToken");	// google, facebook, other OAuth
			idToken = json.getString("idToken");			// google, other OAuth

			token = json.getString("token");				// twitter, github
			secret = json.getString("secret");				// twitter

			// phone authentication's stuff
			verificationId = json.getString("verificationId");
			smsCode = json.getString("smsCode");

			// playgames
			serverAuthCode = json.getString("serverAuthCode");

			// other OAuth
			rawNonce = json.getString("rawNonce");

		} catch (JSONException e) {
			// The exception is only printed; the switch still runs with whatever values were read
			// before it was thrown.
			e.printStackTrace();
		}

		switch (providerId) {
			// Each known provider id picks its factory. The email provider id builds a password
			// credential, and the email-link sign-in method constant builds a link credential from
			// the same email field.
			case GoogleAuthProvider.PROVIDER_ID:
				credential = GoogleAuthProvider.getCredential(idToken, accessToken);
				break;

			case FacebookAuthProvider.PROVIDER_ID:
				credential = FacebookAuthProvider.getCredential(accessToken);
				break;

			case TwitterAuthProvider.PROVIDER_ID:
				credential = TwitterAuthProvider.getCredential(token, secret);
				break;

			case GithubAuthProvider.PROVIDER_ID:
				credential = GithubAuthProvider.getCredential(token);
				break;

			case PlayGamesAuthProvider.PROVIDER_ID:
				credential = PlayGamesAuthProvider.getCredential(serverAuthCode);
				break;

			case PhoneAuthProvider.PROVIDER_ID:
				credential = PhoneAuthProvider.getCredential(verificationId, smsCode);
				break;

			case EmailAuthProvider.PROVIDER_ID:
				credential = EmailAuthProvider.getCredential(email, password);
				break;

			case EmailAuthProvider.EMAIL_LINK_SIGN_IN_METHOD:
				credential = EmailAuthProvider.getCredentialWithLink(email, link);
				break;

			default:
				// Any other id is treated as a generic OAuth provider, which needs both a provider
				// id and an id token; otherwise the credential stays null.
				if(!providerId.equals("") && !idToken.equals("")){
					OAuthProvider.CredentialBuilder builder =
							OAuthProvider.newCredentialBuilder(providerId);
					// With id "oidc.x", idToken "t", accessToken "a" and rawNonce "n", the first
					// branch sets the access token and the nonce-bound id token. With accessToken
					// "" the third branch sets only the nonce-bound id token. With both empty, no
					// branch runs and null is returned.
					if(!accessToken.equals("") && rawNonce != null && !rawNonce.equals("")){
						// access token, id token and nonce
						builder.setAccessToken(accessToken);
						builder.setIdTokenWithRawNonce(idToken, rawNonce);
						credential = builder.build();
					} else if(!accessToken.equals("")){
						// others that have everything but no nonce
						builder.setAccessToken(accessToken);
						builder.setIdToken(idToken);
						credential = builder.build();
					} else if(rawNonce != null && !rawNonce.equals("")){
						// for people that like to authenticate only
						// with id token and nonce
						builder.setIdTokenWithRawNonce(idToken, rawNonce);
						credential = builder.build();
					}
				}
		}

		// Null when the id is empty, unknown and lacking an id token, or matches no branch;
		// callers each handle null differently.
		return credential;
	}

	private void initAuthListener(){
		toTrace("initAuthListener added");
		// Runs on every auth state change once registered. It refreshes _user and dispatches the
		// full user JSON, or "{}" after sign-out.
		_authListener = firebaseAuth -> {
			_user = firebaseAuth.getCurrentUser();
			if(_user != null){
				// _auth is replaced only when a user is present, so a sign-out notification leaves
				// the existing instance in place.
				_auth = firebaseAuth;
				toTrace("onAuthStateChanged > new _user data");
			} else {
				toTrace("onAuthStateChanged > _user is null now");
			}
			MyExtension.toDispatch(AUTH_STATE_CHANGED, convertUserToJason(_user).toString());
		};
	}

	private void initIdTokenListener(){
		toTrace("initIdTokenListener added");
		// Same shape as the auth state listener, but it is registered as an id token listener and
		// dispatches under ID_TOKEN_CHANGED.
		_idTokenListener = firebaseAuth -> {
			_user = firebaseAuth.getCurrentUser();
			if(_user != null){
				_auth = firebaseAuth;
				toTrace("onIdTokenChanged > new _user data");
			} else {
				toTrace("onIdTokenChanged > _user is null now");
			}
			MyExtension.toDispatch(ID_TOKEN_CHANGED, convertUserToJason(_user).toString());
		};
	}

	private JSONObject getCurrentUser() {
		// Re-reads the user from _auth, so the cached _user matches Firebase's current value after
		// this call.
		_user = _auth.getCurrentUser();
		toTrace("getCurrentUser() 001");
		JSONObject json = convertUserToJason(_user);
		toTrace("getCurrentUser() new _user data: " + json.toString());
		return json;
	}

	/**
	 * Turns a failed task's exception into a JSON string with a result code and message,
	 * dispatched under the caller's event code.
	 */
	private void dispatchTaskException(String eCode, Exception e){
		toTrace("dispatchTaskException > eCode = " + eCode);
		try {
			JSONObject json = new JSONObject();

			// Order matters because instanceof also matches subclasses: the weak-password
			// exception is a kind of invalid-credentials exception, so it must be tested first to
			// keep its own code and reason.
			if(e instanceof FirebaseAuthWeakPasswordException){
				json.put("result", ExConsts.RESULT_AUTH_WEAK_PASSWORD);
				json.put("msg", ((FirebaseAuthWeakPasswordException) e).getReason());
			} else if(e instanceof FirebaseAuthInvalidCredentialsException){
				json.put("result", ExConsts.RESULT_AUTH_INVALID_CREDENTIALS);
				json.put("msg", e.getMessage());
			} else if(e instanceof FirebaseAuthRecentLoginRequiredException){
				json.put("result", ExConsts.RESULT_AUTH_RECENT_LOGIN_REQUIERD);
				json.put("msg", e.getMessage());
			} else if(e instanceof FirebaseAuthInvalidUserException){
				json.put("result", ExConsts.RESULT_AUTH_INVALID_USER);
				json.put("msg", e.getMessage());
			} else if(e instanceof FirebaseAuthUserCollisionException){
				FirebaseAuthUserCollisionException exception = (FirebaseAuthUserCollisionException) e;
				String email = exception.getEmail();
				AuthCredential updatedCredential = exception.getUpdatedCredential();
				// All three collision branches share one result code; the extra field is the SMS
				// code when the updated credential is a phone credential, else the email, else
				// nothing.
				PhoneAuthCredential phoneAuthCredential = updatedCredential instanceof PhoneAuthCredential
						? (PhoneAuthCredential) updatedCredential : null;
				if(phoneAuthCredential != null){
					json.put("result", ExConsts.RESULT_AUTH_USER_COLLISION);
					json.put("msg", e.getMessage());
					json.put("smsCode", phoneAuthCredential.getSmsCode());
				} else if(email != null){
					json.put("result", ExConsts.RESULT_AUTH_USER_COLLISION);
					json.put("msg", e.getMessage());
					json.put("email", email);
				} else {
					json.put("result", ExConsts.RESULT_AUTH_USER_COLLISION);
					json.put("msg", e.getMessage());
				}
			} else if(e instanceof FirebaseAuthActionCodeException){
				json.put("result", ExConsts.RESULT_AUTH_INVALID_ACTION_CODE);
				json.put("msg", e.getMessage());
			} else if(e instanceof FirebaseAuthEmailException){
				json.put("result", ExConsts.RESULT_AUTH_EMAIL_EXCEPTION);
				json.put("msg", e.getMessage());
			} else if(e instanceof FirebaseTooManyRequestsException){
				json.put("result", ExConsts.RESULT_TOO_MANY_REQUESTS);
				json.put("msg", e.getMessage());
			} else {
				// Any other exception, including a JSONException passed in by
				// signInWithCredential, is reported as a plain failure with its message.
				json.put("result", ExConsts.RESULT_FAILED);
				json.put("msg", e.getMessage());
			}

			MyExtension.toDispatch(eCode, json.toString());
		} catch (Exception e1) {
			toTrace(e1.getMessage());
		}
	}

	private void reloadCurrentUser(){

		// Needs _user to have been set by getCurrentUser or a listener; reload refreshes that same
		// object in place.
		_user.reload().addOnCompleteListener(_activity, task -> {
			if(task.isSuccessful()){
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					// The refreshed user is dispatched as an auth state change first, then the
					// reload result, so the AIR side has the new data before it sees success.
					MyExtension.toDispatch(AUTH_STATE_CHANGED, convertUserToJason(_user).toString());
					MyExtension.toDispatch(RELOAD_USER_INFO, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(RELOAD_USER_INFO, task.getException());
			}
		});
	}

	private void updatePhoneNumber(String strJson){
		PhoneAuthCredential credential = null;
		try {
			// The JSON's id must select the phone provider; only then does the conversion return a
			// PhoneAuthCredential that this cast accepts.
			credential = (PhoneAuthCredential) convertJsonToAuthCredential(new JSONObject(strJson));
		} catch (JSONException e) {
			toTrace("updatePhoneNumber json error = " + e.toString());
		}

		// A credential that could not be built ends the call with no dispatch, so the AIR side
		// receives no PHONE_UPDATE_RESULT.
		if(credential == null)
			return;

		// Registered without an activity, unlike the sign-in calls, so this listener is not
		// removed when the activity stops.
		_user.updatePhoneNumber(credential).addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						try {
							JSONObject json = new JSONObject();
							json.put("result", ExConsts.RESULT_SUCCESS);
							MyExtension.toDispatch(PHONE_UPDATE_RESULT, json.toString());
						} catch (Exception e) {
							toTrace(e.getMessage());
						}
					} else {
						dispatchTaskException(PHONE_UPDATE_RESULT, task.getException());
					}
				}
		);
	}

	private void updateProfile(String displayName, String photoUri){
		toTrace("updateProfile started...");
		UserProfileChangeRequest.Builder builder = new UserProfileChangeRequest.Builder();

		// Empty strings leave that field out of the request, so only the non-empty values are
		// changed on the profile.
		if(displayName.length() > 0){
			builder.setDisplayName(displayName);
		}

		if(photoUri.length() > 0){
			builder.setPhotoUri(Uri.parse(photoUri));
		}

		UserProfileChangeRequest profileUpdates = builder.build();

		_user.updateProfile(profileUpdates)
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						try {
							JSONObject json = new JSONObject();
							json.put("result", ExConsts.RESULT_SUCCESS);
							MyExtension.toDispatch(PROFILE_UPDATE_RESULT, json.toString());
						} catch (Exception e) {
							toTrace(e.getMessage());
						}
					} else {
						dispatchTaskException(PROFILE_UPDATE_RESULT, task.getException());
					}
				});
	}

	private void updateEmail(String newEmail){
		// Registered without an activity; the result arrives under EMAIL_UPDATE_RESULT either way.
		_user.updateEmail(newEmail).addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					MyExtension.toDispatch(EMAIL_UPDATE_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(EMAIL_UPDATE_RESULT, task.getException());

			}
		});
	}

	private void updatePassword(String newPassword){
		// A failure here, for example a weak password, is classified by dispatchTaskException
		// under PASSWORD_UPDATE_RESULT.
		_user.updatePassword(newPassword).addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					MyExtension.toDispatch(PASSWORD_UPDATE_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(PASSWORD_UPDATE_RESULT, task.getException());
			}
		});
	}

	private void sendEmailVerification(String strJsonSettings){
		// requireNonNull throws NullPointerException before any request is made when the settings
		// string is empty or cannot be converted.
		ActionCodeSettings actionCodeSettings = Objects.requireNonNull(convertJsonToActionCodeSettings(strJsonSettings));

		OnCompleteListener _completeListener = task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					MyExtension.toDispatch(SEND_EMAIL_VERIFICATION_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(SEND_EMAIL_VERIFICATION_RESULT, task.getException());
			}
		};

		_user.sendEmailVerification(actionCodeSettings)
				.addOnCompleteListener(_activity, _completeListener);
	}

	private void fetchSignInMethodsForEmail(String email){
		OnCompleteListener _completeListener = task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					// The listener is a raw type, so the result must be cast to
					// SignInMethodQueryResult before its methods can be read.
					List<String> methods = ((SignInMethodQueryResult) task.getResult()).getSignInMethods();
					// A null method list is reported as an unknown result rather than as success
					// with an empty array.
					if(methods != null){
						json.put("result", ExConsts.RESULT_SUCCESS);
						json.put("methods", new JSONArray(methods));
					} else {
						json.put("result", ExConsts.RESULT_UNKNOWN);
						json.put("msg", "unknown error");
					}
					MyExtension.toDispatch(FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT, task.getException());
			}
		};

		_auth.fetchSignInMethodsForEmail(email).addOnCompleteListener(_activity, _completeListener);
	}

	private void sendSignInLinkToEmail(String email, String strJsonSettings){
		OnCompleteListener _completeListener = task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					MyExtension.toDispatch(SEND_SIGNIN_LINK_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(SEND_SIGNIN_LINK_RESULT, task.getException());
			}
		};

		// As in sendEmailVerification, empty or unconvertible settings throw here and nothing is
		// sent.
		_auth.sendSignInLinkToEmail(email, Objects.requireNonNull(convertJsonToActionCodeSettings(strJsonSettings))).addOnCompleteListener(_completeListener);
	}

	private void sendPasswordResetEmail(String email, String strJsonSettings){
		OnCompleteListener _completeListener = task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					MyExtension.toDispatch(SEND_PASSWORD_RESET_EMAIL_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(SEND_PASSWORD_RESET_EMAIL_RESULT, task.getException());
			}
		};

		// The converted settings are passed without a null check, so an empty settings string
		// sends null to the two-argument call.
		_auth.sendPasswordResetEmail(email, convertJsonToActionCodeSettings(strJsonSettings))
				.addOnCompleteListener(_completeListener);
	}

	private void deleteUser(){
		OnCompleteListener _completeListener = task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					MyExtension.toDispatch(DELETE_USER_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(DELETE_USER_RESULT, task.getException());
			}
		};

		// Acts on the cached _user; dispatchTaskException reports a recent-login-required failure
		// with its own result code.
		_user.delete().addOnCompleteListener(_completeListener);
	}

	private void reAuthenticate(String strJson){
		toTrace("reAuthenticate started...");
		AuthCredential credential = null;
		try {
			// Catching Exception here means any conversion failure leads to the silent return
			// below.
			credential = convertJsonToAuthCredential(new JSONObject(strJson));
		} catch (Exception e) {
			toTrace("reAuthenticate json error = " + e.toString());
		}

		// As in updatePhoneNumber, a missing credential ends the call without dispatching
		// REAUTHENTICATE_RESULT.
		if(credential == null)
			return;

		_user.reauthenticate(credential).addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					MyExtension.toDispatch(REAUTHENTICATE_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(REAUTHENTICATE_RESULT, task.getException());
			}
		});
	}

	private void linkWithCredential(String strJson){
		AuthCredential credential = null;
		try {
			credential = convertJsonToAuthCredential(new JSONObject(strJson));
		} catch (Exception e) {
			toTrace("linkWithCredential json error = " + e.toString());
		}

		OnCompleteListener _completeListener = task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					if(task.getResult() != null)
						json.put("additionalUserInfo", convertAdditionalUserInfoToJson(
								((AuthResult) task.getResult()).getAdditionalUserInfo()));
					MyExtension.toDispatch(LINK_WITH_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(LINK_WITH_RESULT, task.getException());
			}
		};

		// requireNonNull throws NullPointerException when the JSON could not be parsed or
		// converted, instead of dispatching a result.
		_user.linkWithCredential(Objects.requireNonNull(credential)).addOnCompleteListener(_activity, _completeListener);
	}

	private void unlink(String providerId){
		// providerId is the id of the linked provider to remove from the cached user.
		_user.unlink(providerId).addOnCompleteListener(_activity, task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					MyExtension.toDispatch(UNLINK_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(UNLINK_RESULT, task.getException());
			}
		});
	}

	private void createUserWithEmailAndPassword(String email, String password){
		// Success reports the additional user info, which carries the newUser flag for the created
		// account.
		_auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(_activity, task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					if(task.getResult() != null)
						json.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
					MyExtension.toDispatch(CREATE_NEW_USER_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(CREATE_NEW_USER_RESULT, task.getException());
			}
		});
	}

	private JSONObject convertAdditionalUserInfoToJson(AdditionalUserInfo additionalUserInfo) {
		JSONObject userInfoJson = new JSONObject();
		// A null input yields "{}", so the additionalUserInfo field is still an object.
		if (null == additionalUserInfo) {
			return userInfoJson;
		}
		try {
			JSONObject userProfileJson = new JSONObject();
			String providerId = "";
			String username = "";
			if (null != additionalUserInfo.getProviderId()) {
				providerId = additionalUserInfo.getProviderId();
			}
			if (null != additionalUserInfo.getUsername()) {
				username = additionalUserInfo.getUsername();
			}

			Map<String, Object> profileMap = additionalUserInfo.getProfile();
			if (null != profileMap) {
				// The provider profile map is copied as-is into a JSONObject; without one,
				// "profile" is an empty object.
				userProfileJson = new JSONObject(profileMap);
			}
			userInfoJson.put("providerId", providerId);
			userInfoJson.put("username", username);
			userInfoJson.put("newUser", additionalUserInfo.isNewUser());
			userInfoJson.put("profile", userProfileJson);

		} catch (JSONException e) {
			toTrace(e.getMessage());
		}

		return userInfoJson;
	}

	private void signInWithCredential(String strJson){
		toTrace("signInWithCredential started...");

		AuthCredential credential = null;
		try {
			credential = convertJsonToAuthCredential(new JSONObject(strJson));
		} catch (JSONException e) {
			toTrace("signInWithCredential json error = " + e.toString());
			e.printStackTrace();
			// Only a parse failure of the JSON text is reported; dispatchTaskException files it
			// under the generic failure code.
			dispatchTaskException(SIGN_IN_RESULT, e);
			return;
		}

		// A null credential from the conversion is still passed on to signInWithCredentialNative.
		signInWithCredentialNative(credential);
	}

	/**
	 * Shared by signInWithCredential and by automatic phone verification, so both report through
	 * SIGN_IN_RESULT.
	 */
	private void signInWithCredentialNative(AuthCredential credential){
		_auth.signInWithCredential(credential).addOnCompleteListener(_activity, task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					if(task.getResult() != null)
						json.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
					MyExtension.toDispatch(SIGN_IN_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(SIGN_IN_RESULT, task.getException());
			}
		});
	}

	private void signInAnonymously(){
		// Success reports the same SIGN_IN_RESULT shape as the other sign-in paths.
		_auth.signInAnonymously().addOnCompleteListener(_activity, task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					if(task.getResult() != null)
						json.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
					MyExtension.toDispatch(SIGN_IN_RESULT, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(SIGN_IN_RESULT, task.getException());
			}
		});
	}

	private void getIdToken(boolean forceRefresh){
		toTrace("getIdToken started...");

		// forceRefresh asks Firebase for a new token instead of a cached one; this needs the
		// cached _user to be set.
		_user.getIdToken(forceRefresh).addOnCompleteListener(_activity, task -> {
			if (task.isSuccessful()) {
				try {
					JSONObject json = new JSONObject();
					json.put("result", ExConsts.RESULT_SUCCESS);
					GetTokenResult getTokenResult = task.getResult();
					if(getTokenResult.getClaims() != null){
						// The claims map goes through Gson to JSON text and then back into a
						// JSONObject, so nested claim values reach AIR as nested JSON.
						String strClaims = new Gson().toJson(getTokenResult.getClaims());
						json.put("claims", new JSONObject(strClaims));
					}
					if(getTokenResult.getSignInProvider() != null){
						json.put("signInProvider", getTokenResult.getSignInProvider());
					}
					// The timestamps are added only together with a non-null token, so a response
					// without a token has no timing fields.
					if(getTokenResult.getToken() != null){
						json.put("token", getTokenResult.getToken());
						json.put("expirationTimestamp", getTokenResult.getExpirationTimestamp());
						json.put("authTimestamp", getTokenResult.getAuthTimestamp());
						json.put("issuedAtTimestamp", getTokenResult.getIssuedAtTimestamp());
					}
					MyExtension.toDispatch(GET_USER_TOKEN, json.toString());
				} catch (Exception e) {
					toTrace(e.getMessage());
				}
			} else {
				dispatchTaskException(GET_USER_TOKEN, task.getException());
			}
		});
	}

	private void toTrace(String str){
		// Tags every trace with the extension name and this class's simple name before passing it
		// to the shared tracer.
		com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), str);
	}
}
