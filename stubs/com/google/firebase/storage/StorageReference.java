/*
 * Stand-in for Firebase Storage's StorageReference, which no registry serves: a path in the one
 * bucket, and the operations on the object stored there. Paths are kept without leading or
 * trailing slashes ("" is the root); getPath gives them with a leading slash.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public class StorageReference {
    final FirebaseStorage storage;
    final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        StringBuilder normal = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (normal.length() > 0) normal.append('/');
            normal.append(segment);
        }
        this.path = normal.toString();
    }

    public StorageReference child(String childPath) {
        return new StorageReference(storage, path + "/" + childPath);
    }

    /** Null at the root. */
    public StorageReference getParent() {
        if (path.isEmpty()) return null;
        return new StorageReference(storage, path.substring(0, Math.max(path.lastIndexOf('/'), 0)));
    }

    public StorageReference getRoot() {
        return storage.getReference();
    }

    public String getBucket() {
        return storage.bucket;
    }

    /** The last segment of the path; "" at the root. */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    @Override
    public String toString() {
        return "gs://" + storage.bucket + "/" + path;
    }

    public UploadTask putBytes(byte[] bytes) {
        return putBytes(bytes, null);
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return new UploadTask(this, bytes, null, metadata, null);
    }

    public UploadTask putFile(Uri uri) {
        return putFile(uri, null, null);
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return putFile(uri, metadata, null);
    }

    /** With a session URI from an earlier upload's snapshot, continues from the bytes it received. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata, Uri sessionUri) {
        return new UploadTask(this, null, new File(uri.getPath()), metadata, sessionUri);
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(this, destination);
    }

    /** Fails (ERROR_UNKNOWN) when the object is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        return storage.run(() -> {
            File file = storage.existing(this);
            if (file.length() > maxDownloadSizeBytes) {
                throw new StorageException(StorageException.ERROR_UNKNOWN, "The object's " + file.length()
                        + " bytes exceed the maximum of " + maxDownloadSizeBytes + " bytes", null);
            }
            return Files.readAllBytes(file.toPath());
        });
    }

    /** A file: URL of the stored object. */
    public Task<Uri> getDownloadUrl() {
        return storage.run(() -> Uri.fromFile(storage.existing(this)));
    }

    public Task<StorageMetadata> getMetadata() {
        return storage.run(() -> storage.metadata(this));
    }

    /** Changes only the content headers and custom keys that metadata sets. */
    public Task<StorageMetadata> updateMetadata(StorageMetadata metadata) {
        Objects.requireNonNull(metadata);
        return storage.run(() -> {
            StorageMetadata stored = storage.metadata(this);
            stored.merge(metadata);
            stored.metageneration = String.valueOf(Long.parseLong(stored.metageneration) + 1);
            stored.updatedTimeMillis = System.currentTimeMillis();
            storage.save(stored);
            return stored;
        });
    }

    public Task<Void> delete() {
        return storage.run(() -> {
            storage.delete(this);
            return null;
        });
    }

    public Task<ListResult> list(int maxResults) {
        return list(maxResults, null);
    }

    public Task<ListResult> list(int maxResults, String pageToken) {
        return storage.run(() -> page(maxResults, pageToken));
    }

    public Task<ListResult> listAll() {
        return storage.run(() -> page(Integer.MAX_VALUE, null));
    }

    /**
     * The objects and folders directly under this path, sorted by path, that come after pageToken
     * (the last path of the page before), at most maxResults of them.
     */
    private ListResult page(int maxResults, String pageToken) throws StorageException {
        if (maxResults < 1) {
            throw new StorageException(StorageException.ERROR_UNKNOWN, "maxResults must be at least 1", null);
        }
        String base = path.isEmpty() ? "" : path + "/";
        // Folders end in a slash here, so that an object and a folder of one name stay apart.
        TreeSet<String> entries = new TreeSet<>();
        for (String name : storage.names()) {
            if (!name.startsWith(base)) continue;
            int slash = name.indexOf('/', base.length());
            entries.add(slash < 0 ? name : name.substring(0, slash + 1));
        }
        ListResult result = new ListResult();
        Iterator<String> rest = (pageToken == null ? entries : entries.tailSet(pageToken, false)).iterator();
        String last = null;
        for (int i = 0; i < maxResults && rest.hasNext(); i++) {
            last = rest.next();
            (last.endsWith("/") ? result.prefixes : result.items).add(new StorageReference(storage, last));
        }
        result.pageToken = rest.hasNext() ? last : null;
        return result;
    }

    public List<UploadTask> getActiveUploadTasks() {
        return storage.active(UploadTask.class, path);
    }

    public List<FileDownloadTask> getActiveDownloadTasks() {
        return storage.active(FileDownloadTask.class, path);
    }
}
