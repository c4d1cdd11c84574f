package com.zalvolio.firebase.firestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single FREFunction entry point: objects[0] holds the command name, and the remaining entries
 * hold its arguments. Firestore objects never cross to AIR. AIR receives integer indices into the
 * lists below and passes them back. Async results arrive later as dispatched events whose payload
 * is index|||data or index|||error message.
 */
public class AirCommand implements FREFunction {
	
	/**
	 * Names must match the command strings sent from AIR exactly, since they are looked up with
	 * valueOf. Renaming a constant breaks that command.
	 */
	private enum commands{
		/**
		 * shows a dialog if this library is not registered.
		 */
		isTestVersion,

        /**
         * init the firestore, you have to call it before calling any other functions
         */
		init,

        /**
         * will try to reconnect to the server(if disabled)
         */
		enableNetwork,

        /**
         * disconnect from the server
         */
        disableNetwork,

        /**
         * will clear offline storage
         */
        clearPersistence,

        /**
         * terminates the firestore instance
         */
        terminate,

		/**
		 * cleans all document/collection references and the listeners
		 */
		cleanAllReferences,

        /*
		*
		* FIRESTORE
		*
		* */

		/**
		 * creates a write batch, used for performing multiple writes as a single atomic unit.
		 * this method will return the batch index in memory.
		 */
		createbatch,

        /**
         * constructs a CollectionReference pointing to the collection with the specified virtual path.
         * the first parameter is the virtual path to the collection and this method will return the collection index in memory.
         */
        createCollectionReference,

		/**
		 * constructs a DocumentReference pointing to the document with the specified virtual path.
		 * the first parameter is the virtual path to the document and this method will return the document index in memory.
         */
		createDocumentReference,

        /**
         * returns the settings for this firestore instance.
         */
        getFirestoreSettings,

        /**
         * set the settings to use with this firestore instance.
         * the first parameter passed to this method is the settings json string.
         */
        setFirestoreSettings,

        /**
         * creates a new Transaction. returns false if another transaction is still busy. The first step is the "createTransaction" call and the
		 * second and last step is "executeTransaction"
         */
        createTransaction,

        /**
		 * runs the transaction created by "createTransaction".
         */
        executeTransaction,

		/**
		 * returns an id to a listener that you may use to remove the listener later!
		 */
		addSnapshotsInSyncListener,

		/**
		 * removes a listener from the list of active listeners by applying its index number
		 */
		removeSnapshotsInSyncListener,

        /*
		*
		* TRANSACTION
		*
		* */
        transaction_keep,
        transaction_abort,
        transaction_getDocumentSnapshot,
        transaction_deleteDocumentReference,
        transaction_setDocumentReference,
        transaction_updateDocumentReference,

        /*
		*
		* BATCH
		*
		* */
        batch_commit,
        batch_delete,
        batch_set,
        batch_update,
        batch_run,

        /*
		*
		* COLLECTION
		*
		* */
        /**
         * Add a new document to this collection with the specified data, assigning it a document ID automatically.
		 * The first parameter for this method is the collection index in memory. The second parameter is the data map in json format.
		 * Dispatches "COLLECTION_ADD_SUCCESS" which contains the newly created document index on success and "COLLECTION_ADD_FAILURE" for errors.
         */
        collection_add,

        /**
         * get a document reference by its name. if you leave the second parameters empty, the SDK will automatically generate a name for you!
		 * the first parameter needs to be the collection index in memory, the second parameters is the name of the document to get.
         */
        collection_document,

        /**
         * get the name of the collection
		 * the first parameter of this function needs to be the collection index in memory.
         */
        collection_getId,

        /**
         * The Document this collection belongs to or -1 if this is a top-level collection.
		 * the first parameter of this function needs to be the collection index in memory.
         */
        collection_getParent,

        /**
         * Get the path of this collection (relative to the root of the database).
		 * the first parameter of this function needs to be the collection index in memory.
         */
        collection_getPath,

        /**
         * creates and returns a new Query that includes all documents in the database that are contained in a collection or subcollection with the given collectionId.
		 * the first parameter of this function needs to be the collection id.
         */
        collectionGroup,

        /**
         * adds a new snapshot listener and returns its index on success.
         */
        query_addSnapshotListener,

        /**
		 * removes the listener from the snapshot listeners list by applying its index number.
         */
        query_removeSnapshotListener,

		/**
		 * creates a new query which ends at the provided document (inclusive).
		 * The end('at'|'after') position is relative to the order of the query.
		 * The document must contain all of the fields provided in the orderBy of this query.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
		 */
		query_endAt,

        /**
         * creates a new query which ends at the provided document (exclusive).
		 * The end('at'|'after') position is relative to the order of the query.
		 * The document must contain all of the fields provided in the orderBy of this query.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_endBefore,

        /**
         * Executes the query and dispatches the resulting QuerySnapshot.
         * This method will dispatch "QUERY_GET_SUCCESS" event or "QUERY_GET_FAILURE" event.
         */
        query_get,

        /**
         * creates and returns a new Query that's additionally limited to only return up to the specified number of documents.
		 * This function returns a NEW query and does NOT modify the current one.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_limit,

        /**
         * creates and returns a new Query that only returns the last matching documents up to the specified number.
		 * This function returns a NEW query and does NOT modify the current one.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_limitToLast,

        /**
         * creates and returns a new Query that's additionally sorted by the specified field, optionally in descending order instead of ascending.
		 * This function returns a NEW query and does NOT modify the current one.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_orderBy,

        /**
         * creates a new query which starts after the provided document (exclusive).
		 * The starting position is relative to the order of the query.
		 * The document must contain all of the fields provided in the orderBy of this query.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_startAfter,

        /**
         * creates a new query which starts at the provided document (inclusive).
		 * The starting position is relative to the order of the query.
		 * The document must contain all of the fields provided in the orderBy of this query.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_startAt,

        /**
         * creates and returns a new Query with the additional filter that documents must contain the specified field and the value should satisfy the == condition.
		 * This function returns a NEW query and does NOT modify the current one.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_whereEqualTo,

        /**
         * creates and returns a new Query with the additional filter that documents must contain the specified field, the value must be an array, and that the array must contain the provided value.
		 * A query can have only one arrayContains filter.
		 * This function returns a NEW query and does NOT modify the current one.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_whereArrayContains,

        /**
         * creates and returns a new Query with the additional filter that documents must contain the specified field and the value should satisfy the > condition.
		 * This function returns a NEW query and does NOT modify the current one.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_whereGreaterThan,

        /**
         * creates and returns a new Query with the additional filter that documents must contain the specified field and the value should satisfy the >= condition.
		 * This function returns a NEW query and does NOT modify the current one.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_whereGreaterThanOrEqualTo,

        /**
         * creates and returns a new Query with the additional filter that documents must contain the specified field and the value should satisfy the < condition.
		 * This function returns a NEW query and does NOT modify the current one.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_whereLessThan,

        /**
         * creates and returns a new Query with the additional filter that documents must contain the specified field and the value should satisfy the <= condition.
		 * This function returns a NEW query and does NOT modify the current one.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_whereLessThanOrEqualTo,

        /**
         * creates and returns a new Query with the additional filter that documents must contain the specified field, the value must be an array, and that the array must contain at least one of the provided values.
		 * This function returns a NEW query and does NOT modify the current one.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_whereArrayContainsAny,

        /**
         * creates and returns a new Query with the additional filter that documents must contain the specified field and the value must equal one of the values from the provided array.
		 * This function returns a NEW query and does NOT modify the current one.
		 * returns the Query index in memory.
		 * Note: this may be collection or another query
         */
        query_whereIn,

        /*
		*
		* DOCUMENT REFERENCE
		*
		* */

        /**
		 * adds a snapshot listener to the document and returns its index.
         */
        documentReference_addSnapshotListener,

        /**
         * removes the listener from the snapshot listeners list by applying its index number.
         */
        documentReference_removeSnapshotListener,

        /**
         * gets a CollectionReference instance that refers to the subcollection at the specified path relative to this document.
         * the first parameter of this function needs to be the document index in memory, the second parameters is the virtual path of the new collection.
         */
        documentReference_collection,

        /**
         * deletes the document referred to by this DocumentReference.
         * the only parameter of this function needs to be the document index in memory.
         */
        documentReference_delete,

        /**
         * reads the document referred to by this DocumentReference.
         */
        documentReference_get,

        /**
         * the first parameter of this function needs to be the document index in memory.
         */
        documentReference_getId,

        /**
         * reference to the collection to which this DocumentReference belongs.
         * the first parameter of this function needs to be the document index in memory.
         */
        documentReference_getParent,

        /**
         * a string representing the path of the referenced document (relative to the root of the database).
         * the first parameter of this function needs to be the document index in memory.
         */
        documentReference_getPath,

