/*
 * Fixes the strings shared by the native side and ActionScript: the extension name used as log
 * tag, the handle type names, the FieldValue markers and the status codes that toDispatch sends.
 */
package com.zalvolio.firebase.firestore;

public class Constants {
    /**
     * MyExtension.toDispatch passes this to toTrace, which uses it as the Log.d tag when a
     * dispatch fails.
     */
    public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.firestore";

    /**
     * The type string the AIR side passes with a handle of the shared collection and query list.
     */
    public static final String CLASS_TYPE_COLLECTION = "collection";
    public static final String CLASS_TYPE_QUERY = "query";

    /**
     * A string value starting with one of these markers becomes a FieldValue. Values follow the
     * marker after "@@@", for example "FieldValue.increment@@@5".
     */
    public static final String FIELD_VALUE_TIMESTAMP = "FieldValue.serverTimestamp";
    /**
     * Conversions.jsonToMap sends every string value, at any depth of nested objects and arrays,
     * through AirCommand.checkForServerValue, which is where these markers take effect.
     */
    public static final String FIELD_VALUE_INCREMENT = "FieldValue.increment";
    public static final String FIELD_VALUE_DELETE = "FieldValue.delete";
    public static final String FIELD_VALUE_ARRAY_UNION = "FieldValue.arrayUnion";
    public static final String FIELD_VALUE_ARRAY_REMOVE = "FieldValue.arrayRemove";

    /**
     * Each code goes as the status argument of dispatchStatusEventAsync, which AirHost records as
     * an Event's code, so a name here is what last(code) searches for.
     */
    public static String NETWORK_ENABLED = "onNetworkEnabled";
    public static String NETWORK_DISABLED = "onNetworkDisabled";
    public static String SNAPSHOTS_IN_SYNC = "onSnapshotsInSync";
    public static String BATCH_SUCCESS = "onBatchSuccess";
    public static String BATCH_FAILURE = "onBatchFailure";
    public static String COLLECTION_ADD_SUCCESS = "onCollectionAddSuccess";
    public static String COLLECTION_ADD_FAILURE = "onCollectionAddFailure";
    public static String DOCUMENT_SET_SUCCESS = "onDocumentSetSuccess";
    public static String DOCUMENT_SET_FAILURE = "onDocumentSetFailure";
    public static String DOCUMENT_UPDATE_SUCCESS = "onDocumentUpdateSuccess";
    public static String DOCUMENT_UPDATE_FAILURE = "onDocumentUpdateFailure";
    public static String DOCUMENT_DELETE_SUCCESS = "onDocumentDeleteSuccess";
    public static String DOCUMENT_DELETE_FAILURE = "onDocumentDeleteFailure";
    public static String DOCUMENT_GET_SUCCESS = "onDocumentGetSuccess";
    public static String DOCUMENT_GET_FAILURE = "onDocumentGetFailure";
    public static String DOCUMENT_EVENT_SUCCESS = "onDocumentEventSuccess";
    public static String DOCUMENT_EVENT_FAILURE = "onDocumentEventFailure";
    public static String QUERY_GET_SUCCESS = "onQueryGetSuccess";
    public static String QUERY_GET_FAILURE = "onQueryGetFailure";
    public static String QUERY_EVENT_SUCCESS = "onQueryEventSuccess";
    public static String QUERY_EVENT_FAILURE = "onQueryEventFailure";
    /**
     * Operations mostly pair a success code with a failure code; the transaction's set, update and
     * delete steps have a success code only, and the network and sync codes stand alone.
     */
    public static String TRANSACTION_BEGIN = "onTransactionBegin";
    public static String TRANSACTION_COMPLETE = "onTransactionComplete";
    public static String TRANSACTION_FAILURE = "onTransactionFailure";
    public static String TRANSACTION_GET_SUCCESS = "onTransactionGetSuccess";
    public static String TRANSACTION_GET_FAILURE = "onTransactionGetFailure";
    public static String TRANSACTION_SET_SUCCESS = "onTransactionSetSuccess";
    public static String TRANSACTION_UPDATE_SUCCESS = "onTransactionUpdateSuccess";
    public static String TRANSACTION_DELETE_SUCCESS = "onTransactionDeleteSuccess";
}
