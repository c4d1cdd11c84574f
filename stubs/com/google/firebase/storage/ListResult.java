/*
 * Stand-in for Firebase Storage's ListResult, which no registry serves: one page of the objects
 * (items) and folders (prefixes) directly under a reference.
 */
package com.google.firebase.storage;

import java.util.ArrayList;
import java.util.List;

public class ListResult {
    final List<StorageReference> items = new ArrayList<>();
    final List<StorageReference> prefixes = new ArrayList<>();
    String pageToken;

    public List<StorageReference> getItems() {
        return items;
    }

    public List<StorageReference> getPrefixes() {
        return prefixes;
    }

    /** Continues the listing after this page; null on the last page. */
    public String getPageToken() {
        return pageToken;
    }
}
