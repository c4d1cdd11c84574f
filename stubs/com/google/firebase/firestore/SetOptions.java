/*
 * Stand-in for Firestore's SetOptions (firebase-firestore, which no registry serves): how a set
 * merges into the stored document instead of replacing it.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public final class SetOptions {
    /** Dotted field paths to take from the data, or null to merge every field of it. */
    final List<String> fields;

    private SetOptions(List<String> fields) {
        this.fields = fields;
    }

    /** Writes the leaf fields of the data and keeps every other stored field. */
    public static SetOptions merge() {
        return new SetOptions(null);
    }

    /** Writes only these fields, each replaced whole; they must all be in the data. */
    public static SetOptions mergeFields(List<String> fields) {
        return new SetOptions(new ArrayList<>(fields));
    }
}
