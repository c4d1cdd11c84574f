/*
 * Stand-in for Firestore's Transaction (firebase-firestore, which no registry serves): reads
 * return at once from the in-memory Database; writes are staged and committed together when the
 * transaction function returns.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<T> {
        T apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    final List<Database.Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /** Every read must come before the first write of the transaction. */
    public DocumentSnapshot get(DocumentReference doc) throws FirebaseFirestoreException {
        if (!writes.isEmpty()) {
            throw new FirebaseFirestoreException("INVALID_ARGUMENT: a transaction must do all its reads before its writes",
                    FirebaseFirestoreException.Code.INVALID_ARGUMENT);
        }
        firestore.use();
        synchronized (Database.class) {
            return doc.read(!Database.online);
        }
    }

    public void set(DocumentReference doc, Map<String, Object> data) {
        writes.add(new Database.Write(doc.getPath(), Database.Kind.SET, data, null));
    }

    public void set(DocumentReference doc, Map<String, Object> data, SetOptions options) {
        writes.add(new Database.Write(doc.getPath(), Database.Kind.SET, data, options));
    }

    public void update(DocumentReference doc, Map<String, Object> data) {
        writes.add(new Database.Write(doc.getPath(), Database.Kind.UPDATE, data, null));
    }

    public void delete(DocumentReference doc) {
        writes.add(new Database.Write(doc.getPath(), Database.Kind.DELETE, null, null));
    }
}
