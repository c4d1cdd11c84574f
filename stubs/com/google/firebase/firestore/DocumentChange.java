/*
 * Stand-in for Firestore's DocumentChange (firebase-firestore, which no registry serves): one
 * entry of QuerySnapshot.getDocumentChanges.
 */
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final DocumentSnapshot document;
    private final int oldIndex, newIndex;

    DocumentChange(Type type, DocumentSnapshot document, int oldIndex, int newIndex) {
        this.type = type;
        this.document = document;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    public Type getType() {
        return type;
    }

    public DocumentSnapshot getDocument() {
        return document;
    }

    /** The position before this change, with every earlier change applied; -1 when added. */
    public int getOldIndex() {
        return oldIndex;
    }

    /** The position after this change; -1 when removed. */
    public int getNewIndex() {
        return newIndex;
    }
}
