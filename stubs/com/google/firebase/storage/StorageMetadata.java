/*
 * Stand-in for Firebase Storage's StorageMetadata, which no registry serves: what the store keeps
 * about an object (generation, metageneration, MD5, size, times), and the content headers and
 * custom metadata that a caller sets through the Builder. A field the Builder leaves unset stays
 * null, which is how an upload or updateMetadata knows what it was given.
 */
package com.google.firebase.storage;

import java.util.Set;
import java.util.TreeMap;

public class StorageMetadata {
    String bucket;
    /** The object's name in the bucket: its reference's path without the leading slash. */
    String path;
    String generation;
    String metageneration;
    String md5Hash;
    long sizeBytes;
    long creationTimeMillis;
    long updatedTimeMillis;
    String cacheControl;
    String contentDisposition;
    String contentEncoding;
    String contentLanguage;
    String contentType;
    TreeMap<String, String> custom = new TreeMap<>();
    /** Set on metadata that the store answers with; not saved. */
    transient StorageReference reference;

    /** Takes the content headers and custom keys that given sets, leaving the rest as they are. */
    void merge(StorageMetadata given) {
        if (given == null) return;
        if (given.cacheControl != null) cacheControl = given.cacheControl;
        if (given.contentDisposition != null) contentDisposition = given.contentDisposition;
        if (given.contentEncoding != null) contentEncoding = given.contentEncoding;
        if (given.contentLanguage != null) contentLanguage = given.contentLanguage;
        if (given.contentType != null) contentType = given.contentType;
        custom.putAll(given.custom);
    }

    public String getBucket() {
        return bucket;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public String getGeneration() {
        return generation;
    }

    public String getMetadataGeneration() {
        return metageneration;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public String getContentLanguage() {
        return contentLanguage;
    }

    public String getContentType() {
        return contentType;
    }

    public Set<String> getCustomMetadataKeys() {
        return custom.keySet();
    }

    public String getCustomMetadata(String key) {
        return custom.get(key);
    }

    public StorageReference getReference() {
        return reference;
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setCacheControl(String value) {
            metadata.cacheControl = value;
            return this;
        }

        public Builder setContentDisposition(String value) {
            metadata.contentDisposition = value;
            return this;
        }

        public Builder setContentEncoding(String value) {
            metadata.contentEncoding = value;
            return this;
        }

        public Builder setContentLanguage(String value) {
            metadata.contentLanguage = value;
            return this;
        }

        public Builder setContentType(String value) {
            metadata.contentType = value;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            metadata.custom.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
