/*
 * String names shared across the storage extension: ANE_NAME tags trace messages written by
 * MyExtension.toDispatch, and the rest are event names, mostly success and failure pairs per
 * operation, plus task states for progress, pause, cancel, failure and completion.
 */
package com.zalvolio.firebase.storage;

public class Constants {
    public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.storage";
    public static String TASK_SUCCESS = "onTaskSuccess";
    public static String TASK_PROGRESS = "onTaskProgress";
    public static String TASK_PAUSED = "onTaskPaused";
    public static String TASK_CANCELED = "onTaskCanceled";
    public static String TASK_FAILED = "onTaskFailed";
    public static String TASK_COMPLETE = "onTaskComplete";
    public static String GET_BYTES_FAILED = "onGetBytesFailed";
    public static String GET_BYTES_SUCCESS = "onGetBytesSuccess";
    public static String GET_DOWNLOAD_URL_FAILED = "onGetDownloadUrlFailed";
    public static String GET_DOWNLOAD_URL_SUCCESS = "onGetDownloadUrlSuccess";
    public static String METADATA_GET_FAILED = "onMetadataGetFailed";
    public static String METADATA_GET_SUCCESS = "onMetadataGetSuccess";
    public static String METADATA_UPDATE_FAILED = "onMetadataUpdateFailed";
    public static String METADATA_UPDATE_SUCCESS = "onMetadataUpdateSuccess";
    public static String REFERENCE_DELETE_FAILED = "onReferenceDeleteFailed";
    public static String REFERENCE_DELETE_SUCCESS = "onReferenceDeleteSuccess";

    /**
     * Unlike the non-final fields above, these are compile-time constants, so their values are
     * copied into the classes that read them and cannot be reassigned.
     */
    public static final String LIST_FILES_SUCCESS = "onListFilesSuccess";
    public static final String LIST_FILES_FAILURE = "onListFilesFailure";
    public static final String LIST_ALL_FILES_SUCCESS = "onListAllFilesSuccess";
    public static final String LIST_ALL_FILES_FAILURE = "onListAllFilesFailure";
}
