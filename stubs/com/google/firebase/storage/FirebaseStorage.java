/*
 * Stand-in for Firebase Storage's FirebaseStorage, which no registry serves: one bucket, named
 * after the app's package (<package>.appspot.com), whose objects live in a folder on this
 * machine. The folder is the system property firebase.storage.dir, by default firebase-storage
 * under java.io.tmpdir; it is read on each use, so a test can point it elsewhere. All store work
 * runs as steps posted to the main looper, the thread the extension is called on.
 */
package com.google.firebase.storage;

import android.app.Application;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private static final Gson GSON = new Gson();

    final String bucket;
    /** Upload and download tasks not yet complete, paused ones included. */
    final List<StorageTask<?>> active = new ArrayList<>();
    private long maxDownloadRetryTimeMillis = 600_000;
    private long maxOperationRetryTimeMillis = 120_000;
    private long maxUploadRetryTimeMillis = 600_000;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    /** The bucket is named after the app's process, which carries the package name. */
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage(Application.getProcessName() + ".appspot.com");
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String path) {
        return new StorageReference(this, path);
    }

    /** Takes gs://bucket/path URLs of this bucket only. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"gs".equals(uri.getScheme()) || !bucket.equals(uri.getAuthority())) {
            throw new IllegalArgumentException("Not a gs:// URL of bucket " + bucket + ": " + url);
        }
        return getReference(uri.getPath() == null ? "" : uri.getPath());
    }

    public long getMaxDownloadRetryTimeMillis() {
        return maxDownloadRetryTimeMillis;
    }

    public void setMaxDownloadRetryTimeMillis(long millis) {
        maxDownloadRetryTimeMillis = millis;
    }

    public long getMaxOperationRetryTimeMillis() {
        return maxOperationRetryTimeMillis;
    }

    public void setMaxOperationRetryTimeMillis(long millis) {
        maxOperationRetryTimeMillis = millis;
    }

    public long getMaxUploadRetryTimeMillis() {
        return maxUploadRetryTimeMillis;
    }

    public void setMaxUploadRetryTimeMillis(long millis) {
        maxUploadRetryTimeMillis = millis;
    }

    /** Runs work as a posted step; any failure arrives as a StorageException. */
    <T> Task<T> run(Callable<T> work) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            try {
                return work.call();
            } catch (Exception e) {
                throw StorageException.wrap(e);
            }
        });
    }

    /** objects/, metadata/ or sessions/ of this bucket's folder. Object paths are kept flat, URL-encoded. */
    File dir(String kind) {
        String root = System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
        File dir = new File(new File(root, bucket), kind);
        dir.mkdirs();
        return dir;
    }

    File object(String path) {
        return new File(dir("objects"), URLEncoder.encode(path, UTF_8));
    }

    private File metadataFile(String path) {
        return new File(dir("metadata"), URLEncoder.encode(path, UTF_8) + ".json");
    }

    /** The stored object's file; fails when there is none. The root's "file" is the objects folder, so it holds no object. */
    File existing(StorageReference ref) throws StorageException {
        File file = object(ref.path);
        if (!file.isFile()) throw StorageException.notFound(ref);
        return file;
    }

    StorageMetadata metadata(StorageReference ref) throws IOException, StorageException {
        existing(ref);
        StorageMetadata metadata = GSON.fromJson(Files.readString(metadataFile(ref.path).toPath()), StorageMetadata.class);
        metadata.reference = ref;
        return metadata;
    }

    void save(StorageMetadata metadata) throws IOException {
        Files.writeString(metadataFile(metadata.path).toPath(), GSON.toJson(metadata));
    }

    void delete(StorageReference ref) throws StorageException {
        existing(ref).delete();
        metadataFile(ref.path).delete();
    }

    /** The paths of all stored objects. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (String file : dir("objects").list()) names.add(URLDecoder.decode(file, UTF_8));
        return names;
    }

    <T extends StorageTask<?>> List<T> active(Class<T> type, String path) {
        List<T> tasks = new ArrayList<>();
        for (StorageTask<?> task : active) {
            if (type.isInstance(task) && task.ref.path.equals(path)) tasks.add(type.cast(task));
        }
        return tasks;
    }
}
