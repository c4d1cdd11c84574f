/*
 * Bridges an AIR native extension to Firebase Cloud Storage on Android. call reads a command name
 * from the first argument, runs the matching Firebase operation, and returns a converted value or
 * null. Storage references, upload tasks, download tasks and registered listeners are kept in
 * lists. The integer handles exchanged with ActionScript are positions in those lists, so a handle
 * stays valid until initFirebaseStorage or cleanAllReferences resets them. Asynchronous results
 * return through MyExtension.toDispatch as an event code plus a payload whose fields are joined by
 * "|||", often ending in JSON built by the convert helpers. initFirebaseStorage must run before
 * any command other than isTestVersion, because it creates the storage instance and every list.
 */
package com.zalvolio.firebase.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.util.Base64;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zalvolio.Conversions;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in instance fields, so a handle returned by one call on this object can be
 * passed to later calls on the same object.
 */
public class AirCommand implements FREFunction {

	private static final String TAG = "AirCommand";
	/**
	 * Reassigned from the context at the start of every call; the demo alert dialog uses it as its
	 * owner.
	 */
	private Activity _activity;
	// --------------------------------------- commands ---------------------------------------//
	private enum commands {
		isTestVersion,
		initFirebaseStorage,
		cleanAllReferences,
		getMaxDownloadRetryTimeMillis,
		setMaxDownloadRetryTimeMillis,
		getMaxOperationRetryTimeMillis,
		setMaxOperationRetryTimeMillis,
		getMaxUploadRetryTimeMillis,
		setMaxUploadRetryTimeMillis,
		getReference,
		getReferenceFromUrl,
		StorageReference_child,
		StorageReference_getParent,
		StorageReference_getRoot,
		StorageReference_delete,
		StorageReference_getActiveDownloadTasks,
		StorageReference_getActiveUploadTasks,
		StorageReference_getBucket,
		StorageReference_getBytes,
		StorageReference_putBytes,
		StorageReference_getDownloadUrl,
		StorageReference_getFile,
		StorageReference_putFile,
		StorageReference_getMetadata,
		StorageReference_updateMetadata,
		StorageReference_getName,
		StorageReference_getPath,
		StorageReference_list,
		StorageReference_listAll,
		FileDownloadTask_pause,
		FileDownloadTask_resume,
		FileDownloadTask_addOnCompleteListener,
		FileDownloadTask_removeOnCompleteListener,
		FileDownloadTask_addOnFailureListener,
		FileDownloadTask_removeOnFailureListener,
		FileDownloadTask_addOnPausedListener,
		FileDownloadTask_removeOnPausedListener,
		FileDownloadTask_addOnProgressListener,
		FileDownloadTask_removeOnProgressListener,
		FileDownloadTask_addOnSuccessListener,
		FileDownloadTask_removeOnSuccessListener,
		FileDownloadTask_addOnCanceledListener,
		FileDownloadTask_removeOnCanceledListener,
		FileDownloadTask_cancel,
		FileDownloadTask_getException,
		FileDownloadTask_getSnapshot,
		UploadTask_pause,
		UploadTask_resume,
		UploadTask_addOnCompleteListener,
		UploadTask_removeOnCompleteListener,
		UploadTask_addOnFailureListener,
		UploadTask_removeOnFailureListener,
		UploadTask_addOnPausedListener,
		UploadTask_removeOnPausedListener,
		UploadTask_addOnProgressListener,
		UploadTask_removeOnProgressListener,
		UploadTask_addOnSuccessListener,
		UploadTask_removeOnSuccessListener,
		UploadTask_addOnCanceledListener,
		UploadTask_removeOnCanceledListener,
		UploadTask_cancel,
		UploadTask_getException,
		UploadTask_getSnapshot
	}

	/**
	 * Assigned only by initFirebaseStorage, from FirebaseStorage.getInstance(), and used for the
	 * retry settings and for creating root references.
	 */
	private FirebaseStorage _storage;
	/**
	 * Handle table for references. getReference, getReferenceFromUrl, child, getParent, getRoot
	 * and every metadata conversion append here, and the appended position is the handle handed
	 * out. Nothing is removed except by clear, so existing positions never shift.
	 */
	private ArrayList<StorageReference> _storageReferences;
	/**
	 * Upload tasks from putFile, putBytes and getActiveUploadTasks; a task's position here is the
	 * id written into its snapshot JSON and the uploadTaskRef in listener payloads.
	 */
	private ArrayList<UploadTask> _uploadTasks;
	/**
	 * Download tasks from getFile and getActiveDownloadTasks, indexed the same way as the upload
	 * list.
	 */
	private ArrayList<FileDownloadTask> _fileDownloadTasks;
	/**
	 * Failure and canceled listeners for both task kinds share these two lists, so their handles
	 * form one sequence; for example, an upload failure listener added first gets 0 and a download
	 * failure listener added next gets 1.
	 */
	private ArrayList<OnFailureListener> _failureListeners;
	private ArrayList<OnCanceledListener> _canceledListeners;

	/**
	 * Each added listener object is kept so the remove commands can hand Firebase the exact
	 * instance that was attached. Removing it from a task leaves the entry here, so later handles
	 * keep their positions.
	 */
	private ArrayList<OnCompleteListener<FileDownloadTask.TaskSnapshot>> _completeListeners_FileDownloadTask;
	private ArrayList<OnPausedListener<FileDownloadTask.TaskSnapshot>> _pausedListeners_FileDownloadTask;
	private ArrayList<OnProgressListener<FileDownloadTask.TaskSnapshot>> _progressListeners_FileDownloadTask;
	private ArrayList<OnSuccessListener<FileDownloadTask.TaskSnapshot>> _successListeners_FileDownloadTask;
	private ArrayList<OnCompleteListener<UploadTask.TaskSnapshot>> _completeListeners_UploadTask;
	private ArrayList<OnPausedListener<UploadTask.TaskSnapshot>> _pausedListeners_UploadTask;
	private ArrayList<OnProgressListener<UploadTask.TaskSnapshot>> _progressListeners_UploadTask;
	private ArrayList<OnSuccessListener<UploadTask.TaskSnapshot>> _successListeners_UploadTask;


