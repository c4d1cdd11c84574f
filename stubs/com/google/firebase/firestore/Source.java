/*
 * Stand-in for Firestore's Source (firebase-firestore, which no registry serves): where a read is
 * served from. DEFAULT reads the server and falls back to local data offline; SERVER fails offline;
 * CACHE always reads local data.
 */
package com.google.firebase.firestore;

public enum Source {
    DEFAULT, SERVER, CACHE
}
