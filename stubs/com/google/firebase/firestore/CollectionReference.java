/*
 * Stand-in for Firestore's CollectionReference (firebase-firestore, which no registry serves): a
 * collection path (an odd number of segments), which is also the query over its documents.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

public class CollectionReference extends Query {
    private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, false);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    /** The document this collection belongs to, or null at top level. */
    public DocumentReference getParent() {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? null : new DocumentReference(firestore, path.substring(0, slash));
    }

    /** A new document with a generated id of 20 letters and digits. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARACTERS.charAt(RANDOM.nextInt(ID_CHARACTERS.length())));
        return document(id.toString());
    }

    public DocumentReference document(String documentPath) {
        return firestore.document(path + "/" + documentPath);
    }

    /** Writes the data to a new document with a generated id; the task gives that document. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference doc = document();
        return Database.commit(List.of(new Database.Write(doc.getPath(), Database.Kind.SET, data, null)), doc);
    }
}
