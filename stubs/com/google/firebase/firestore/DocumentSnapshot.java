/*
 * Stand-in for Firestore's DocumentSnapshot (firebase-firestore, which no registry serves): one
 * document as it was when read. The stored maps are never changed after a write, so a snapshot
 * keeps them as they are.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
    /** How a server timestamp still waiting for the server reads. */
    public enum ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    private final DocumentReference reference;
    private final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    DocumentSnapshot(DocumentReference reference, Database.Doc doc, boolean fromCache) {
        this.reference = reference;
        data = doc == null ? null : doc.data();
        metadata = new SnapshotMetadata(doc != null && doc.pending(), fromCache);
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    /**
     * The fields with their maps copied, null for a missing document. A pending server timestamp
     * (never inside an array) reads as null (NONE), its local estimate (ESTIMATE) or the field's
     * value before the write (PREVIOUS).
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData(ServerTimestampBehavior behavior) {
        return data == null ? null : (Map<String, Object>) render(data, behavior);
    }

    Map<String, Object> data() {
        return data;
    }

    String path() {
        return reference.getPath();
    }

    /** Another document, other fields, or (when metadata counts) another pending state. */
    boolean differs(DocumentSnapshot other, boolean metadata) {
        return !path().equals(other.path()) || !Objects.equals(data, other.data)
                || metadata && this.metadata.hasPendingWrites() != other.metadata.hasPendingWrites();
    }

    private static Object render(Object value, ServerTimestampBehavior behavior) {
        if (value instanceof FieldValue.Pending pending) {
            return switch (behavior) {
                case NONE -> null;
                case ESTIMATE -> pending.estimate();
                case PREVIOUS -> render(pending.previous(), behavior);
            };
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new HashMap<>();
            map.forEach((key, field) -> out.put((String) key, render(field, behavior)));
            return out;
        }
        return value;
    }
}
