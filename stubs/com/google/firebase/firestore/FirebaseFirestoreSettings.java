/*
 * Stand-in for Firestore's FirebaseFirestoreSettings (firebase-firestore, which no registry
 * serves). The values are kept and read back; nothing connects to the host.
 */
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    public static final long CACHE_SIZE_UNLIMITED = -1;
    private static final long MINIMUM_CACHE_SIZE = 1024 * 1024;

    private final String host;
    private final boolean persistenceEnabled, sslEnabled;
    private final long cacheSizeBytes;

    private FirebaseFirestoreSettings(Builder builder) {
        host = builder.host;
        persistenceEnabled = builder.persistenceEnabled;
        sslEnabled = builder.sslEnabled;
        cacheSizeBytes = builder.cacheSizeBytes;
    }

    public String getHost() {
        return host;
    }

    public boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public long getCacheSizeBytes() {
        return cacheSizeBytes;
    }

    /** Starts from the defaults: the public host, persistence and SSL on, a 100 MB cache. */
    public static final class Builder {
        private String host = "firestore.googleapis.com";
        private boolean persistenceEnabled = true, sslEnabled = true;
        private long cacheSizeBytes = 100 * 1024 * 1024;

        /**
         * This stub accepts a null host; the Firestore SDK rejects a null host with an exception.
         */
        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        public Builder setSslEnabled(boolean enabled) {
            sslEnabled = enabled;
            return this;
        }

        /** At least 1 MB, or CACHE_SIZE_UNLIMITED. */
        public Builder setCacheSizeBytes(long bytes) {
            if (bytes != CACHE_SIZE_UNLIMITED && bytes < MINIMUM_CACHE_SIZE) {
                throw new IllegalArgumentException("The cache size must be at least " + MINIMUM_CACHE_SIZE + " bytes or CACHE_SIZE_UNLIMITED");
            }
            cacheSizeBytes = bytes;
            return this;
        }

        /**
         * Any mix of values builds here, unlike the Firestore SDK, whose build throws
         * IllegalStateException when SSL is off while the host is still the default one.
         */
        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
