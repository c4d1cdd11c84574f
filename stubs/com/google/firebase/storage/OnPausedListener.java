/*
 * Stand-in for Firebase Storage's OnPausedListener, which no registry serves: told with a
 * snapshot when a transfer task pauses.
 */
package com.google.firebase.storage;

public interface OnPausedListener<S> {
    void onPaused(S snapshot);
}
