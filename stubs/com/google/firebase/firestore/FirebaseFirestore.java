/*
 * Stand-in for Firestore's FirebaseFirestore (firebase-firestore, which no registry serves): the
 * instance AirCommand holds. The data lives in Database, in memory for this process; an instance
 * adds its settings, its started and terminated states and the calls that reach the data.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class FirebaseFirestore {
    /** A transaction function may block until the AIR side decides, so each gets its own thread. */
    private static final Executor OWN_THREAD = command -> new Thread(command, "firestore-transaction").start();
    private static FirebaseFirestore instance;

    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    private volatile boolean started, terminated;

    /** The running instance, or after terminate a new one on the same data, with the network enabled. */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            if (!Database.online) Database.network(true);
        }
        return instance;
    }

    /** Turns the log lines of commits and network switches (tag "Firestore") on or off. */
    public static void setLoggingEnabled(boolean enabled) {
        Database.logging = enabled;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, checked(path, 1));
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, checked(path, 0));
    }

    /** The documents of every collection with this id, at any depth. */
    public Query collectionGroup(String collectionId) {
        use();
        if (collectionId.contains("/")) throw new IllegalArgumentException("A collection id has no '/': " + collectionId);
        return new Query(this, collectionId, true);
    }

    public WriteBatch batch() {
        use();
        return new WriteBatch(this);
    }

    public Task<Void> runBatch(WriteBatch.Function function) {
        WriteBatch batch = batch();
        function.apply(batch);
        return batch.commit();
    }

    /**
     * Returns at once and runs the function on its own thread. When it returns, its staged writes
     * are committed together and the task gives its result; when it throws, they are dropped and
     * the task fails with the exception.
     */
    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        use();
        Transaction transaction = new Transaction(this);
        return Tasks.<Void>forResult(null)
                .continueWith(OWN_THREAD, task -> function.apply(transaction))
                .onSuccessTask(Runnable::run, result -> Database.commit(transaction.writes, result));
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    /** Only before the instance is first used. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        if (started) throw new IllegalStateException("Settings can only be set before the instance is first used");
        this.settings = settings;
    }

    public Task<Void> disableNetwork() {
        use();
        Database.network(false);
        return Tasks.forResult(null);
    }

    public Task<Void> enableNetwork() {
        use();
        Database.network(true);
        return Tasks.forResult(null);
    }

    /** Runs on the main thread after the snapshot listeners have had their events. */
    public ListenerRegistration addSnapshotsInSyncListener(Runnable runnable) {
        use();
        return Database.watch(new Database.Watch(this, null, null, false, event -> runnable.run()));
    }

    /** Stops this instance's listeners; every later call on it that reaches the data throws IllegalStateException. */
    public Task<Void> terminate() {
        synchronized (FirebaseFirestore.class) {
            if (instance == this) instance = null;
        }
        terminated = true;
        Database.drop(this);
        return Tasks.forResult(null);
    }

    /**
     * Only before first use or after terminate. No server stands behind this replacement, so the
     * local data it clears is all the data.
     */
    public Task<Void> clearPersistence() {
        if (started && !terminated) {
            return Tasks.forException(new FirebaseFirestoreException("FAILED_PRECONDITION: persistence can only be cleared before first use or after terminate",
                    FirebaseFirestoreException.Code.FAILED_PRECONDITION));
        }
        Database.clear();
        return Tasks.forResult(null);
    }

    /** Every call that reaches the data passes here: refused after terminate, and marks first use. */
    void use() {
        if (terminated) throw new IllegalStateException("This Firestore instance has been terminated");
        started = true;
    }

    /** Collection paths have an odd number of segments (parity 1), document paths an even one. */
    private String checked(String path, int parity) {
        use();
        List<String> segments = Arrays.asList(path.split("/", -1));
        if (segments.size() % 2 != parity || segments.contains("")) {
            throw new IllegalArgumentException("Invalid " + (parity == 1 ? "collection" : "document") + " path '" + path
                    + "': it needs an " + (parity == 1 ? "odd" : "even") + " number of non-empty segments");
        }
        return path;
    }
}