	/**
	 * Shows a "DEMO ANE!" alert unless a demo ANE is present or this library is registered.
	 */
	private void showTestVersionDialog() {
		if (com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() || com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(Constants.ANE_NAME)) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle("DEMO ANE!");
		builder.setMessage("The library '" + Constants.ANE_NAME + "' is not registered!");
		// Not cancelable, so back presses and outside taps do not close it; only the OK button
		// dismisses it.
		builder.setCancelable(false);
		builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject r = null;
		// The remaining args are read by position, and their meaning depends on the command; for
		// example, args[1] is usually a reference or task handle.
		final String METHOD_NAME = Conversions.AirToJava_String(args[0]);

		// Refreshed before the switch so showTestVersionDialog has a current activity even on the
		// first call.
		_activity = context.getActivity();

		// valueOf throws IllegalArgumentException for a name with no matching constant, so an
		// unknown command leaves call with that exception before any case runs.
		switch (commands.valueOf(METHOD_NAME)) {
			case isTestVersion:
				showTestVersionDialog();
				break;

			case initFirebaseStorage:
				// Running init again replaces every list with a new empty one, so all handles
				// issued earlier stop resolving.
				_storage = FirebaseStorage.getInstance();
				_storageReferences = new ArrayList<>();
				_uploadTasks = new ArrayList<>();
				_fileDownloadTasks = new ArrayList<>();
				_failureListeners = new ArrayList<>();
				_canceledListeners = new ArrayList<>();

				_completeListeners_FileDownloadTask = new ArrayList<>();
				_pausedListeners_FileDownloadTask = new ArrayList<>();
				_progressListeners_FileDownloadTask = new ArrayList<>();
				_successListeners_FileDownloadTask = new ArrayList<>();

				_completeListeners_UploadTask = new ArrayList<>();
				_pausedListeners_UploadTask = new ArrayList<>();
				_progressListeners_UploadTask = new ArrayList<>();
				_successListeners_UploadTask = new ArrayList<>();

				toTrace("init");

				break;

			case cleanAllReferences:
				// Lists are emptied, not replaced. Listeners already attached to running Firebase
				// tasks stay attached and keep dispatching events carrying their old handles.
				_storageReferences.clear();
				_uploadTasks.clear();
				_fileDownloadTasks.clear();
				_failureListeners.clear();
				_canceledListeners.clear();

				_completeListeners_FileDownloadTask.clear();
				_pausedListeners_FileDownloadTask.clear();
				_progressListeners_FileDownloadTask.clear();
				_successListeners_FileDownloadTask.clear();

				_completeListeners_UploadTask.clear();
				_pausedListeners_UploadTask.clear();
				_progressListeners_UploadTask.clear();
				_successListeners_UploadTask.clear();
				break;

			case getMaxDownloadRetryTimeMillis:
				// Firebase keeps the retry limit as a long in milliseconds; it is sent to AIR as a
				// double.
				r = Conversions.JavaToAir_Double(_storage.getMaxDownloadRetryTimeMillis());
				break;

			case setMaxDownloadRetryTimeMillis:
				// The cast truncates toward zero, so 1500.9 from AIR becomes a 1500 ms limit.
				_storage.setMaxDownloadRetryTimeMillis((long) Conversions.AirToJava_Double(args[1]));
				break;

			case getMaxOperationRetryTimeMillis:
				r = Conversions.JavaToAir_Double(_storage.getMaxOperationRetryTimeMillis());
				break;

			case setMaxOperationRetryTimeMillis:
				_storage.setMaxOperationRetryTimeMillis((long) Conversions.AirToJava_Double(args[1]));
				break;

			case getMaxUploadRetryTimeMillis:
				r = Conversions.JavaToAir_Double(_storage.getMaxUploadRetryTimeMillis());
				break;

			case setMaxUploadRetryTimeMillis:
				_storage.setMaxUploadRetryTimeMillis((long) Conversions.AirToJava_Double(args[1]));
				break;

			case getReference:
				// getReference appends one entry, so the new handle is size minus one; with three
				// references stored after the append, the handle is 2.
				getReference(Conversions.AirToJava_String(args[1]));
				r = Conversions.JavaToAir_Integer(_storageReferences.size() - 1);
				break;

			case getReferenceFromUrl:
				// Unlike getReference, the string goes straight to Firebase without an empty
				// check, and Firebase parses it as a full storage URL.
				_storageReferences.add(_storage.getReferenceFromUrl(Conversions.AirToJava_String(args[1])));
				r = Conversions.JavaToAir_Integer(_storageReferences.size() - 1);
				break;

			case StorageReference_child:
				r = Conversions.JavaToAir_Integer(
						StorageReference_child(
								findStorageRef(Conversions.AirToJava_Integer(args[1])),
								Conversions.AirToJava_String(args[2])
						)
				);
				break;

			case StorageReference_getParent:
				StorageReference parent = findStorageRef(Conversions.AirToJava_Integer(args[1])).getParent();
				// getParent returns null at the bucket root, and -1 is returned then because no
				// list position is negative.
				if (parent != null) {
					_storageReferences.add(parent);
					r = Conversions.JavaToAir_Integer(_storageReferences.size() - 1);
				}
				else {
					r = Conversions.JavaToAir_Integer(-1);
				}

				break;

			case StorageReference_getRoot:
				// A new entry is appended even when ref is already the root, so repeated calls
				// yield different handles for the same location.
				StorageReference ref = findStorageRef(Conversions.AirToJava_Integer(args[1]));
				_storageReferences.add(ref.getRoot());
				r = Conversions.JavaToAir_Integer(_storageReferences.size() - 1);
				break;

			case StorageReference_delete:
				StorageReference_delete(Conversions.AirToJava_Integer(args[1]));
				break;

			case StorageReference_getActiveDownloadTasks:
				// The JSON array text holds one snapshot per active task, and each object's id is
				// the handle just assigned to that task.
				r = Conversions.JavaToAir_String(
						StorageReference_getActiveDownloadTasks(
								findStorageRef(Conversions.AirToJava_Integer(args[1]))
						).toString()
				);

				break;

			case StorageReference_getActiveUploadTasks:
				r = Conversions.JavaToAir_String(
						StorageReference_getActiveUploadTasks(
								findStorageRef(Conversions.AirToJava_Integer(args[1]))
						).toString()
				);

				break;

			case StorageReference_getBucket:
				r = Conversions.JavaToAir_String(findStorageRef(Conversions.AirToJava_Integer(args[1])).getBucket());

				break;

			case StorageReference_getBytes:
				// Only starts the download. Bytes arrive later through GET_BYTES_SUCCESS, and the
				// size limit crosses as a double that is truncated to long.
				StorageReference_getBytes(
						Conversions.AirToJava_Integer(args[1]),
						(long) Conversions.AirToJava_Double(args[2])
				);

				break;

			case StorageReference_putBytes:
				// args[2] is Base64 without line breaks and is decoded to raw bytes; args[3] is
				// metadata JSON, or an empty string for none. The returned text is the first
				// snapshot, whose id is the new upload handle.
				r = Conversions.JavaToAir_String(
						StorageReference_putBytes(
								findStorageRef(Conversions.AirToJava_Integer(args[1])),
								Base64.decode(Conversions.AirToJava_String(args[2]), Base64.NO_WRAP),
								convertJsonToStorageMetaData(Conversions.AirToJava_String(args[3]))
						).toString()
				);

				break;

			case StorageReference_getDownloadUrl:
				// Result arrives asynchronously as an event; nothing is returned to AIR here, so r
				// stays null.
				StorageReference_getDownloadUrl(Conversions.AirToJava_Integer(args[1]));
				break;

			case StorageReference_getFile:
				// args[2] is a local filesystem path used as the download destination; the new
				// download handle comes back as id in the returned JSON.
				r = Conversions.JavaToAir_String(
						StorageReference_getFile(
								findStorageRef(Conversions.AirToJava_Integer(args[1])),
								new File(Conversions.AirToJava_String(args[2]))
						).toString()
				);
				break;

			case StorageReference_putFile:
				Uri resumeUri = null;
				// An empty args[4] starts a fresh upload. A non-empty value is parsed as a session
				// URI, such as uploadSessionUri from an earlier snapshot, so the upload can
				// resume.
				if (Conversions.AirToJava_String(args[4]).length() > 0) resumeUri = Uri.parse(Conversions.AirToJava_String(args[4]));

				r = Conversions.JavaToAir_String(
						StorageReference_putFile(
								findStorageRef(Conversions.AirToJava_Integer(args[1])),
								Uri.fromFile(new File(Conversions.AirToJava_String(args[2]))),
								convertJsonToStorageMetaData(Conversions.AirToJava_String(args[3])),
								resumeUri
						).toString()
				);

				break;

			case StorageReference_getMetadata:
				// Result is dispatched later as METADATA_GET_SUCCESS or METADATA_GET_FAILED, keyed
				// by the reference handle.
				StorageReference_getMetadata(Conversions.AirToJava_Integer(args[1]));
				break;

			case StorageReference_updateMetadata:
				// args[2] uses the same metadata JSON format as putBytes and putFile; an empty or
				// unparseable string becomes null here.
				StorageReference_updateMetadata(
						Conversions.AirToJava_Integer(args[1]),
						convertJsonToStorageMetaData(Conversions.AirToJava_String(args[2]))
				);

				break;

			case StorageReference_getName:
				r = Conversions.JavaToAir_String(findStorageRef(Conversions.AirToJava_Integer(args[1])).getName());
				break;

			case StorageReference_getPath:
				r = Conversions.JavaToAir_String(findStorageRef(Conversions.AirToJava_Integer(args[1])).getPath());
				break;

			case StorageReference_list:
				// args[2] caps the page size, and args[3] is an empty string for the first page or
				// the pageToken from an earlier list result.
				StorageReference_list(
						Conversions.AirToJava_Integer(args[1]),
						Conversions.AirToJava_Integer(args[2]),
						Conversions.AirToJava_String(args[3])
				);
				break;

			case StorageReference_listAll:
				StorageReference_listAll(Conversions.AirToJava_Integer(args[1]));
				break;

			case FileDownloadTask_pause:
				// pause and resume report whether Firebase accepted the state change, and that
				// boolean is passed straight back.
				r = Conversions.JavaToAir_Boolean(findFileDownloadTask(Conversions.AirToJava_Integer(args[1])).pause());
				break;

			case FileDownloadTask_resume:
				r = Conversions.JavaToAir_Boolean(findFileDownloadTask(Conversions.AirToJava_Integer(args[1])).resume());
				break;

			case FileDownloadTask_addOnCompleteListener:
				// The returned listener handle is what AIR later passes as args[2] to the matching
				// remove command.
				r = Conversions.JavaToAir_Integer(
								FileDownloadTask_addOnCompleteListener(
										Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case FileDownloadTask_removeOnCompleteListener:
				// Looks up the listener by handle so the same object that was added is removed;
				// the entry stays in the list and its handle is not reused.
				findFileDownloadTask(Conversions.AirToJava_Integer(args[1])).removeOnCompleteListener(
								findCompleteListener_FileDownloadTask(
										Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case FileDownloadTask_addOnFailureListener:
				r = Conversions.JavaToAir_Integer(
								FileDownloadTask_addOnFailureListener(
										Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case FileDownloadTask_removeOnFailureListener:
				// Failure handles come from the list shared with uploads, so the handle is only
				// meaningful with the task it was registered on.
				findFileDownloadTask(Conversions.AirToJava_Integer(args[1])).removeOnFailureListener(
								findFailureListener(
										Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case FileDownloadTask_addOnPausedListener:
				r = Conversions.JavaToAir_Integer(
								FileDownloadTask_addOnPausedListener(
										Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case FileDownloadTask_removeOnPausedListener:
				findFileDownloadTask(Conversions.AirToJava_Integer(args[1])).removeOnPausedListener(
								findPausedListener_FileDownloadTask(
										Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case FileDownloadTask_addOnProgressListener:
				r = Conversions.JavaToAir_Integer(
								FileDownloadTask_addOnProgressListener(
										Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case FileDownloadTask_removeOnProgressListener:
				findFileDownloadTask(Conversions.AirToJava_Integer(args[1])).removeOnProgressListener(
								findProgressListener_FileDownloadTask(
										Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case FileDownloadTask_addOnSuccessListener:
				r = Conversions.JavaToAir_Integer(
								FileDownloadTask_addOnSuccessListener(
										Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case FileDownloadTask_removeOnSuccessListener:
				findFileDownloadTask(Conversions.AirToJava_Integer(args[1])).removeOnSuccessListener(
								findSuccessListener_FileDownloadTask(
										Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case FileDownloadTask_addOnCanceledListener:
				r = Conversions.JavaToAir_Integer(
								FileDownloadTask_addOnCanceledListener(
										Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case FileDownloadTask_removeOnCanceledListener:
				findFileDownloadTask(Conversions.AirToJava_Integer(args[1])).removeOnCanceledListener(
								findCanceledListener(
										Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case FileDownloadTask_cancel:
				// cancel returns whether Firebase accepted the cancellation; canceled listeners
				// fire asynchronously afterwards.
				r = Conversions.JavaToAir_Boolean(findFileDownloadTask(Conversions.AirToJava_Integer(args[1])).cancel());
				break;

			case FileDownloadTask_getException:
				FileDownloadTask task = findFileDownloadTask(Conversions.AirToJava_Integer(args[1]));
				// An empty string stands for no exception, so AIR always receives a string here.
				if (task.getException() != null) {
					r = Conversions.JavaToAir_String(task.getException().toString());
				} else {
					r = Conversions.JavaToAir_String("");
				}
				break;

			case FileDownloadTask_getSnapshot:
				r = Conversions.JavaToAir_String(
						convertFileDownloadTaskToJsonObject(
								findFileDownloadTask(Conversions.AirToJava_Integer(args[1])).getSnapshot(),
								Conversions.AirToJava_Integer(args[1])
						).toString()
				);
				break;

			case UploadTask_pause:
				r = Conversions.JavaToAir_Boolean(findUploadTask(Conversions.AirToJava_Integer(args[1])).pause());
				break;

			case UploadTask_resume:
				r = Conversions.JavaToAir_Boolean(findUploadTask(Conversions.AirToJava_Integer(args[1])).resume());
				break;

			case UploadTask_addOnCompleteListener:
				r = Conversions.JavaToAir_Integer(
								UploadTask_addOnCompleteListener(
										Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case UploadTask_removeOnCompleteListener:
				findUploadTask(Conversions.AirToJava_Integer(args[1])).removeOnCompleteListener(
								findCompleteListener_UploadTask(
										Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case UploadTask_addOnFailureListener:
				r = Conversions.JavaToAir_Integer(
								UploadTask_addOnFailureListener(
										Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case UploadTask_removeOnFailureListener:
				findUploadTask(Conversions.AirToJava_Integer(args[1])).removeOnFailureListener(
								findFailureListener(
										Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case UploadTask_addOnPausedListener:
				r = Conversions.JavaToAir_Integer(
								UploadTask_addOnPausedListener(
										Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case UploadTask_removeOnPausedListener:
				findUploadTask(Conversions.AirToJava_Integer(args[1])).removeOnPausedListener(
								findPausedListener_UploadTask(
										Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case UploadTask_addOnProgressListener:
				r = Conversions.JavaToAir_Integer(
								UploadTask_addOnProgressListener(
										Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case UploadTask_removeOnProgressListener:
				findUploadTask(Conversions.AirToJava_Integer(args[1])).removeOnProgressListener(
								findProgressListener_UploadTask(
								Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case UploadTask_addOnSuccessListener:
				r = Conversions.JavaToAir_Integer(
								UploadTask_addOnSuccessListener(
										Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case UploadTask_removeOnSuccessListener:
				findUploadTask(Conversions.AirToJava_Integer(args[1])).removeOnSuccessListener(
								findSuccessListener_UploadTask(
										Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case UploadTask_addOnCanceledListener:
				r = Conversions.JavaToAir_Integer(
								UploadTask_addOnCanceledListener(
								Conversions.AirToJava_Integer(args[1])
								)
				);
				break;

			case UploadTask_removeOnCanceledListener:
				findUploadTask(Conversions.AirToJava_Integer(args[1])).removeOnCanceledListener(
								findCanceledListener(
										Conversions.AirToJava_Integer(args[2])
								)
				);
				break;

			case UploadTask_cancel:
				r = Conversions.JavaToAir_Boolean(findUploadTask(Conversions.AirToJava_Integer(args[1])).cancel());
				break;

			case UploadTask_getException:
				UploadTask uploadTask = findUploadTask(Conversions.AirToJava_Integer(args[1]));
				if (uploadTask.getException() != null) {
					r = Conversions.JavaToAir_String(uploadTask.getException().toString());
				} else {
					r = Conversions.JavaToAir_String("");
				}
				break;

			case UploadTask_getSnapshot:
				// Same as the download snapshot, but the upload JSON also carries metadata and,
				// when present, uploadSessionUri.
				r = Conversions.JavaToAir_String(
						convertUploadTaskToJsonObject(
								findUploadTask(Conversions.AirToJava_Integer(args[1])).getSnapshot(),
								Conversions.AirToJava_Integer(args[1])
						).toString());

				break;

			default:
				break;
		}

		return r;
	}

	/**
	 * Appends the child and returns its position; with four references stored before the call, the
	 * child gets handle 4.
	 */
	private int StorageReference_child(StorageReference sr, String s) {
		StorageReference reference = sr.child(s);
		_storageReferences.add(reference);
		return _storageReferences.size() - 1;
	}

	/**
	 * Registers a success listener on an upload task and returns the listener's handle. The handle
	 * is the list size read before the add, which equals the new entry's position; with two
	 * listeners stored, it is 2. The event payload is the handle, "|||", then snapshot JSON whose
	 * id holds the task handle.
	 */
	private int UploadTask_addOnSuccessListener(final int uploadTaskRef) {
		UploadTask task = findUploadTask(uploadTaskRef);
		final int _indexOfMyList = _successListeners_UploadTask.size();

		OnSuccessListener<UploadTask.TaskSnapshot> successListener = taskSnapshot -> {
			MyExtension.toDispatch(
					Constants.TASK_SUCCESS,
					_indexOfMyList
							+ "|||"
							+ convertUploadTaskToJsonObject(taskSnapshot, uploadTaskRef).toString()
			);
		};

		_successListeners_UploadTask.add(successListener);
		// The same object goes into both the list and the task, which is what allows the remove
		// command to detach it later.
		task.addOnSuccessListener(successListener);
		return _indexOfMyList;
	}

	/**
	 * Each progress event builds fresh snapshot JSON. Metadata conversion appends the snapshot's
	 * reference when it has one, so every progress event can add an entry to _storageReferences.
	 */
	private int UploadTask_addOnProgressListener(final int uploadTaskRef) {
		UploadTask task = findUploadTask(uploadTaskRef);
		final int _indexOfMyList = _progressListeners_UploadTask.size();

		OnProgressListener<UploadTask.TaskSnapshot> progressListener = taskSnapshot -> {
			MyExtension.toDispatch(
					Constants.TASK_PROGRESS,
					_indexOfMyList
							+ "|||"
							+ convertUploadTaskToJsonObject(taskSnapshot, uploadTaskRef).toString()
			);
		};
		_progressListeners_UploadTask.add(progressListener);
		task.addOnProgressListener(progressListener);
		return _indexOfMyList;
	}

	/**
	 * The complete listener runs once the task finishes, whether it succeeded or not. On success
	 * the JSON holds a task snapshot under "task"; otherwise it holds the error message under
	 * "error". For example, payload "0|||3|||{"task":{...}}" is listener 0 on upload 3.
	 */
	private int UploadTask_addOnCompleteListener(final int uploadTaskRef) {
		UploadTask task = findUploadTask(uploadTaskRef);
		final int _indexOfMyList = _completeListeners_UploadTask.size();

		OnCompleteListener<UploadTask.TaskSnapshot> completeListener = completedTask -> {
			try {
				JSONObject obj = new JSONObject();

				if (completedTask.isSuccessful()) {
					obj.put("task", convertUploadTaskToJsonObject(completedTask.getResult(), uploadTaskRef));
				} else {
					// requireNonNull throws when a failed task reports no exception; the catch
					// below then traces the message and no complete event is sent.
					obj.put("error", Objects.requireNonNull(completedTask.getException()).getMessage());
				}

				MyExtension.toDispatch(
						Constants.TASK_COMPLETE,
						_indexOfMyList
								+ "|||"
								+ uploadTaskRef
								+ "|||"
								+ obj.toString()
				);

			} catch (Exception e) {
				// JSON or dispatch errors are only traced, and AIR receives no event for this
				// completion.
				toTrace(e.getMessage());
			}

		};
		_completeListeners_UploadTask.add(completeListener);
		task.addOnCompleteListener(completeListener);
		return _indexOfMyList;
	}

	private int UploadTask_addOnPausedListener(final int uploadTaskRef) {
		UploadTask task = findUploadTask(uploadTaskRef);
		final int _indexOfMyList = _pausedListeners_UploadTask.size();

		OnPausedListener<UploadTask.TaskSnapshot> pausedListener = taskSnapshot -> {
			MyExtension.toDispatch(
					Constants.TASK_PAUSED,
					_indexOfMyList
							+ "|||"
							+ convertUploadTaskToJsonObject(taskSnapshot, uploadTaskRef).toString()
			);
		};
		_pausedListeners_UploadTask.add(pausedListener);
		task.addOnPausedListener(pausedListener);
		return _indexOfMyList;
	}

	/**
	 * Canceled events carry only the listener handle and the task handle, with no snapshot JSON.
	 */
	private int UploadTask_addOnCanceledListener(final int uploadTaskRef) {
		UploadTask task = findUploadTask(uploadTaskRef);
		// The handle is taken from the canceled list shared with download tasks.
		final int _indexOfMyList = _canceledListeners.size();

		OnCanceledListener canceledListener = () -> MyExtension.toDispatch(
				Constants.TASK_CANCELED,
				_indexOfMyList + "|||" + uploadTaskRef
		);

		_canceledListeners.add(canceledListener);
		task.addOnCanceledListener(canceledListener);
		return _indexOfMyList;
	}

	/**
	 * The exception is cast to StorageException to read its error code. The payload is listener
	 * handle, task handle, code and message, in that order.
	 */
	private int UploadTask_addOnFailureListener(final int uploadTaskRef) {
		UploadTask task = findUploadTask(uploadTaskRef);
		final int _indexOfMyList = _failureListeners.size();

		OnFailureListener failureListener = e -> {
			StorageException t = (StorageException) e;
			MyExtension.toDispatch(
					Constants.TASK_FAILED,
					_indexOfMyList
							+ "|||"
							+ uploadTaskRef
							+ "|||"
							+ t.getErrorCode()
							+ "|||"
							+ t.getMessage()
			);
		};
		_failureListeners.add(failureListener);
		task.addOnFailureListener(failureListener);
		return _indexOfMyList;
	}

	/**
	 * id is the download task handle; it reappears as the id field of the snapshot JSON in every
	 * success payload.
	 */
	private int FileDownloadTask_addOnSuccessListener(final int id) {
		FileDownloadTask task = findFileDownloadTask(id);
		final int _indexOfMyList = _successListeners_FileDownloadTask.size();

		OnSuccessListener<FileDownloadTask.TaskSnapshot> successListener = taskSnapshot -> {
			MyExtension.toDispatch(
					Constants.TASK_SUCCESS,
					_indexOfMyList
							+ "|||"
							+ convertFileDownloadTaskToJsonObject(taskSnapshot, id).toString()
			)					;
		};
		_successListeners_FileDownloadTask.add(successListener);
		task.addOnSuccessListener(successListener);
		return _indexOfMyList;
	}

	/**
	 * Progress events repeat while bytes arrive, each with the listener handle and a fresh
	 * snapshot of bytesTransferred and bytesTotal.
	 */
	private int FileDownloadTask_addOnProgressListener(final int id) {
		FileDownloadTask task = findFileDownloadTask(id);
		final int _indexOfMyList = _progressListeners_FileDownloadTask.size();

		OnProgressListener<FileDownloadTask.TaskSnapshot> progressListener = taskSnapshot -> {
			MyExtension.toDispatch(
					Constants.TASK_PROGRESS,
					_indexOfMyList
							+ "|||"
							+ convertFileDownloadTaskToJsonObject(taskSnapshot, id).toString()
			);
		};
		_progressListeners_FileDownloadTask.add(progressListener);
		task.addOnProgressListener(progressListener);
		return _indexOfMyList;
	}

	/**
	 * Mirrors the upload complete listener: success puts a snapshot under "task", failure puts the
	 * message under "error", and the payload also names the download handle.
	 */
	private int FileDownloadTask_addOnCompleteListener(final int id) {
		FileDownloadTask task = findFileDownloadTask(id);
		final int _indexOfMyList = _completeListeners_FileDownloadTask.size();

		OnCompleteListener<FileDownloadTask.TaskSnapshot> completeListener = completedTask -> {
			try {
				JSONObject obj = new JSONObject();

				if (completedTask.isSuccessful()) {
					obj.put("task", convertFileDownloadTaskToJsonObject(completedTask.getResult(), id));
				} else {
					// A failed task with no exception makes requireNonNull throw, and the catch
					// then only traces.
					obj.put("error", Objects.requireNonNull(completedTask.getException()).getMessage());
				}

				MyExtension.toDispatch(
						Constants.TASK_COMPLETE,
						_indexOfMyList + "|||" + id + "|||" + obj.toString()
				);
			} catch (Exception e) {
				toTrace(e.getMessage());
			}
		};
		_completeListeners_FileDownloadTask.add(completeListener);
		task.addOnCompleteListener(completeListener);
		return _indexOfMyList;
	}

	/**
	 * Paused events carry the listener handle and the snapshot at the moment of pausing.
	 */
	private int FileDownloadTask_addOnPausedListener(final int id) {
		FileDownloadTask task = findFileDownloadTask(id);
		final int _indexOfMyList = _pausedListeners_FileDownloadTask.size();

		OnPausedListener<FileDownloadTask.TaskSnapshot> pausedListener = taskSnapshot -> {
			MyExtension.toDispatch(
					Constants.TASK_PAUSED,
					_indexOfMyList
							+ "|||"
							+ convertFileDownloadTaskToJsonObject(taskSnapshot, id).toString()
			);
		};
		_pausedListeners_FileDownloadTask.add(pausedListener);
		task.addOnPausedListener(pausedListener);
		return _indexOfMyList;
	}

	private int FileDownloadTask_addOnCanceledListener(final int id) {
		// Traces when the listener is registered and again when it fires, so both steps show up in
		// the trace log.
		toTrace("FileDownloadTask_addOnCanceledListener");
		FileDownloadTask task = findFileDownloadTask(id);
		final int _indexOfMyList = _canceledListeners.size();

		OnCanceledListener canceledListener = () -> {
			toTrace("FileDownloadTask_addOnCanceledListener onCanceled");
			MyExtension.toDispatch(
					Constants.TASK_CANCELED,
					_indexOfMyList
							+ "|||"
							+ id
			);
		};

		_canceledListeners.add(canceledListener);
		task.addOnCanceledListener(canceledListener);
		return _indexOfMyList;
	}

	/**
	 * Same payload layout as the upload failure listener, with the download handle in the second
	 * field.
	 */
	private int FileDownloadTask_addOnFailureListener(final int id) {
		FileDownloadTask task = findFileDownloadTask(id);
		final int _indexOfMyList = _failureListeners.size();

		OnFailureListener failureListener = e -> {
			StorageException t = (StorageException) e;
			MyExtension.toDispatch(
					Constants.TASK_FAILED,
					_indexOfMyList
							+ "|||"
							+ id
							+ "|||"
							+ t.getErrorCode()
							+ "|||"
							+ t.getMessage()
			);
		};
		_failureListeners.add(failureListener);
		task.addOnFailureListener(failureListener);
		return _indexOfMyList;
	}

	/**
	 * On success the payload is the reference handle plus the metadata JSON Firebase returns; on
	 * failure it is the handle, the StorageException code and the message.
	 */
	private void StorageReference_updateMetadata(final int id, StorageMetadata metadata) {
		// No metadata changes nothing, as an update with every field unset.
		findStorageRef(id).updateMetadata(metadata != null ? metadata : new StorageMetadata.Builder().build())
				.addOnSuccessListener(storageMetadata ->
						MyExtension.toDispatch(
								Constants.METADATA_UPDATE_SUCCESS,
								id + "|||" + convertStorageMetaDataToJson(storageMetadata).toString()
						)
				)
				.addOnFailureListener(e -> {
					StorageException t = (StorageException) e;
					MyExtension.toDispatch(
							Constants.METADATA_UPDATE_FAILED,
							id + "|||" + t.getErrorCode() + "|||" + t.getMessage()
					);
				});
	}

	/**
	 * Fetches metadata asynchronously. Converting the result appends its reference, so the JSON's
	 * ref field is a fresh handle.
	 */
	private void StorageReference_getMetadata(final int id) {
		findStorageRef(id).getMetadata()
				.addOnSuccessListener(storageMetadata ->
						MyExtension.toDispatch(
								Constants.METADATA_GET_SUCCESS,
								id + "|||" + convertStorageMetaDataToJson(storageMetadata).toString()
						)
				)
				.addOnFailureListener(e -> {
					StorageException t = (StorageException) e;
					MyExtension.toDispatch(
							Constants.METADATA_GET_FAILED,
							id + "|||" + t.getErrorCode() + "|||" + t.getMessage()
					);
				});
	}

	/**
	 * Chooses the overload by what is given: a resume URI wins and passes metadata even when it is
	 * null, then metadata alone, then a plain upload. The task is appended and its first snapshot
	 * is returned; with an empty upload list, id is 0.
	 */
	private JSONObject StorageReference_putFile(StorageReference sr, Uri uri, StorageMetadata metadata, Uri lastSessionUri) {
		UploadTask task;
		if (lastSessionUri != null) {
			task = sr.putFile(uri, metadata, lastSessionUri);
		} else if (metadata != null) {
			task = sr.putFile(uri, metadata);
		} else {
			task = sr.putFile(uri);
		}

		_uploadTasks.add(task);
		int uploadTaskIndex = _uploadTasks.size() - 1;

		JSONObject obj = convertUploadTaskToJsonObject(task.getSnapshot(), uploadTaskIndex);
		return obj;
	}

	/**
	 * Starts writing the object to the given file, appends the task, and returns its initial
	 * snapshot with id set to the new download handle.
	 */
	private JSONObject StorageReference_getFile(StorageReference sr, File file) {
		FileDownloadTask dTask = sr.getFile(file);
		_fileDownloadTasks.add(dTask);
		int fileDownloadTaskIndex = _fileDownloadTasks.size() - 1;
		JSONObject obj = convertFileDownloadTaskToJsonObject(dTask.getSnapshot(), fileDownloadTaskIndex);
		return obj;
	}

	/**
	 * Success payload is the reference handle and the URI string; failure payload is the handle,
	 * error code and message.
	 */
	private void StorageReference_getDownloadUrl(final int id) {
		findStorageRef(id).getDownloadUrl()
				.addOnSuccessListener(uri -> MyExtension.toDispatch(
						Constants.GET_DOWNLOAD_URL_SUCCESS,
						id + "|||" + uri.toString()
				))
				.addOnFailureListener(e -> {
					StorageException t = (StorageException) e;
					MyExtension.toDispatch(
							Constants.GET_DOWNLOAD_URL_FAILED,
							id + "|||" + t.getErrorCode() + "|||" + t.getMessage()
					);
				});
	}

	/**
	 * An empty pageToken lists from the start. On success the payload is the reference handle plus
	 * JSON holding item paths, prefix paths and the next pageToken. The event names are literal
	 * strings, not Constants.
	 */
	private void StorageReference_list(final int id, int maxResults, String pageToken) {
		StorageReference sr = findStorageRef(id);
		Task<ListResult> task;
		if (pageToken.equals("")) {
			task = sr.list(maxResults);
		} else {
			task = sr.list(maxResults, pageToken);
		}

		task.addOnSuccessListener(listResult -> {
			JSONObject obj = new JSONObject();
			JSONArray items = new JSONArray();
			JSONArray prefixes = new JSONArray();

			for (StorageReference item : listResult.getItems()) {
				items.put(item.getPath());
			}

			for (StorageReference prefix : listResult.getPrefixes()) {
				prefixes.put(prefix.getPath());
			}

			try {
				obj.put("items", items);
				obj.put("prefixes", prefixes);
				// getPageToken is null on the last page, and org.json's put with a null value
				// removes the key, so the final page's JSON has no pageToken field.
				obj.put("pageToken", listResult.getPageToken());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			MyExtension.toDispatch(
					"onListFilesSuccess",
					id + "|||" + obj.toString()
			);
		}).addOnFailureListener(e -> {
			StorageException t = (StorageException) e;
			MyExtension.toDispatch(
					"onListFilesFailure",
					id + "|||" + t.getErrorCode() + "|||" + t.getMessage()
			);
		});
	}

	/**
	 * Same payload shape as list but under its own event names. listAll fetches every page itself,
	 * so no token is taken, and the result has no pageToken.
	 */
	private void StorageReference_listAll(final int id) {
		StorageReference sr = findStorageRef(id);
		Task<ListResult> task = sr.listAll();

		task.addOnSuccessListener(listResult -> {
			JSONObject obj = new JSONObject();
			JSONArray items = new JSONArray();
			JSONArray prefixes = new JSONArray();

			for (StorageReference item : listResult.getItems()) {
				items.put(item.getPath());
			}

			for (StorageReference prefix : listResult.getPrefixes()) {
				prefixes.put(prefix.getPath());
			}

			try {
				obj.put("items", items);
				obj.put("prefixes", prefixes);
				obj.put("pageToken", listResult.getPageToken());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			MyExtension.toDispatch(
					"onListAllFilesSuccess",
					id + "|||" + obj.toString()
			);
		}).addOnFailureListener(e -> {
			StorageException t = (StorageException) e;
			MyExtension.toDispatch(
					"onListAllFilesFailure",
					id + "|||" + t.getErrorCode() + "|||" + t.getMessage()
			);
		});
	}

	/**
	 * Uploads the bytes, with metadata when given. The task is appended, and its initial snapshot
	 * is returned with id set to the new upload handle.
	 */
	private JSONObject StorageReference_putBytes(StorageReference sr, byte[] data, StorageMetadata metadata) {
		UploadTask task;
		if (metadata != null) {
			task = sr.putBytes(data, metadata);
		} else {
			task = sr.putBytes(data);
		}

		_uploadTasks.add(task);
		int uploadTaskIndex = _uploadTasks.size() - 1;
		JSONObject obj = convertUploadTaskToJsonObject(task.getSnapshot(), uploadTaskIndex);
		return obj;
	}

	/**
	 * On success the bytes go to AIR as Base64 without line breaks. Firebase fails the task when
	 * the object is larger than maxDownloadSizeBytes, and that failure is reported through
	 * GET_BYTES_FAILED.
	 */
	private void StorageReference_getBytes(final int id, long maxDownloadSizeBytes) {
		findStorageRef(id).getBytes(maxDownloadSizeBytes)
				.addOnSuccessListener(bytes ->
						MyExtension.toDispatch(
								Constants.GET_BYTES_SUCCESS,
								id + "|||" + Base64.encodeToString(bytes, Base64.NO_WRAP)
						))
				.addOnFailureListener(e -> {
					StorageException t = (StorageException) e;
					MyExtension.toDispatch(
							Constants.GET_BYTES_FAILED,
							id + "|||" + t.getErrorCode() + "|||" + t.getMessage()
					);
				});
	}

	/**
	 * Every call appends each task still active on the reference, so calling twice gives two
	 * handles for each task that remains running.
	 */
	private JSONArray StorageReference_getActiveUploadTasks(StorageReference sr) {
		JSONArray tasks = new JSONArray();
		for (UploadTask task : sr.getActiveUploadTasks()) {
			_uploadTasks.add(task);
			int uploadTaskIndex = _uploadTasks.size() - 1;
			JSONObject obj = convertUploadTaskToJsonObject(task.getSnapshot(), uploadTaskIndex);
			tasks.put(obj);
		}
		return tasks;
	}

	/**
	 * Same as the upload version: each returned download task gets a new handle, which is its id
	 * in the JSON array.
	 */
	private JSONArray StorageReference_getActiveDownloadTasks(StorageReference sr) {
		JSONArray tasks = new JSONArray();
		for (FileDownloadTask task : sr.getActiveDownloadTasks()) {
			_fileDownloadTasks.add(task);
			int fileDownloadTaskIndex = _fileDownloadTasks.size() - 1;
			JSONObject obj = convertFileDownloadTaskToJsonObject(task.getSnapshot(), fileDownloadTaskIndex);
			tasks.put(obj);
		}
		return tasks;
	}

	/**
	 * Success payload is only the reference handle as text; failure adds the error code and
	 * message.
	 */
	private void StorageReference_delete(final int id) {
		findStorageRef(id).delete()
				.addOnSuccessListener(aVoid -> MyExtension.toDispatch(
						Constants.REFERENCE_DELETE_SUCCESS,
						id + ""
				))
				.addOnFailureListener(e -> {
					StorageException t = (StorageException) e;
					MyExtension.toDispatch(
							Constants.REFERENCE_DELETE_FAILED,
							id + "|||" + t.getErrorCode() + "|||" + t.getMessage()
					);
				});
	}

	/**
	 * An empty path selects the bucket root; any other string is a path relative to the root. The
	 * caller reads the new handle from the list size.
	 */
	private void getReference(String url) {
		if (url.length() < 1) {
			_storageReferences.add(_storage.getReference());
		} else {
			_storageReferences.add(_storage.getReference(url));

		}
	}

	/**
	 * Handles are plain list positions. An out-of-range or negative handle, such as -1 from
	 * getParent, throws IndexOutOfBoundsException out of call.
	 */
	private StorageReference findStorageRef(final int id) {
		return _storageReferences.get(id);
	}

	private FileDownloadTask findFileDownloadTask(final int id) {
		return _fileDownloadTasks.get(id);
	}

	private UploadTask findUploadTask(final int id) {
		return _uploadTasks.get(id);
	}

	private OnFailureListener findFailureListener(final int id) {
		return _failureListeners.get(id);
	}

	private OnCanceledListener findCanceledListener(final int id) {
		return _canceledListeners.get(id);
	}

	private OnPausedListener<FileDownloadTask.TaskSnapshot> findPausedListener_FileDownloadTask(final int id) {
		return _pausedListeners_FileDownloadTask.get(id);
	}

	private OnCompleteListener<FileDownloadTask.TaskSnapshot> findCompleteListener_FileDownloadTask(final int id) {
		return _completeListeners_FileDownloadTask.get(id);
	}

	private OnProgressListener<FileDownloadTask.TaskSnapshot> findProgressListener_FileDownloadTask(final int id) {
		return _progressListeners_FileDownloadTask.get(id);
	}

	private OnSuccessListener<FileDownloadTask.TaskSnapshot> findSuccessListener_FileDownloadTask(final int id) {
		return _successListeners_FileDownloadTask.get(id);
	}

	private OnPausedListener<UploadTask.TaskSnapshot> findPausedListener_UploadTask(final int id) {
		return _pausedListeners_UploadTask.get(id);
	}

	private OnCompleteListener<UploadTask.TaskSnapshot> findCompleteListener_UploadTask(final int id) {
		return _completeListeners_UploadTask.get(id);
	}

	private OnProgressListener<UploadTask.TaskSnapshot> findProgressListener_UploadTask(final int id) {
		return _progressListeners_UploadTask.get(id);
	}

	private OnSuccessListener<UploadTask.TaskSnapshot> findSuccessListener_UploadTask(final int id) {
		return _successListeners_UploadTask.get(id);
	}

	/**
	 * Writes index as id so AIR can match the snapshot to its task handle. Converting the metadata
	 * appends its reference to _storageReferences. uploadSessionUri and lastError appear only when
	 * set. A JSON error is traced and the partly filled object is still returned.
	 */
	private JSONObject convertUploadTaskToJsonObject(UploadTask.TaskSnapshot taskState, int index) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", index);
			obj.put("bytesTransferred", taskState.getBytesTransferred());
			obj.put("bytesTotal", taskState.getTotalByteCount());
			obj.put("metadata", convertStorageMetaDataToJson(taskState.getMetadata()));
			if (taskState.getUploadSessionUri() != null) {
				obj.put("uploadSessionUri", taskState.getUploadSessionUri().toString());
			}

			if (taskState.getError() != null) {
				obj.put("lastError", taskState.getError().toString());
			}
		} catch (Exception e) {
			toTrace("convertUploadTaskToJsonObject: " + e.getLocalizedMessage());
		}
		return obj;
	}

	/**
	 * Download snapshots carry only id, byte counts and an optional lastError; no metadata is
	 * converted, so no reference is appended.
	 */
	private JSONObject convertFileDownloadTaskToJsonObject(FileDownloadTask.TaskSnapshot taskState, int index) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", index);
			obj.put("bytesTransferred", taskState.getBytesTransferred());
			obj.put("bytesTotal", taskState.getTotalByteCount());

			if (taskState.getError() != null) {
				obj.put("lastError", taskState.getError().toString());
			}
		} catch (Exception e) {
			toTrace("convertFileDownloadTaskToJsonObject: " + e.getLocalizedMessage());
		}
		return obj;
	}

	/**
	 * Builds StorageMetadata from the JSON sent by AIR. getString and getJSONArray throw when a
	 * key is missing, so all five string keys and customMetadata must be present. Any exception
	 * leaves the result null, and the callers then upload without metadata.
	 */
	private StorageMetadata convertJsonToStorageMetaData(String json) {
		// An empty string means no metadata was given.
		if (json.length() < 1) return null;
		StorageMetadata storageMetadata = null;

		try {
			JSONObject o = new JSONObject(json);
			StorageMetadata.Builder builder = new StorageMetadata.Builder();

			// An empty string leaves that builder field unset rather than sending an empty value.
			if (o.getString("cacheControl").length() > 0) builder.setCacheControl(o.getString("cacheControl"));
			if (o.getString("contentDisposition").length() > 0) builder.setContentDisposition(o.getString("contentDisposition"));
			if (o.getString("contentEncoding").length() > 0) builder.setContentEncoding(o.getString("contentEncoding"));
			if (o.getString("contentLanguage").length() > 0) builder.setContentLanguage(o.getString("contentLanguage"));
			if (o.getString("contentType").length() > 0) builder.setContentType(o.getString("contentType"));

			// customMetadata is an array of objects whose pairs are all copied; for example,
			// [{"a":"1","b":"2"}] sets both a and b.
			JSONArray customMetadata = o.getJSONArray("customMetadata");
			for (int i = 0; i < customMetadata.length(); i++) {
				JSONObject object = customMetadata.getJSONObject(i);

				for (Iterator<String> it = object.keys(); it.hasNext(); ) {
					String key = it.next();
					builder.setCustomMetadata(key, object.getString(key));
				}
			}

			// Reached only when parsing succeeded, which is why an exception anywhere above leaves
			// null.
			storageMetadata = builder.build();
		} catch (Exception e) {
			toTrace("convertJsonToStorageMetaData: " + e.getMessage());
		}

		return storageMetadata;
	}

	/**
	 * A null argument gives an empty object. Custom metadata becomes an array of one-key objects,
	 * the same shape convertJsonToStorageMetaData reads. The five optional string fields are added
	 * only when non-null.
	 */
	private JSONObject convertStorageMetaDataToJson(StorageMetadata om) {
		JSONObject obj = new JSONObject();

		if (om == null) return obj;

		try {
			Set<String> keySets = om.getCustomMetadataKeys();
			JSONArray arr = new JSONArray();
			for (String key : keySets) {
				JSONObject o = new JSONObject();
				o.put(key, om.getCustomMetadata(key));
				arr.put(o);
			}

			if (om.getBucket() != null) obj.put("bucket", om.getBucket());
			if (om.getCacheControl() != null) obj.put("cacheControl", om.getCacheControl());
			if (om.getContentDisposition() != null) obj.put("contentDisposition", om.getContentDisposition());
			if (om.getContentEncoding() != null) obj.put("contentEncoding", om.getContentEncoding());
			if (om.getContentLanguage() != null) obj.put("contentLanguage", om.getContentLanguage());

			// These fields are put unconditionally. org.json drops a key whose value is null, so a
			// missing contentType, md5Hash, name or path simply does not appear.
			obj.put("contentType", om.getContentType());
			obj.put("creationTimeMillis", om.getCreationTimeMillis());
			obj.put("customMetadata", arr);
			obj.put("generation", om.getGeneration());
			obj.put("md5Hash", om.getMd5Hash());
			obj.put("metadataGeneration", om.getMetadataGeneration());
			obj.put("name", om.getName());
			obj.put("path", om.getPath());
			obj.put("sizeBytes", om.getSizeBytes());
			obj.put("updatedTimeMillis", om.getUpdatedTimeMillis());

			// Appends on every conversion, so the ref field is always a usable handle but the list
			// grows by one for each converted metadata that has a reference.
			if (om.getReference() != null) {
				_storageReferences.add(om.getReference());
				obj.put("ref", _storageReferences.size() - 1);
			}
		} catch (Exception e) {
			toTrace("convertStorageMetaDataToJson error: " + e.getLocalizedMessage());
		}
		return obj;
	}

	/**
	 * Forwards to the shared trace helper, tagged with the library name and this class's simple
	 * name.
	 */
	private void toTrace(String msg) {
		com.zalvolio.dependency.overrideAir.MyExtension.toTrace(Constants.ANE_NAME, this.getClass().getSimpleName(), msg);
	}
}
