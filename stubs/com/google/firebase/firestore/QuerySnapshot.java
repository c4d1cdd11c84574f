/*
 * Stand-in for Firestore's QuerySnapshot (firebase-firestore, which no registry serves): the
 * result of a query, and for a listener the changes since its previous event.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class QuerySnapshot {
    private final Query query;
    private final List<DocumentSnapshot> documents, previous;
    private final SnapshotMetadata metadata;

    QuerySnapshot(Query query, List<DocumentSnapshot> documents, List<DocumentSnapshot> previous, boolean fromCache) {
        this.query = query;
        this.documents = documents;
        this.previous = previous;
        metadata = new SnapshotMetadata(documents.stream().anyMatch(d -> d.getMetadata().hasPendingWrites()), fromCache);
    }

    public Query getQuery() {
        return query;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    /**
     * The changes that turn the previous result into this one, applied in order: removals first,
     * then each added or modified document, in result order, moved to just after the document
     * before it. Each index counts the earlier changes as applied. With INCLUDE a change of
     * hasPendingWrites alone counts as MODIFIED.
     */
    public List<DocumentChange> getDocumentChanges(MetadataChanges metadataChanges) {
        List<DocumentChange> changes = new ArrayList<>();
        List<DocumentSnapshot> current = new ArrayList<>(previous);
        for (DocumentSnapshot old : previous) {
            if (indexOf(documents, old) < 0) {
                int index = indexOf(current, old);
                current.remove(index);
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED, old, index, -1));
            }
        }
        for (int i = 0; i < documents.size(); i++) {
            DocumentSnapshot doc = documents.get(i);
            int oldIndex = indexOf(current, doc);
            if (oldIndex >= 0 && !doc.differs(current.get(oldIndex), metadataChanges == MetadataChanges.INCLUDE)) continue;
            if (oldIndex >= 0) current.remove(oldIndex);
            int newIndex = i == 0 ? 0 : indexOf(current, documents.get(i - 1)) + 1;
            current.add(newIndex, doc);
            changes.add(new DocumentChange(oldIndex < 0 ? DocumentChange.Type.ADDED : DocumentChange.Type.MODIFIED, doc, oldIndex, newIndex));
        }
        return changes;
    }

    private static int indexOf(List<DocumentSnapshot> list, DocumentSnapshot doc) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).path().equals(doc.path())) return i;
        }
        return -1;
    }
}
