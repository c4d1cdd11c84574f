/*
 * Stand-in for Firestore's DocumentReference (firebase-firestore, which no registry serves): a
 * document path (an even number of segments) in the in-memory Database.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference getParent() {
        return new CollectionReference(firestore, path.substring(0, path.lastIndexOf('/')));
    }

    /** A subcollection; the relative path needs an odd number of segments. */
    public CollectionReference collection(String collectionPath) {
        return firestore.collection(path + "/" + collectionPath);
    }

    public Task<Void> set(Map<String, Object> data) {
        return write(Database.Kind.SET, data, null);
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return write(Database.Kind.SET, data, options);
    }

    /** Keys are dotted field paths; fails with NOT_FOUND when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        return write(Database.Kind.UPDATE, data, null);
    }

    public Task<Void> delete() {
        return write(Database.Kind.DELETE, null, null);
    }

    public Task<DocumentSnapshot> get(Source source) {
        return Database.read(firestore, source, this::read);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    /** The first event carries the current state, then one comes for each change of it. */
    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<DocumentSnapshot> listener) {
        firestore.use();
        return Database.watch(new Database.Watch(firestore, null, this, changes == MetadataChanges.INCLUDE,
                snapshot -> listener.onEvent((DocumentSnapshot) snapshot, null)));
    }

    /** The caller holds the Database lock. */
    DocumentSnapshot read(boolean fromCache) {
        return new DocumentSnapshot(this, Database.docs.get(path), fromCache);
    }

    private Task<Void> write(Database.Kind kind, Map<String, Object> data, SetOptions options) {
        firestore.use();
        return Database.commit(List.of(new Database.Write(path, kind, data, options)), null);
    }
}
