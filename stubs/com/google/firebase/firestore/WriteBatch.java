/*
 * Stand-in for Firestore's WriteBatch (firebase-firestore, which no registry serves): writes
 * collected and then committed together, all or none.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    public interface Function {
        void apply(WriteBatch batch);
    }

    private final FirebaseFirestore firestore;
    private final List<Database.Write> writes = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public void set(DocumentReference doc, Map<String, Object> data) {
        add(new Database.Write(doc.getPath(), Database.Kind.SET, data, null));
    }

    public void set(DocumentReference doc, Map<String, Object> data, SetOptions options) {
        add(new Database.Write(doc.getPath(), Database.Kind.SET, data, options));
    }

    public void update(DocumentReference doc, Map<String, Object> data) {
        add(new Database.Write(doc.getPath(), Database.Kind.UPDATE, data, null));
    }

    public void delete(DocumentReference doc) {
        add(new Database.Write(doc.getPath(), Database.Kind.DELETE, null, null));
    }

    /** Nothing is visible before this; a batch commits once and takes no writes after. */
    public Task<Void> commit() {
        check();
        committed = true;
        return Database.commit(writes, null);
    }

    private void add(Database.Write write) {
        check();
        writes.add(write);
    }

    private void check() {
        firestore.use();
        if (committed) throw new IllegalStateException("This write batch has already been committed");
    }
}