        /**
         * writes to the document referred to by this DocumentReference. if the document does not yet exist, it will be created. If you pass SetOptions, the provided data can be merged into an existing document.
         * The first parameter of this method is the document index in memory.
         * The second parameter is the data map in json format.
         * The third parameter is optional. If you pass the string "merge" then we will set the SetOptions to merge. Otherwise you may pass in a json string array of fields to merge. If you pass empty string then no merge will occur.
		 * Dispatches "DOCUMENT_SET_SUCCESS" which contains the document index on success and "DOCUMENT_SET_FAILURE" for errors.
         */
        documentReference_set,

        /**
         * updates fields in the document referred to by this DocumentReference. The update will fail if applied to a document that does not exist.
         * nested fields can be updated by providing dot-separated field path strings.
         * The first parameter of this method is the document index in memory.
         * The second parameter is the data map in json format.
         * Dispatches "DOCUMENT_UPDATE_SUCCESS" which contains the document index on success and "DOCUMENT_UPDATE_FAILURE" for errors.
		 */
        documentReference_update,

        /*
		*
		* GLOBALS
		*
		* */
		setServerTimestampBehaviorGlobally,
	}

	private Activity _activity;
	private FirebaseFirestore _db;
	/**
	 * Handles given to the AIR side are positions in these lists. Entries are only appended, never
	 * removed, so an index stays valid until cleanAllReferences or init replaces the lists.
	 * Collections and queries share one list, so the AIR side must pass the matching type string
	 * with each index.
	 */
	private ArrayList<Query> _collectionsAndQueriesList;
	private ArrayList<DocumentReference> _documentsList;
	private ArrayList<WriteBatch> _batchesList;
	private ArrayList<ListenerRegistration> _snapshotListeners;
	/**
	 * Applied to every DocumentSnapshot conversion; set to NONE on the first call if still unset.
	 */
	private DocumentSnapshot.ServerTimestampBehavior _serverTimestampBehavior;
	private RunTransactionTask _transactionTask;
	private RunTransactionUpdateTask _transactionUpdateTask;
	private RunTransactionSetTask _transactionSetTask;
	private RunTransactionDeleteTask _transactionDeleteTask;
	private RunTransactionGetTask _transactionGetDocumentTask;
	/**
	 * Static, so the transaction and busy flag are shared by every AirCommand instance. The
	 * transaction is non-null only from the start of the transaction function until a completion
	 * listener runs.
	 */
	private static Transaction _currTransaction;
	private static boolean isTransactionBusy;

	/**
	 * Returns early when hasAnyDemoAne is true or this library is registered. Otherwise it shows a
	 * dialog that cannot be cancelled and closes only with OK.
	 */
	private void showTestVersionDialog(){
	    if(com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne()){
	        return;
        }

		if(com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(Constants.ANE_NAME)){
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle("DEMO ANE!");
		builder.setMessage("The library '" + Constants.ANE_NAME + "' is not registered!");
		builder.setCancelable(false);

		builder.setPositiveButton("OK", (dialog, which) -> {
			dialog.dismiss();
		});

		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	@Override
	public FREObject call(FREContext context, FREObject[] objects) {
		FREObject result = null;
		String Cmd = Conversions.AirToJava_String(objects[0]);

		// activity used by the task listeners and the dialog
		_activity = (Activity) context.getActivity();

        // Runs only while the behavior is unset, so a value chosen earlier with
        // setServerTimestampBehaviorGlobally is kept.
        if(this._serverTimestampBehavior == null){
            // we will set it to "NONE" by default!
            this.setServerTimestampBehaviorGlobally(0);
        }

		// Any string that is not an exact constant name throws IllegalArgumentException out of
		// call.
		commands type = commands.valueOf(Cmd);

		switch(type){
			case isTestVersion:
				showTestVersionDialog();
				break;
			
			case init:
                initFirestore();
			break;

            case enableNetwork:
                enableNetwork();
            break;

            case disableNetwork:
                disableNetwork();
            break;

            case clearPersistence:
                clearPersistence();
            break;

            case terminate:
                terminate();
            break;

			// Every index issued so far becomes invalid, and the next handles start again from 0.
			// Listeners are removed before they are dropped from the list, so none keeps
			// delivering events that can no longer be reached by index.
			case cleanAllReferences:
				this._collectionsAndQueriesList.clear();
				this._documentsList.clear();
				this._batchesList.clear();
				for (ListenerRegistration registration : this._snapshotListeners) registration.remove();
				this._snapshotListeners.clear();
			break;

			// Writes added with batch_set, batch_update and batch_delete take effect only at
			// batch_commit, all together or not at all.
			case createbatch:
				this._batchesList.add(this._db.batch());
				result = Conversions.JavaToAir_Integer( this._batchesList.size() - 1 );
			break;

			case createCollectionReference:
                toTrace("createCollectionReference");
			    // The path needs an odd number of segments, such as "posts" or
			    // "posts/p1/comments"; the SDK throws otherwise.
			    _collectionsAndQueriesList.add(_db.collection(Conversions.AirToJava_String(objects[1])));
			    result = Conversions.JavaToAir_Integer(_collectionsAndQueriesList.size() - 1);
			break;

			case createDocumentReference:
                // The path needs an even number of segments, such as "posts/p1"; the SDK throws
                // otherwise.
                _documentsList.add(_db.document(Conversions.AirToJava_String(objects[1])));
                result = Conversions.JavaToAir_Integer(_documentsList.size() - 1);
			break;

            case getFirestoreSettings:
                result = Conversions.JavaToAir_String(convertFirestoreSettingsToJson().toString());
            break;

            case setFirestoreSettings:
                setFirestoreSettings(Conversions.AirToJava_String(objects[1]));
            break;

            case createTransaction:
                // Returns false while a started transaction is still pending; true means a fresh
                // task is ready for executeTransaction.
                if(isTransactionBusy){
                    result = Conversions.JavaToAir_Boolean(false);
                }else{
                    if (_transactionTask != null) {
                        _transactionTask = null;
                    }
                    _transactionTask = new RunTransactionTask();
                    result = Conversions.JavaToAir_Boolean(true);
                }
            break;

            case executeTransaction:
                // createTransaction must come first or the task is null. An AsyncTask executes
                // only once, so a second executeTransaction without a new createTransaction throws
                // IllegalStateException. Tasks started with execute share one serial background
                // thread, which is free again as soon as runTransaction returns.
                _transactionTask.execute();
            break;

            case addSnapshotsInSyncListener:
                result = Conversions.JavaToAir_Integer(addSnapshotsInSyncListener());
            break;

            case removeSnapshotsInSyncListener:
                // remove() detaches the listener but the slot stays in the list, so other listener
                // indices keep their values. All three remove commands use this one list, so any
                // listener index works with any of them.
                findListener(Conversions.AirToJava_Integer(objects[1])).remove();
            break;

            case transaction_keep:
                _transactionTask.set_transactionOutcome(Conversions.AirToJava_String(objects[1]));
                _transactionTask.set_transactionKeep(true);

                // notify must run while holding the monitor of the object the transaction thread
                // waits on, or it throws IllegalMonitorStateException. The outcome and keep flag
                // are written before entering the block, so the woken thread sees them once wait
                // returns. This is valid only after TRANSACTION_BEGIN has been dispatched, when
                // _currTransaction is set.
                synchronized (_currTransaction){
                    _currTransaction.notify();
                }
            break;

            case transaction_abort:
                _transactionTask.set_transactionAbort(true);
                synchronized (_currTransaction) {
                    _currTransaction.notify();
                }
            break;

            case transaction_getDocumentSnapshot:
                transaction_getDocumentSnapshot(Conversions.AirToJava_Integer(objects[1]));
            break;

            case transaction_deleteDocumentReference:
                transaction_deleteDocumentReference(Conversions.AirToJava_Integer(objects[1]));
            break;

            case transaction_setDocumentReference:
                transaction_setDocumentReference(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]));
            break;

            case transaction_updateDocumentReference:
                transaction_updateDocumentReference(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]));
            break;

            case batch_commit:
                batch_commit(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_Boolean(objects[2]));
            break;

            case batch_delete:
                batch_delete(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_Integer(objects[2]));
            break;

            case batch_set:
                batch_set(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_Integer(objects[2]), Conversions.AirToJava_String(objects[3]), Conversions.AirToJava_String(objects[4]));
            break;

            case batch_update:
                batch_update(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_Integer(objects[2]), Conversions.AirToJava_String(objects[3]));
            break;

            case batch_run:
                batch_run();
            break;

