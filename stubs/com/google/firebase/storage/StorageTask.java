/*
 * Stand-in for Firebase Storage's StorageTask, which no registry serves: the common part of
 * upload and download tasks. A transfer moves one chunk per step posted to the main looper, so
 * pause, resume and cancel (called on that thread too) act between chunks. Results go through a
 * play-services TaskCompletionSource; a removed listener stays registered there but is no longer
 * called.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public abstract class StorageTask<S> extends Task<S> {
    static final int CHUNK = 16 * 1024;

    final StorageReference ref;
    long bytesTransferred;
    long totalByteCount;
    StorageException error;
    private boolean paused;
    private boolean stepPosted;
    private final TaskCompletionSource<S> result = new TaskCompletionSource<>();
    private final TaskCompletionSource<Void> canceled = new TaskCompletionSource<>();
    private final Set<Object> live = new HashSet<>();
    private final Map<Object, Consumer<S>> progressListeners = new LinkedHashMap<>();
    private final Map<Object, Consumer<S>> pausedListeners = new LinkedHashMap<>();

    StorageTask(StorageReference ref) {
        this.ref = ref;
        ref.storage.active.add(this);
        postStep();
    }

    /** Reads up to buffer.length bytes of the source at position; -1 or 0 at its end. */
    abstract int read(long position, byte[] buffer) throws Exception;

    /** The file the bytes go to. */
    abstract File target();

    /** Runs after the last chunk, before the task succeeds. */
    void finish() throws Exception {
    }

    abstract S snapshot();

    /** The task's state as it is now: bytes moved, total and error. */
    public static class SnapshotBase {
        private final long bytesTransferred;
        private final long totalByteCount;
        private final StorageException error;

        SnapshotBase(StorageTask<?> task) {
            bytesTransferred = task.bytesTransferred;
            totalByteCount = task.totalByteCount;
            error = task.error;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public StorageException getError() {
            return error;
        }
    }

    private void postStep() {
        if (stepPosted) return;
        stepPosted = true;
        // Every chunk runs on the main thread here, where Firebase does the transfer work on
        // background threads of its own.
        new Handler(Looper.getMainLooper()).post(() -> {
            stepPosted = false;
            if (paused || isComplete()) return;
            try {
                byte[] buffer = new byte[CHUNK];
                int n = Math.max(read(bytesTransferred, buffer), 0);
                try (RandomAccessFile out = new RandomAccessFile(target(), "rw")) {
                    out.setLength(bytesTransferred);
                    out.seek(bytesTransferred);
                    out.write(buffer, 0, n);
                }
                bytesTransferred += n;
                if (bytesTransferred >= totalByteCount) finish();
            } catch (Exception e) {
                fail(StorageException.wrap(e));
                return;
            }
            fire(progressListeners);
            if (bytesTransferred < totalByteCount) {
                postStep();
            } else {
                ref.storage.active.remove(this);
                result.setResult(snapshot());
            }
        });
    }

    private void fail(StorageException e) {
        error = e;
        ref.storage.active.remove(this);
        result.setException(e);
    }

    private void fire(Map<Object, Consumer<S>> listeners) {
        S snapshot = snapshot();
        for (Consumer<S> listener : new ArrayList<>(listeners.values())) listener.accept(snapshot);
    }

    /** Stops the transfer after the chunk in hand; false when it is paused or complete already. */
    public boolean pause() {
        if (paused || isComplete()) return false;
        paused = true;
        fire(pausedListeners);
        return true;
    }

    /** Goes on from the bytes moved so far; false unless the task is paused. */
    public boolean resume() {
        if (!paused || isComplete()) return false;
        paused = false;
        postStep();
        return true;
    }

    /** Ends the task with an ERROR_CANCELED failure; false when it is complete already. */
    public boolean cancel() {
        if (isComplete()) return false;
        fail(new StorageException(StorageException.ERROR_CANCELED, "The operation was canceled.", null));
        canceled.setResult(null);
        return true;
    }

    public S getSnapshot() {
        return snapshot();
    }

    public StorageTask<S> addOnProgressListener(OnProgressListener<? super S> listener) {
        progressListeners.put(listener, listener::onProgress);
        return this;
    }

    public StorageTask<S> removeOnProgressListener(OnProgressListener<? super S> listener) {
        progressListeners.remove(listener);
        return this;
    }

    public StorageTask<S> addOnPausedListener(OnPausedListener<? super S> listener) {
        pausedListeners.put(listener, listener::onPaused);
        return this;
    }

    public StorageTask<S> removeOnPausedListener(OnPausedListener<? super S> listener) {
        pausedListeners.remove(listener);
        return this;
    }

    private OnSuccessListener<S> live(OnSuccessListener<? super S> listener) {
        live.add(listener);
        return s -> {
            if (live.contains(listener)) listener.onSuccess(s);
        };
    }

    private OnFailureListener live(OnFailureListener listener) {
        live.add(listener);
        return e -> {
            if (live.contains(listener)) listener.onFailure(e);
        };
    }

    @Override
    public StorageTask<S> addOnSuccessListener(OnSuccessListener<? super S> listener) {
        result.getTask().addOnSuccessListener(live(listener));
        return this;
    }

    @Override
    public StorageTask<S> addOnSuccessListener(Activity activity, OnSuccessListener<? super S> listener) {
        result.getTask().addOnSuccessListener(activity, live(listener));
        return this;
    }

    @Override
    public StorageTask<S> addOnSuccessListener(Executor executor, OnSuccessListener<? super S> listener) {
        result.getTask().addOnSuccessListener(executor, live(listener));
        return this;
    }

    @Override
    public StorageTask<S> addOnFailureListener(OnFailureListener listener) {
        result.getTask().addOnFailureListener(live(listener));
        return this;
    }

    @Override
    public StorageTask<S> addOnFailureListener(Activity activity, OnFailureListener listener) {
        result.getTask().addOnFailureListener(activity, live(listener));
        return this;
    }

    @Override
    public StorageTask<S> addOnFailureListener(Executor executor, OnFailureListener listener) {
        result.getTask().addOnFailureListener(executor, live(listener));
        return this;
    }

    /** The listener is given this task, so that it sees isCanceled. */
    @Override
    public StorageTask<S> addOnCompleteListener(OnCompleteListener<S> listener) {
        live.add(listener);
        result.getTask().addOnCompleteListener(t -> {
            if (live.contains(listener)) listener.onComplete(this);
        });
        return this;
    }

    @Override
    public StorageTask<S> addOnCanceledListener(OnCanceledListener listener) {
        live.add(listener);
        canceled.getTask().addOnSuccessListener(v -> {
            if (live.contains(listener)) listener.onCanceled();
        });
        return this;
    }

    public StorageTask<S> removeOnSuccessListener(OnSuccessListener<? super S> listener) {
        live.remove(listener);
        return this;
    }

    public StorageTask<S> removeOnFailureListener(OnFailureListener listener) {
        live.remove(listener);
        return this;
    }

    public StorageTask<S> removeOnCompleteListener(OnCompleteListener<S> listener) {
        live.remove(listener);
        return this;
    }

    public StorageTask<S> removeOnCanceledListener(OnCanceledListener listener) {
        live.remove(listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return result.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return result.getTask().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return canceled.getTask().isComplete();
    }

    /** The StorageException of a failed or canceled task; null otherwise. */
    @Override
    public Exception getException() {
        return result.getTask().getException();
    }

    @Override
    public S getResult() {
        return result.getTask().getResult();
    }

    @Override
    public <X extends Throwable> S getResult(Class<X> type) throws X {
        return result.getTask().getResult(type);
    }
}
