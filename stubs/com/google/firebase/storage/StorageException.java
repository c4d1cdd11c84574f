/*
 * Stand-in for Firebase Storage's StorageException, which no registry serves: every failure of
 * the local object store, with an error code that tells the kind of failure.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    /** I/O errors, a size over the caller's maximum, bad arguments. */
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    public static final int ERROR_CANCELED = -13040;

    private final int errorCode;

    StorageException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    static StorageException notFound(StorageReference ref) {
        return new StorageException(ERROR_OBJECT_NOT_FOUND, "Object does not exist at location " + ref, null);
    }

    /** e itself when it is a StorageException, else e wrapped as ERROR_UNKNOWN. */
    static StorageException wrap(Exception e) {
        return e instanceof StorageException ? (StorageException) e : new StorageException(ERROR_UNKNOWN, e.toString(), e);
    }
}
