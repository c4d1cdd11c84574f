/*
 * Stand-in for Firebase Storage's OnProgressListener, which no registry serves: told with a
 * snapshot after each chunk a transfer task moves.
 */
package com.google.firebase.storage;

public interface OnProgressListener<S> {
    void onProgress(S snapshot);
}