            case  collection_add:
                collection_add(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]));
            break;

            case  collection_document:
                result = Conversions.JavaToAir_Integer(collection_document(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2])));
            break;

            case collection_getId:
                result = Conversions.JavaToAir_String(collection_getId(Conversions.AirToJava_Integer(objects[1])));
            break;

            case  collection_getParent:
                result = Conversions.JavaToAir_Integer(collection_getParent(Conversions.AirToJava_Integer(objects[1])));
            break;

            case collection_getPath:
                result = Conversions.JavaToAir_String(collection_getPath(Conversions.AirToJava_Integer(objects[1])));
            break;

            case collectionGroup:
                result = Conversions.JavaToAir_Integer(collectionGroup(Conversions.AirToJava_String(objects[1])));
            break;

            case query_addSnapshotListener:
                result = Conversions.JavaToAir_Integer(query_addSnapshotListener(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3])));
            break;

            case query_removeSnapshotListener:
                findListener(Conversions.AirToJava_Integer(objects[1])).remove();
            break;

            case query_endAt:
                result = Conversions.JavaToAir_Integer(query_endAt(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3])));
            break;

            case query_endBefore:
                result = Conversions.JavaToAir_Integer(query_endBefore(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3])));
            break;

            case query_get:
                query_get(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]), Conversions.AirToJava_String(objects[4]));
            break;

            case query_limit:
                // The AIR number is cast to long, dropping the fraction: 10.9 gives a limit of 10.
                result = Conversions.JavaToAir_Integer(query_limit(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), (long) Conversions.AirToJava_Double(objects[3])));
            break;

            case query_limitToLast:
                result = Conversions.JavaToAir_Integer(query_limitToLast(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), (long) Conversions.AirToJava_Double(objects[3])));
            break;

            case query_orderBy:
                result = Conversions.JavaToAir_Integer(query_orderBy(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]), Conversions.AirToJava_Integer(objects[4])));
            break;

            case query_startAfter:
                result = Conversions.JavaToAir_Integer(query_startAfter(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3])));
            break;

            case query_startAt:
                result = Conversions.JavaToAir_Integer(query_startAt(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3])));
            break;

            case query_whereEqualTo:
                result = Conversions.JavaToAir_Integer(query_whereEqualTo(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]), Conversions.AirToJava_String(objects[4])));
            break;

            case query_whereArrayContains:
                result = Conversions.JavaToAir_Integer(query_whereArrayContains(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]), Conversions.AirToJava_String(objects[4])));
            break;

            case query_whereGreaterThan:
                result = Conversions.JavaToAir_Integer(query_whereGreaterThan(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]), Conversions.AirToJava_String(objects[4])));
            break;

            case query_whereGreaterThanOrEqualTo:
                result = Conversions.JavaToAir_Integer(query_whereGreaterThanOrEqualTo(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]), Conversions.AirToJava_String(objects[4])));
            break;

            case query_whereLessThan:
                result = Conversions.JavaToAir_Integer(query_whereLessThan(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]), Conversions.AirToJava_String(objects[4])));
            break;

            case query_whereLessThanOrEqualTo:
                result = Conversions.JavaToAir_Integer(query_whereLessThanOrEqualTo(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]), Conversions.AirToJava_String(objects[4])));
            break;

            case query_whereArrayContainsAny:
                result = Conversions.JavaToAir_Integer(query_whereArrayContainsAny(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]), Conversions.AirToJava_String(objects[4])));
            break;

            case query_whereIn:
                result = Conversions.JavaToAir_Integer(query_whereIn(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]), Conversions.AirToJava_String(objects[4])));
            break;

            case documentReference_addSnapshotListener:
                result = Conversions.JavaToAir_Integer(documentReference_addSnapshotListener(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2])));
            break;

            case documentReference_removeSnapshotListener:
                findListener(Conversions.AirToJava_Integer(objects[1])).remove();
            break;

            case documentReference_collection:
                result = Conversions.JavaToAir_Integer(documentReference_collection(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2])));
            break;

            case documentReference_delete:
                documentReference_delete(Conversions.AirToJava_Integer(objects[1]));
            break;

            case documentReference_get:
                documentReference_get(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]));
            break;

            case documentReference_getId:
                result = Conversions.JavaToAir_String(documentReference_getId(Conversions.AirToJava_Integer(objects[1])));
            break;

            case documentReference_getParent:
                result = Conversions.JavaToAir_Integer(documentReference_getParent(Conversions.AirToJava_Integer(objects[1])));
            break;

            case documentReference_getPath:
                result = Conversions.JavaToAir_String(documentReference_getPath(Conversions.AirToJava_Integer(objects[1])));
            break;

            case documentReference_set:
                documentReference_set(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]), Conversions.AirToJava_String(objects[3]));
            break;

            case documentReference_update:
                documentReference_update(Conversions.AirToJava_Integer(objects[1]), Conversions.AirToJava_String(objects[2]));
            break;

            case setServerTimestampBehaviorGlobally:
                setServerTimestampBehaviorGlobally(Conversions.AirToJava_Integer(objects[1]));
            break;

			default:break;
		}
	
		return result;
	}

	/**
	 * The listener is scoped to the activity, so it is dropped if the activity stops before the
	 * task finishes. The event carries the error message, or an empty string on success. The
	 * instance cannot be used after this until init runs again.
	 */
	private void terminate(){
        _db.terminate()
                .addOnCompleteListener(_activity, task -> {
                    String errorStr = task.getException() != null ? task.getException().getMessage() : "";
                    Log.e("terminate", errorStr);
                    MyExtension.toDispatch("onTerminate", errorStr);
                });
    }

	/**
	 * Firestore rejects this while the instance is running, so it belongs after terminate or
	 * before first use. Any error text comes back in the event. The listener is activity-scoped
	 * like the one in terminate.
	 */
	private void clearPersistence(){
	    _db.clearPersistence()
                .addOnCompleteListener(_activity, task -> {
                    String errorStr = task.getException() != null ? task.getException().getMessage() : "";
                    Log.e("clearPersistence", errorStr);
                    MyExtension.toDispatch("onClearPersistence", errorStr);
                });
    }

	/**
	 * An empty payload means success, and a non-empty one carries the error message. The listener
	 * is activity-scoped.
	 */
	private void disableNetwork(){
        _db.disableNetwork().addOnCompleteListener(_activity, task -> {
            // dispatch the result to the AS3 code
            String errorStr = task.getException() != null ? task.getException().getMessage() : "";
            MyExtension.toDispatch(Constants.NETWORK_DISABLED, errorStr);
        });
    }

	private void enableNetwork(){
        _db.enableNetwork().addOnCompleteListener(_activity, task -> {
            // dispatch the result to the AS3 code
            String errorStr = task.getException() != null ? task.getException().getMessage() : "";
            MyExtension.toDispatch(Constants.NETWORK_ENABLED, errorStr);
        });
    }

	/*
	* init the firestore, you have to call it in order to initialize the SDK. This function takes no parameters
	* */
	private void initFirestore(){
        // Must be the first command, because _db and the handle lists are created only here.
        // Running it again removes the snapshot listeners, replaces the lists and invalidates
        // every index issued so far. An
        // exception is only traced, and any list not yet created stays null.
        try{
            toTrace("init begins");
            // After terminate, getInstance returns a new instance, so init is the way to use
            // Firestore again.
            _db = FirebaseFirestore.getInstance();
            toTrace("init begins 1");
            _collectionsAndQueriesList = new ArrayList<>();
            _documentsList = new ArrayList<>();
            _batchesList = new ArrayList<>();
            if(_snapshotListeners != null)
                for (ListenerRegistration registration : _snapshotListeners) registration.remove();
            _snapshotListeners = new ArrayList<>();

            // A logger level below 1 turns SDK logging off; any higher level turns it on.
            if(com.zalvolio.firebase.core.MyExtension.GLOBAL_LOGGER_LEVEL < 1){
                FirebaseFirestore.setLoggingEnabled(false);
                toTrace("LoggingEnabled: false");
            }else{
                FirebaseFirestore.setLoggingEnabled(true);
                toTrace("LoggingEnabled: true");
            }
            toTrace("ends");

        }catch(Exception err){
            toTrace( err.getMessage() );
        }
	}

	/**
	 * Adds a listener that fires when all active snapshot listeners are in sync.
	 * @return The index of the listener in memory.
	 */
	private int addSnapshotsInSyncListener(){
	    // Stored in the same list as the snapshot listeners, so its index can be removed with any
	    // of the remove commands.
	    ListenerRegistration listener = _db.addSnapshotsInSyncListener(() -> {
            MyExtension.toDispatch(Constants.SNAPSHOTS_IN_SYNC, "");
        });

        _snapshotListeners.add(listener);
	    return _snapshotListeners.size() - 1;
    }

    private int collectionGroup(String path){
	    // The result is a plain Query, not a CollectionReference, so it must be passed with the
	    // query type afterwards. The id must not contain a slash.
	    Query result = _db.collectionGroup(path);
	    _collectionsAndQueriesList.add(result);
	    return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * 0 is NONE, 1 is ESTIMATE and 2 is PREVIOUS; any other number falls back to NONE. This
     * applies to every later snapshot conversion.
     */
    private void setServerTimestampBehaviorGlobally(int index){
	    switch(index){
            case 0 : _serverTimestampBehavior = DocumentSnapshot.ServerTimestampBehavior.NONE; break;
            case 1 : _serverTimestampBehavior = DocumentSnapshot.ServerTimestampBehavior.ESTIMATE; break;
            case 2 : _serverTimestampBehavior = DocumentSnapshot.ServerTimestampBehavior.PREVIOUS; break;
            default: _serverTimestampBehavior = DocumentSnapshot.ServerTimestampBehavior.NONE; break;
        }
    }

    public static Object checkForServerValue(String stringValue){
	    Object result = stringValue;

	    if(stringValue.startsWith(Constants.FIELD_VALUE_TIMESTAMP)){
	        result = FieldValue.serverTimestamp();
        }else if(stringValue.startsWith(Constants.FIELD_VALUE_INCREMENT)){
	        String[] arr = stringValue.split("@@@");
	        // A number must follow the first @@@. A missing part throws
	        // ArrayIndexOutOfBoundsException, and text that is not a number throws
	        // NumberFormatException.
	        double v = Double.parseDouble(arr[1]);
	        result = FieldValue.increment(v);
        }else if(stringValue.startsWith(Constants.FIELD_VALUE_DELETE)){
	        result = FieldValue.delete();
        }else if(stringValue.startsWith(Constants.FIELD_VALUE_ARRAY_UNION)){
            String[] arr = stringValue.split("@@@");
            // split drops trailing empty parts, so a marker with no values gives an empty array.
            // The values are always strings, so a 1 here is added as the string "1".
            String[] valuesToAdd = Arrays.copyOfRange(arr, 1, arr.length);
            result = FieldValue.arrayUnion((Object[]) valuesToAdd);
        }else if(stringValue.startsWith(Constants.FIELD_VALUE_ARRAY_REMOVE)){
            String[] arr = stringValue.split("@@@");
            String[] valuesToRemove = Arrays.copyOfRange(arr, 1, arr.length);
            result = FieldValue.arrayRemove((Object[]) valuesToRemove);
        }

        return result;
    }

    /**
     * A json parse error in data is only traced, and no event is dispatched.
     */
    private void documentReference_update(int index, String data){
        OnCompleteListener listener = task -> {
            if(task.isSuccessful()){
                MyExtension.toDispatch(Constants.DOCUMENT_UPDATE_SUCCESS, index + "");
            }else{
                MyExtension.toDispatch(Constants.DOCUMENT_UPDATE_FAILURE, index + "|||" + task.getException().getMessage());
            }
        };

        try {
            Map<String, Object> map = Conversions.jsonToMap(new JSONObject(data));
            findDocument(index).update(map).addOnCompleteListener(listener);
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }
    }

    /**
     * "" overwrites the whole document, "merge" merges it, and a JSON array of field paths merges
     * only those fields. A json parse error in data is only traced, and no event is dispatched.
     */
    private void documentReference_set(int index, String data, String options){
	    DocumentReference docRef = findDocument(index);

        OnCompleteListener listener = task -> {
            if(task.isSuccessful()){
                MyExtension.toDispatch(Constants.DOCUMENT_SET_SUCCESS, index + "");
            }else{
                MyExtension.toDispatch(Constants.DOCUMENT_SET_FAILURE, index + "|||" + task.getException().getMessage());
            }
        };

	    try {
	        Map<String, Object> map = Conversions.jsonToMap(new JSONObject(data));

	        if(options.length() < 1){
                docRef.set(map).addOnCompleteListener(listener);
            }else{
                docRef.set(map, convertJsonStrToSetOptions(options)).addOnCompleteListener(listener);
            }

        } catch (JSONException e) {
	        toTrace(e.getMessage());
        }
    }

    private String documentReference_getPath(int index){
	    return findDocument(index).getPath();
    }

    /**
     * Every call appends the parent anew, so the same collection gets a new index each time.
     */
    private int documentReference_getParent(int index){
	    DocumentReference ref = findDocument(index);
	    _collectionsAndQueriesList.add(ref.getParent());
	    return _collectionsAndQueriesList.size() - 1;
    }

    private String documentReference_getId(int index){
	    return findDocument(index).getId();
    }

    /**
     * A missing document still succeeds, with {} as its json.
     */
    private void documentReference_get(int index, String source){
        OnCompleteListener<DocumentSnapshot> listener = task -> {
            if(task.isSuccessful()){
                DocumentSnapshot document = task.getResult();
                JSONObject jsonObject = convertDocumentSnapshotToJson(document);
                MyExtension.toDispatch(Constants.DOCUMENT_GET_SUCCESS, index + "|||" + jsonObject.toString());
            }else{
                MyExtension.toDispatch(Constants.DOCUMENT_GET_FAILURE, index + "|||" + task.getException().getMessage());
            }
        };

        findDocument(index).get(convertStrToSource(source)).addOnCompleteListener(listener);
    }

    private void documentReference_delete(int index){
        findDocument(index).delete().addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                MyExtension.toDispatch(Constants.DOCUMENT_DELETE_SUCCESS, index + "");
            }else{
                MyExtension.toDispatch(Constants.DOCUMENT_DELETE_FAILURE, index + "|||" + task.getException().getMessage());
            }
        });
    }

    /**
     * The path is relative to this document and needs an odd number of segments, such as
     * "comments".
     */
    private int documentReference_collection(int index, String collectionPath){
	    DocumentReference ref = findDocument(index);
        CollectionReference newRef = ref.collection(collectionPath);
        _collectionsAndQueriesList.add(newRef);
	    return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * An empty options string uses the overload without MetadataChanges. Events carry the document
     * index, and a missing document arrives as {}.
     */
    private int documentReference_addSnapshotListener(int index, String options){
	    ListenerRegistration listener;
	    DocumentReference docRef = findDocument(index);

	    if(options.length() < 1){
	        listener = docRef.addSnapshotListener((snapshot, e) -> {
                if(e != null){
                    MyExtension.toDispatch(Constants.DOCUMENT_EVENT_FAILURE, index + "|||" + e.getMessage());
                    return;
                }

                MyExtension.toDispatch(Constants.DOCUMENT_EVENT_SUCCESS, index + "|||" + convertDocumentSnapshotToJson(snapshot).toString());
            });
        }else{
	        listener = docRef.addSnapshotListener(convertStrToMetadataChanges(options), (snapshot, e) -> {
                if(e != null){
                    MyExtension.toDispatch(Constants.DOCUMENT_EVENT_FAILURE, index + "|||" + e.getMessage());
                    return;
                }

                MyExtension.toDispatch(Constants.DOCUMENT_EVENT_SUCCESS, index + "|||" + convertDocumentSnapshotToJson(snapshot).toString());
            });
        }

	    _snapshotListeners.add(listener);
	    return _snapshotListeners.size() - 1;
    }

    /**
     * The value arrives as a one-element JSON array so that its type survives: [5] compares with
     * the integer 5, ["5"] with the string "5", and [true] with a boolean. If parsing fails, no
     * filter is built and null is stored at the returned index.
     */
    private int query_whereLessThanOrEqualTo(int index, String type, String fieldPath, String value){
        Query result = null;
        Object mValue = null;

        try {
            JSONArray array = new JSONArray(value);
            mValue = array.get(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // CollectionReference is a Query, so both branches call the same method; the type string
        // only decides the cast. With the collection type, the index must hold a
        // CollectionReference, or the cast throws ClassCastException. Any other type string stores
        // null.
        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            if(mValue != null){
                result = col.whereLessThanOrEqualTo(fieldPath, mValue);
            }
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            if(mValue != null){
                result = query.whereLessThanOrEqualTo(fieldPath, mValue);
            }
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * Every element is read with getString, so [1, true] becomes the strings "1" and "true". On a
     * parse error the list keeps the elements read before it, possibly none.
     */
    private int query_whereArrayContainsAny(int index, String type, String fieldPath, String values){
        Query result = null;
        List<Object> mValues = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(values);
            for(int i = 0; i < array.length(); i++)mValues.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            result = col.whereArrayContainsAny(fieldPath, mValues);
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            result = query.whereArrayContainsAny(fieldPath, mValues);
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * Same element handling as whereArrayContainsAny: every value is matched as a string.
     */
    private int query_whereIn(int index, String type, String fieldPath, String values){
        Query result = null;
        List<Object> mValues = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(values);
            for(int i = 0; i < array.length(); i++)mValues.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            result = col.whereIn(fieldPath, mValues);
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            result = query.whereIn(fieldPath, mValues);
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    private int query_whereLessThan(int index, String type, String fieldPath, String value){
        Query result = null;
        Object mValue = null;

        try {
            JSONArray array = new JSONArray(value);
            mValue = array.get(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            if(mValue != null){
                result = col.whereLessThan(fieldPath, mValue);
            }
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            if(mValue != null){
                result = query.whereLessThan(fieldPath, mValue);
            }
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    private int query_whereGreaterThanOrEqualTo(int index, String type, String fieldPath, String value){
        Query result = null;
        Object mValue = null;

        try {
            JSONArray array = new JSONArray(value);
            mValue = array.get(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            if(mValue != null){
                result = col.whereGreaterThanOrEqualTo(fieldPath, mValue);
            }
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            if(mValue != null){
                result = query.whereGreaterThanOrEqualTo(fieldPath, mValue);
            }
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    private int query_whereGreaterThan(int index, String type, String fieldPath, String value){
        Query result = null;
        Object mValue = null;

        try {
            JSONArray array = new JSONArray(value);
            mValue = array.get(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            if(mValue != null){
                result = col.whereGreaterThan(fieldPath, mValue);
            }
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            if(mValue != null){
                result = query.whereGreaterThan(fieldPath, mValue);
            }
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * Unlike the comparison filters, a parse failure here returns -1 and stores nothing. A JSON
     * null in the array arrives as JSONObject.NULL, not as Java null.
     */
    private int query_whereArrayContains(int index, String type, String fieldPath, String value){
	    Object mValue;
	    Query result = null;

        try {
            JSONArray array = new JSONArray(value);
            mValue = array.get(0);
        } catch (Exception e) {
            toTrace(e.getMessage());
            return -1;
        }

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            result = col.whereArrayContains(fieldPath, mValue);
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            result = query.whereArrayContains(fieldPath, mValue);
        }

        _collectionsAndQueriesList.add(result);
	    return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * A parse failure returns -1 and stores nothing, as in whereArrayContains.
     */
    private int query_whereEqualTo(int index, String type, String fieldPath, String value){
        Object mValue;
        Query result = null;

        try {
            JSONArray array = new JSONArray(value);
            mValue = array.get(0);
        } catch (Exception e) {
            toTrace(e.getMessage());
            return -1;
        }

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            result = col.whereEqualTo(fieldPath, mValue);
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            result = query.whereEqualTo(fieldPath, mValue);
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * Any positive direction sorts descending; 0 and negative values sort ascending.
     */
    private int query_orderBy(int index, String type, String fieldPath, int direction){
        Query result = null;

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            if(direction > 0){
                // descending order
                result = col.orderBy(fieldPath, Query.Direction.DESCENDING);
            }else{
                // ascending order
                result = col.orderBy(fieldPath, Query.Direction.ASCENDING);
            }

        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            if(direction > 0){
                // descending order
                result = query.orderBy(fieldPath, Query.Direction.DESCENDING);
            }else{
                // ascending order
                result = query.orderBy(fieldPath, Query.Direction.ASCENDING);
            }
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    private int query_limit(int index, String type, long limit){
        Query result = null;

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            result = col.limit(limit);
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            result = query.limit(limit);
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * The SDK requires at least one orderBy on this query before it is run or listened to.
     */
    private int query_limitToLast(int index, String type, long limit){
        Query result = null;

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            result = col.limitToLast(limit);
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            result = query.limitToLast(limit);
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * "INCLUDE" also lists changes that touch only metadata. The source string picks server, cache
     * or default reads.
     */
    private void query_get(int index, String type, String metadata, String source){

        OnCompleteListener<QuerySnapshot> listener = task -> {
          if(task.isSuccessful()){
              // The payload starts with the index that was queried, not the new index the
              // snapshot's query gets inside the json.
              JSONObject jsonObject = convertQuerySnapshotToJson(task.getResult(), convertStrToMetadataChanges(metadata));
              MyExtension.toDispatch(Constants.QUERY_GET_SUCCESS, index + "|||" + jsonObject.toString());
          }else{
              MyExtension.toDispatch(Constants.QUERY_GET_FAILURE, index + "|||" + task.getException().getMessage());
          }
        };

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            col.get(convertStrToSource(source)).addOnCompleteListener(listener);
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            query.get(convertStrToSource(source)).addOnCompleteListener(listener);
        }
    }

    /**
     * The array holds cursor values matched to the query's orderBy fields in order. For example,
     * ["Berlin", 3] with orderBy(city) then orderBy(rank) starts at city Berlin, rank 3. Values
     * keep their JSON types. A parse error returns -1 and stores nothing.
     */
    private int query_startAt(int index, String type, String snapshotsInJson){
        Object[] objects;

        try{
            JSONArray array = new JSONArray(snapshotsInJson);
            objects = new Object[array.length()];

            for(int i = 0; i < array.length(); i++){
                objects[i] = array.get(i);
            }
        }catch (JSONException err){
            toTrace(err.getMessage());
            return -1;
        }

        Query result = null;

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            result = col.startAt(objects);
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            result = query.startAt(objects);
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * Same input rules as query_startAt; the matching position itself is excluded.
     */
    private int query_startAfter(int index, String type, String snapshotsInJson){
        Object[] objects;

        try{
            JSONArray array = new JSONArray(snapshotsInJson);
            objects = new Object[array.length()];

            for(int i = 0; i < array.length(); i++){
                objects[i] = array.get(i);
            }
        }catch (JSONException err){
            toTrace(err.getMessage());
            return -1;
        }

        Query result = null;

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            result = col.startAfter(objects);
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            result = query.startAfter(objects);
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * Same input rules as query_startAt; results stop before the matching position.
     */
    private int query_endBefore(int index, String type, String snapshotsInJson){
        Object[] objects;

        try{
            JSONArray array = new JSONArray(snapshotsInJson);
            objects = new Object[array.length()];

            for(int i = 0; i < array.length(); i++){
                objects[i] = array.get(i);
            }
        }catch (JSONException err){
            toTrace(err.getMessage());
            return -1;
        }

        Query result = null;

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            result = col.endBefore(objects);
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            result = query.endBefore(objects);
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * Same input rules as query_startAt; results stop at the matching position, including it.
     */
    private int query_endAt(int index, String type, String snapshotsInJson){
        Object[] objects;

        try{
            JSONArray array = new JSONArray(snapshotsInJson);
            objects = new Object[array.length()];

            for(int i = 0; i < array.length(); i++){
                objects[i] = array.get(i);
            }
        }catch (JSONException err){
            toTrace(err.getMessage());
            return -1;
        }

        Query result = null;

        if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
            CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
            result = col.endAt(objects);
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);
            result = query.endAt(objects);
        }

        _collectionsAndQueriesList.add(result);
        return _collectionsAndQueriesList.size() - 1;
    }

    /**
     * An empty metadata string uses the overload without MetadataChanges, and changes are then
     * reported with EXCLUDE. Events carry the collection or query index, not the listener index.
     * Any other type string leaves the listener null, and that null is still stored and its index
     * returned.
     */
    private int query_addSnapshotListener(int index, String type, String metadata){

	    ListenerRegistration listener = null;

	    if(type.equals(Constants.CLASS_TYPE_COLLECTION)){
	        CollectionReference col = (CollectionReference) findCollectionOrQuery(index);

	        if(metadata.length() < 1){
                listener = col.addSnapshotListener((snapshots, e) -> {
                    if(e != null){
                        MyExtension.toDispatch(Constants.QUERY_EVENT_FAILURE, index + "|||" + e.getMessage());
                        return;
                    }

                    JSONObject obj = convertQuerySnapshotToJson(snapshots, MetadataChanges.EXCLUDE);
                    MyExtension.toDispatch(Constants.QUERY_EVENT_SUCCESS, index + "|||" + obj.toString());
                });
            }else{
                listener = col.addSnapshotListener(convertStrToMetadataChanges(metadata), (snapshots, e) -> {
                    if(e != null){
                        MyExtension.toDispatch(Constants.QUERY_EVENT_FAILURE, index + "|||" + e.getMessage());
                        return;
                    }

                    JSONObject obj = convertQuerySnapshotToJson(snapshots, convertStrToMetadataChanges(metadata));
                    MyExtension.toDispatch(Constants.QUERY_EVENT_SUCCESS, index + "|||" + obj.toString());
                });
            }
        }else if(type.equals(Constants.CLASS_TYPE_QUERY)){
            Query query = (Query) findCollectionOrQuery(index);

            if(metadata.length() < 1){
                listener = query.addSnapshotListener((snapshots, e) -> {
                    if(e != null){
                        MyExtension.toDispatch(Constants.QUERY_EVENT_FAILURE, index + "|||" + e.getMessage());
                        return;
                    }

                    JSONObject obj = convertQuerySnapshotToJson(snapshots, MetadataChanges.EXCLUDE);
                    MyExtension.toDispatch(Constants.QUERY_EVENT_SUCCESS, index + "|||" + obj.toString());
                });
            }else{
                listener = query.addSnapshotListener(convertStrToMetadataChanges(metadata), (snapshots, e) -> {
                    if(e != null){
                        MyExtension.toDispatch(Constants.QUERY_EVENT_FAILURE, index + "|||" + e.getMessage());
                        return;
                    }

                    JSONObject obj = convertQuerySnapshotToJson(snapshots, convertStrToMetadataChanges(metadata));
                    MyExtension.toDispatch(Constants.QUERY_EVENT_SUCCESS, index + "|||" + obj.toString());
                });
            }
        }

        _snapshotListeners.add(listener);
        return _snapshotListeners.size() - 1;
    }

    /**
     * Returns the DocumentReference to which this CollectionReference belongs.
     * @return The index of the DocumentReference in memory, or -1 for a top-level collection.
     */
    private int collection_getParent(int index){
        // The index must hold a CollectionReference. Every call appends the parent anew, so
        // repeated calls return different document indices.
        CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
        DocumentReference ref = col.getParent();

        // A top-level collection has no parent document; nothing is appended.
        if(ref == null){
            return -1;
        }else{
            _documentsList.add(ref);
            return _documentsList.size() - 1;
        }
    }

    /**
     * Returns the full path of this collection, relative to the root of the database.
     * @param index The position of the CollectionReference you need to work on. this is the actual index number returned earlier when you called collection.
     * @return String.
     */
    private String collection_getPath(int index){
        CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
        return col.getPath();
    }

    private String collection_getId(int index){
        CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
        return col.getId();
    }

    /**
     * Gets a Document on the CollectionReference that refers to the document with the given documentPath. If documentPath is empty, generates a unique ID and returns a DocumentReference to it.
     * @param index The position of the CollectionReference you need to work on. this is the actual index number returned earlier when you called collection or one of its child nodes like doc().collection() or ...
     * @param documentPath The relative path of the document to get from this collection. If empty, a random unique key will be generated.
     * @return The index of the DocumentReference in memory.
     */
    private int collection_document(int index, String documentPath){
        CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
        if(documentPath.length() < 1){
            _documentsList.add(col.document());
        }else{
            _documentsList.add(col.document(documentPath));
        }

        return _documentsList.size() - 1;
    }

    /**
     * Adds a new document to this CollectionReference with a server-generated ID, after populating it with the provided data.
     * @param index The actual index number of the collection you need to work with.
     * @param dataStr The data in json format.
     */
    private void collection_add(int index, String dataStr){
        toTrace("collection_add starts");
        CollectionReference col = (CollectionReference) findCollectionOrQuery(index);
        toTrace("collection_add 1");
        try {
            // Malformed json dispatches COLLECTION_ADD_FAILURE, unlike set and update, which only
            // trace the error.
            Map<String, Object> data = Conversions.jsonToMap(new JSONObject(dataStr));
            toTrace("collection_add $dataStr:" + dataStr);
            toTrace("collection_add 2");
            // The new document index is assigned when the write completes, so concurrent adds get
            // indices in completion order, not call order. The payload is the collection index,
            // then the document index, for example 3|||7.
            col.add(data).addOnCompleteListener(task -> {
                toTrace("collection_add onComplete");
                if (task.isSuccessful()) {
                    toTrace("collection_add onComplete isSuccessful");
                    _documentsList.add(task.getResult());
                    int docIndex = _documentsList.size() - 1;

                    // on success
                    MyExtension.toDispatch(Constants.COLLECTION_ADD_SUCCESS, index + "|||" + docIndex);
                } else {
                    toTrace("collection_add onComplete isNotSuccessful");
                    // on failure
                    MyExtension.toDispatch(Constants.COLLECTION_ADD_FAILURE, index + "|||" + task.getException().getMessage());
                }
            });
        } catch (JSONException e) {
            // data is malformed json
            MyExtension.toDispatch(Constants.COLLECTION_ADD_FAILURE, index + "|||" + e.getMessage());
        }
    }

    private void batch_run(){
        _db.runBatch(batch -> {
        });
    }

    /**
     * A json parse error is only traced, and the batch is left without this update.
     */
    private void batch_update(int batchIndex, int documentIndex, String data){
        WriteBatch batch = findBatch(batchIndex);
        DocumentReference docRef = findDocument(documentIndex);

        try {
            Map<String, Object> map = Conversions.jsonToMap(new JSONObject(data));
            batch.update(docRef, map);
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }
    }

    private void batch_set(int batchIndex, int documentIndex, String data, String options) {
        WriteBatch batch = findBatch(batchIndex);
        DocumentReference docRef = findDocument(documentIndex);

        try{
            Map<String, Object> map = Conversions.jsonToMap(new JSONObject(data));

            // An empty options string overwrites the whole document; otherwise the rules of
            // convertJsonStrToSetOptions apply. A json parse error leaves the batch unchanged.
            if(options.length() < 1){
                batch.set(docRef, map);
            }else{
                batch.set(docRef, map, convertJsonStrToSetOptions(options));
            }
        }catch (JSONException err){
            toTrace(err.getMessage());
        }
    }

    private void batch_delete(int batchIndex, int documentIndex){
        findBatch(batchIndex).delete(findDocument(documentIndex));
    }

    /**
     * A WriteBatch can be committed only once; later writes or commits on the same index throw.
     * Without the callback flag, the outcome is not reported to AIR.
     */
    private void batch_commit(int batchIndex, boolean withCallback){
        WriteBatch batch = findBatch(batchIndex);
        if(withCallback){
            batch.commit().addOnCompleteListener(task -> {
                if(task.isSuccessful()){
                    MyExtension.toDispatch(Constants.BATCH_SUCCESS, batchIndex + "");
                }else{
                    MyExtension.toDispatch(Constants.BATCH_FAILURE, batchIndex + "|||" + task.getException().getMessage());
                }
            });
        }else{
            batch.commit();
        }
    }

    private void transaction_updateDocumentReference(int docIndex, String data){
        if(_transactionUpdateTask != null){
            _transactionUpdateTask = null;
        }

        try{
            Map<String, Object> map = Conversions.jsonToMap(new JSONObject(data));
            // A new task per call, since an AsyncTask instance can execute only once. A json parse
            // error skips the task entirely, so no TRANSACTION_UPDATE_SUCCESS is sent.
            _transactionUpdateTask = new RunTransactionUpdateTask();
            _transactionUpdateTask.set_document(findDocument(docIndex));
            _transactionUpdateTask.set_data(map);
            _transactionUpdateTask.execute();
        }catch (JSONException err){
            toTrace( err.getMessage() );
        }
    }

    private void transaction_setDocumentReference(int docIndex, String data, String options){
        if(_transactionSetTask != null){
            _transactionSetTask = null;
        }

        try{
            Map<String, Object> map = Conversions.jsonToMap(new JSONObject(data));
            _transactionSetTask = new RunTransactionSetTask();
            _transactionSetTask.set_document(findDocument(docIndex));
            _transactionSetTask.set_data(map);
            // Empty options leave _options null, so the set overwrites the whole document inside
            // the transaction.
            if(options.length() > 0){
                _transactionSetTask.set_options(convertJsonStrToSetOptions(options));
            }

            _transactionSetTask.execute();
        }catch (JSONException err){
            toTrace( err.getMessage() );
        }
    }

    private void transaction_deleteDocumentReference(int docIndex){
        if(_transactionDeleteTask != null){
            _transactionDeleteTask = null;
        }

        _transactionDeleteTask = new RunTransactionDeleteTask();
        _transactionDeleteTask.set_document(findDocument(docIndex));
        _transactionDeleteTask.execute();
    }

    private void transaction_getDocumentSnapshot(int docIndex){
        if(_transactionGetDocumentTask != null){
            _transactionGetDocumentTask = null;
        }

        _transactionGetDocumentTask = new RunTransactionGetTask();
        _transactionGetDocumentTask.set_document(findDocument(docIndex));
        _transactionGetDocumentTask.execute();
    }

    private void setFirestoreSettings(String settingsJsonStr){
        JSONObject json = null;

        try {
            json = new JSONObject(settingsJsonStr);
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }

        if(json != null){
            // Firestore accepts settings only before the instance is first used; calling this
            // later throws IllegalStateException. On a parse error the settings are left as they
            // were.
            _db.setFirestoreSettings(convertJsonToFirestoreSettings(json));
        }
    }

    /**
     * Only the exact strings "INCLUDE", "EXCLUDE" and "" are mapped; any other value, including
     * lower case, returns null.
     */
    private MetadataChanges convertStrToMetadataChanges(String value){
        MetadataChanges result = null;

        if(value.equals("INCLUDE")){
            result = MetadataChanges.INCLUDE;
        }else if(value.equals("EXCLUDE") || value.equals(""))
        {
            result = MetadataChanges.EXCLUDE;
        }

        return result;
    }

    private JSONObject convertQuerySnapshotToJson(QuerySnapshot snapshots, MetadataChanges metadataChanges){
        JSONObject jsonObject = new JSONObject();

        if(snapshots == null){
            return jsonObject;
        }

        try {
            jsonObject.put("isEmpty", snapshots.isEmpty());
            jsonObject.put("size", snapshots.size());

            // Every conversion appends the snapshot's query, giving it a fresh index in the shared
            // list even when it equals an existing one.
            _collectionsAndQueriesList.add(snapshots.getQuery());
            int index = _collectionsAndQueriesList.size() - 1;
            jsonObject.put("reference", index);

            JSONObject metadata = new JSONObject();
            metadata.put("hasPendingWrites", snapshots.getMetadata().hasPendingWrites());
            metadata.put("isFromCache", snapshots.getMetadata().isFromCache());
            jsonObject.put("metadata", metadata);

            JSONArray docsArr = new JSONArray();
            List<DocumentSnapshot> docs = snapshots.getDocuments();

            for(int i = 0; i < docs.size(); i++){
                DocumentSnapshot doc = docs.get(i);
                JSONObject docObj = convertDocumentSnapshotToJson(doc);
                // Each document is added as a JSON string, not an object, so every entry needs its
                // own parse.
                docsArr.put(docObj.toString());
            }

            jsonObject.put("documents", docsArr);

            JSONArray docChanges = new JSONArray();
            List<DocumentChange> docChs = snapshots.getDocumentChanges(metadataChanges);
  
            for(int i = 0; i < docChs.size(); i++){
                DocumentChange ch = docChs.get(i);
                JSONObject docChObj = convertDocumentChangeToJson(ch);
                docChanges.put(docChObj.toString());
            }

            jsonObject.put("documentChanges", docChanges);

        } catch (JSONException e) {
            toTrace( e.getMessage() );
        }

        return jsonObject;
    }

    private JSONObject convertDocumentChangeToJson(DocumentChange documentChange){
        JSONObject jsonObject = new JSONObject();

        try {
            // oldIndex is -1 for an added document and newIndex is -1 for a removed one.
            jsonObject.put("newIndex", documentChange.getNewIndex());
            jsonObject.put("oldIndex", documentChange.getOldIndex());

            JSONObject docObj = convertDocumentSnapshotToJson(documentChange.getDocument());
            jsonObject.put("document", docObj.toString());

            // Type codes: 0 is added, 1 is modified, 2 is removed. The AIR side must use the same
            // mapping.
            switch(documentChange.getType()){
                case ADDED: jsonObject.put("type", 0);break;
                case MODIFIED: jsonObject.put("type", 1);break;
                case REMOVED: jsonObject.put("type", 2);break;
            }

        } catch (JSONException e) {
            toTrace( e.getMessage() );
        }

        return jsonObject;
    }

    /**
     * "merge" gives merge(). A JSON array of field paths gives mergeFields; for example
     * ["name","address.city"] merges only those two fields. Text that does not parse as an array
     * also falls back to merge(). Callers treat the empty string as "no options" before reaching
     * here.
     */
    private SetOptions convertJsonStrToSetOptions(String jsonStr){
        List<String> array = null;

        if(jsonStr.equals("merge")){
            return SetOptions.merge();
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            array = new ArrayList<>();

            for(int i = 0; i < jsonArray.length(); i++){
                array.add(jsonArray.getString(i));
            }

        } catch (JSONException e) {
            toTrace( e.getMessage() );
        }

        if(array == null){
            return SetOptions.merge();
        }else{
            return SetOptions.mergeFields(array);
        }
    }

    // converts Timestamp values to epoch milliseconds, also inside nested maps and lists
    private Map<String, Object> checkDicForServerValue(Map<String, Object> dic){
        // Returns a new map and leaves the input unchanged. Nested values are walked only when
        // they are a Map or an ArrayList; every other type is copied as is.
        Map<String, Object> newDic = new HashMap<>();

        for (Map.Entry<String, Object> entry : dic.entrySet()) {
            if(entry.getValue() instanceof String){
                newDic.put(entry.getKey(), entry.getValue());
            }else if(entry.getValue() instanceof Map){
                //noinspection unchecked
                newDic.put(entry.getKey(), checkDicForServerValue((Map<String, Object>) entry.getValue()));
            }else if(entry.getValue() instanceof ArrayList){
                //noinspection unchecked
                newDic.put(entry.getKey(), checkArrForServerValue((ArrayList) entry.getValue()));
            }else if(entry.getValue() instanceof Timestamp){
                Timestamp timestamp = (Timestamp) entry.getValue();
                // Only whole seconds are kept: 12 seconds plus 900000000 nanoseconds gives 12000,
                // not 12900.
                newDic.put(entry.getKey(), timestamp.getSeconds() * 1000L);
            }else{
                newDic.put(entry.getKey(), entry.getValue());
            }
        }

        return newDic;
    }

    // converts Timestamp values to epoch milliseconds, also inside nested maps and lists
    private ArrayList<Object> checkArrForServerValue(ArrayList<Object> arr){
        // Same conversion for list elements, keeping the element order.
        ArrayList<Object> newArr = new ArrayList<>();

        for (Object o : arr) {
            if(o instanceof String){
                newArr.add(o);
            }else if(o instanceof Map){
                //noinspection unchecked
                newArr.add(checkDicForServerValue((Map<String, Object>) o));
            }else if(o instanceof ArrayList){
                //noinspection unchecked
                newArr.add(checkArrForServerValue((ArrayList) o));
            }else if(o instanceof Timestamp){
                Timestamp timestamp = (Timestamp) o;
                newArr.add(timestamp.getSeconds() * 1000L);
            }else{
                newArr.add(o);
            }
        }

        return newArr;
    }

    private JSONObject convertDocumentSnapshotToJson(DocumentSnapshot snapshot){
        JSONObject jsonObject = new JSONObject();

        if(snapshot == null){
            return jsonObject;
        }

        // A missing document yields {} with no exists key, the same result as a null snapshot.
        if(!snapshot.exists()){
            return jsonObject;
        }

        try {
            jsonObject.put("exists", snapshot.exists());
            jsonObject.put("id", snapshot.getId());

            // Timestamp values are turned into epoch milliseconds before the data is converted to json
            toTrace("convertDocumentSnapshotToJson 0.1");
            // getData cannot be null here, because missing documents returned earlier. The
            // behavior decides what an unresolved server timestamp reads as: NONE gives null,
            // ESTIMATE a local estimate, and PREVIOUS the previous value.
            Map<String, Object> map = snapshot.getData(_serverTimestampBehavior);
            Map<String, Object> updatedMap = checkDicForServerValue(map);

            Gson gson = new Gson();
            // Gson turns the nested maps and lists into a JSON string that is stored as a string
            // value, so the receiver has to parse data a second time.
            jsonObject.put("data", gson.toJson(updatedMap));

            // Every conversion appends a new reference, so the same document gets a new index each
            // time a snapshot is converted, including on every listener event.
            _documentsList.add(snapshot.getReference());
            int index = _documentsList.size() - 1;
            jsonObject.put("reference", index);

            JSONObject metadata = new JSONObject();
            metadata.put("hasPendingWrites", snapshot.getMetadata().hasPendingWrites());
            metadata.put("isFromCache", snapshot.getMetadata().isFromCache());
            jsonObject.put("metadata", metadata);
        } catch (JSONException e) {
            toTrace( e.getMessage() );
        }

        return jsonObject;
    }

    /**
     * get the firestore settings from this native extension.
     * @return JSONObject which will contain the properties set on the firestore settings.
     */
    private JSONObject convertFirestoreSettingsToJson(){
        FirebaseFirestoreSettings settings = this._db.getFirestoreSettings();
        JSONObject jsonObject = new JSONObject();

        try{
            jsonObject.put("host", settings.getHost());
            jsonObject.put("isPersistenceEnabled", settings.isPersistenceEnabled());
            jsonObject.put("isSslEnabled", settings.isSslEnabled());
            jsonObject.put("cacheSizeBytes", settings.getCacheSizeBytes());
        }catch (JSONException e) {
            toTrace( e.getMessage() );
        }

        return jsonObject;
    }

    private FirebaseFirestoreSettings convertJsonToFirestoreSettings(JSONObject settings){
        // The builder starts from SDK defaults, not from the current settings, so keys missing
        // from the json fall back to defaults instead of keeping earlier values.
        FirebaseFirestoreSettings.Builder builder = new FirebaseFirestoreSettings.Builder();

        try {
            if(settings.has("host")){
                builder.setHost(settings.getString("host"));
            }

            if(settings.has("isPersistenceEnabled")){
                builder.setPersistenceEnabled(settings.getBoolean("isPersistenceEnabled"));
            }

            if(settings.has("isSslEnabled")){
               builder.setSslEnabled(settings.getBoolean("isSslEnabled"));
            }

            if(settings.has("cacheSizeBytes")){
                // Any negative size selects an unlimited cache, for example -1. Zero and positive
                // values are passed through, and the builder rejects sizes below the SDK minimum.
                long bytes = settings.getLong("cacheSizeBytes");
                if(bytes < 0){
                    builder.setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED);
                }else{
                    builder.setCacheSizeBytes(bytes);
                }
            }

        } catch (JSONException e) {
            toTrace( e.getMessage() );
        }

        return builder.build();
    }

    /**
     * Only the exact strings "SERVER" and "CACHE" change the source. Anything else, including the
     * empty string, reads with DEFAULT, which uses the server and falls back to the cache when
     * offline.
     */
    private Source convertStrToSource(String value){
        Source result = Source.DEFAULT;

        if(value.equals("SERVER")){
            result = Source.SERVER;
        }else if(value.equals("CACHE")){
            result = Source.CACHE;
        }

        return result;
    }

    /**
     * A plain list lookup: an index outside 0 to size-1 throws IndexOutOfBoundsException, and a
     * stored null comes back as null.
     */
    private Object findCollectionOrQuery(int index){
	    return this._collectionsAndQueriesList.get(index);
    }

    private DocumentReference findDocument(int index){
	    return this._documentsList.get(index);
    }

    private WriteBatch findBatch(int index){
	    return this._batchesList.get(index);
    }

    /**
     * Removed listeners are still returned, because their slots are never cleared.
     */
    private ListenerRegistration findListener(int index){
	    return this._snapshotListeners.get(index);
    }

    private void toTrace(String str){
		com.zalvolio.dependency.overrideAir.MyExtension.toTrace(Constants.ANE_NAME, this.getClass().getSimpleName(), str);
	}
	
	/**
	 * Drives one transaction whose body is steered from the AIR side. createTransaction builds the
	 * task and executeTransaction starts it. The AIR side then issues get, set, update and delete
	 * commands and ends with transaction_keep or transaction_abort. An AsyncTask can execute only
	 * once, so each transaction needs a new instance.
	 */
	private class RunTransactionTask extends AsyncTask<Void, String, String> {
	    private String _transactionOutcome;
	    private boolean _transactionKeep = false;
	    private boolean _transactionAbort = false;

        public void set_transactionOutcome(String _transactionOutcome) {
            this._transactionOutcome = _transactionOutcome;
        }

        public void set_transactionKeep(Boolean _keep) {
            this._transactionKeep = _keep;
        }

        public void set_transactionAbort(Boolean _abort) {
            this._transactionAbort = _abort;
        }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        toTrace("onPreExecute");
	        // Set on the main thread before any background work starts. Between createTransaction
	        // and executeTransaction the flag is still false, so another createTransaction in that
	        // window replaces the task. The flag is cleared only in the success and failure
	        // listeners.
	        isTransactionBusy = true;
        }

        @Override
        protected String doInBackground(Void... voids) {

            toTrace("doInBackground");

            // runTransaction returns at once and Firestore runs the function on a background
            // thread, which is why blocking in wait does not stall the UI. doInBackground
            // therefore returns immediately, and onPostExecute runs long before the transaction
            // ends.
            _db.runTransaction((Transaction.Function<String>) transaction -> {
                // Firestore may run this function more than once when documents it read change
                // meanwhile. Each run stores its own transaction here and dispatches
                // TRANSACTION_BEGIN again, so the AIR side must repeat its reads and writes after
                // every BEGIN.
                _currTransaction = transaction;
                _transactionKeep = false;
                MyExtension.toDispatch(Constants.TRANSACTION_BEGIN, "");

                // waits until transaction_keep or transaction_abort has set its flag, even when
                // it came before this wait or the wait wakes up by itself
                synchronized (transaction) {
                    try {
                        while (!_transactionKeep && !_transactionAbort)
                            transaction.wait();
                    } catch (InterruptedException e) {
                        toTrace( "transaction doInBackground error = " + e.getMessage());
                    }
                }

                // Only _transactionAbort decides the result. Throwing from the function makes
                // Firestore fail the transaction without applying any staged write, and the
                // failure listener then dispatches TRANSACTION_FAILURE with the exception message.
                if(_transactionAbort){
                    throw new FirebaseFirestoreException("ABORTED", FirebaseFirestoreException.Code.ABORTED);
                }else{
                    if(_transactionKeep){
                        toTrace( _transactionOutcome );
                    }
                }

                // Returning normally commits every write staged through the set, update and delete
                // tasks. The returned string becomes the success value dispatched with
                // TRANSACTION_COMPLETE. Besides ending the wait, _transactionKeep only affects the
                // trace, so the outcome is whatever was last stored, possibly null.
                return _transactionOutcome;
            }).addOnSuccessListener(s -> {
                // on success
                isTransactionBusy = false;
                // From here on, transaction commands have no transaction to act on until the next
                // TRANSACTION_BEGIN.
                _currTransaction = null;

                MyExtension.toDispatch(Constants.TRANSACTION_COMPLETE, s);
            }).addOnFailureListener(e -> {
                // on failure
                isTransactionBusy = false;
                _currTransaction = null;

                MyExtension.toDispatch(Constants.TRANSACTION_FAILURE, e.getMessage());
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            toTrace("onPostExecute");
        }
    }

    private class RunTransactionUpdateTask extends AsyncTask<Void, Void, Void>{
        private DocumentReference _document;
        private Map<String, Object> _map;

        public void set_document(DocumentReference _document) {
            this._document = _document;
        }

        public void set_data(Map<String, Object> _map) {
            this._map = _map;
        }

        /**
         * Only stages the write. TRANSACTION_UPDATE_SUCCESS means the write was queued, and it
         * takes effect only if the transaction later commits. This needs _currTransaction, so it
         * must run between TRANSACTION_BEGIN and keep or abort.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            _currTransaction.update(_document, _map);
            MyExtension.toDispatch(Constants.TRANSACTION_UPDATE_SUCCESS, "");
            return null;
        }
    }

    private class RunTransactionSetTask extends AsyncTask<Void, Void, Void>{
        private DocumentReference _document;
        private Map<String, Object> _map;
        private SetOptions _options;

        public void set_document(DocumentReference _document) {
            this._document = _document;
        }

        public void set_data(Map<String, Object> _map) {
            this._map = _map;
        }

        public void set_options(SetOptions _options) {
            this._options = _options;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // _options stays null when no options string was given, which means a full overwrite
            // of the document.
            if(_options == null){
                _currTransaction.set(_document, _map);
            }else{
                _currTransaction.set(_document, _map, _options);
            }

            MyExtension.toDispatch(Constants.TRANSACTION_SET_SUCCESS, "");
            return null;
        }
    }

    private class RunTransactionDeleteTask extends AsyncTask<Void, Void, Void>{
	    private DocumentReference _document;

	    public void set_document(DocumentReference _document) {
	        this._document = _document;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Staged only; TRANSACTION_DELETE_SUCCESS does not mean the document is gone until the
            // transaction commits.
            _currTransaction.delete(_document);

            MyExtension.toDispatch(Constants.TRANSACTION_DELETE_SUCCESS, "");
            return null;
        }
    }

    private class RunTransactionGetTask extends AsyncTask<Void, Void, Void>{
	    private DocumentReference _document;

        public void set_document(DocumentReference _document) {
            this._document = _document;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Transaction.get blocks until the read finishes, which is why it runs off the
                // main thread. Firestore requires every read in a transaction to come before any
                // write, so gets must be issued before set, update or delete. A missing document
                // is reported as {}.
                DocumentSnapshot snap = _currTransaction.get(_document);
                // The conversion adds to _documentsList, so it runs on the main thread like
                // every other addition.
                _activity.runOnUiThread(() -> MyExtension.toDispatch(Constants.TRANSACTION_GET_SUCCESS,
                        convertDocumentSnapshotToJson(snap).toString()));
            } catch (FirebaseFirestoreException e) {
                MyExtension.toDispatch(Constants.TRANSACTION_GET_FAILURE, e.getMessage());
            }

            return null;
        }
    }
}
