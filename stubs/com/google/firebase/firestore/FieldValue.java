/*
 * Stand-in for Firestore's FieldValue (firebase-firestore, which no registry serves): the markers
 * that AirCommand.checkForServerValue puts into written data. Database applies them to the stored
 * field when the write is committed.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Arrays;
import java.util.List;

public final class FieldValue {
    enum Kind { DELETE, SERVER_TIMESTAMP, INCREMENT, ARRAY_UNION, ARRAY_REMOVE }

    /**
     * A server timestamp written while the network is off: its local estimate and the field's value
     * before the write, kept until the network is back.
     */
    record Pending(Timestamp estimate, Object previous) { }

    final Kind kind;
    final double amount;
    final List<Object> elements;

    @SuppressWarnings("unchecked")
    private FieldValue(Kind kind, double amount, Object... elements) {
        this.kind = kind;
        this.amount = amount;
        this.elements = (List<Object>) Database.plain(Arrays.asList(elements));
    }

    /** Removes the field; in a set without merge the field is simply left out. */
    public static FieldValue delete() {
        return new FieldValue(Kind.DELETE, 0);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP, 0);
    }

    /** Adds to a number field; a missing or non-number field becomes the amount. */
    public static FieldValue increment(double amount) {
        return new FieldValue(Kind.INCREMENT, amount);
    }

    /** Appends the elements the array does not hold yet; a non-array field becomes them. */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, 0, elements);
    }

    /** Removes every element equal to one of these; a non-array field becomes empty. */
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(Kind.ARRAY_REMOVE, 0, elements);
    }
}
