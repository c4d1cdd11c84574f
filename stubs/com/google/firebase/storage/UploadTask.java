/*
 * Stand-in for Firebase Storage's UploadTask, which no registry serves: moves bytes, or a local
 * file, in chunks into an upload session file, and on the last chunk makes that file the stored
 * object with fresh metadata. The session URI is the session file's file: URI; an upload given it
 * goes on from the bytes that file holds.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final byte[] bytes;
    private final File file;
    /** The caller's content headers and custom keys, with the reference. */
    private final StorageMetadata given = new StorageMetadata();
    private final File session;
    private StorageMetadata stored;

    UploadTask(StorageReference ref, byte[] bytes, File file, StorageMetadata metadata, Uri sessionUri) {
        super(ref);
        this.bytes = bytes;
        this.file = file;
        given.merge(metadata);
        given.reference = ref;
        String name = sessionUri == null ? UUID.randomUUID().toString() : sessionUri.getLastPathSegment();
        session = new File(ref.storage.dir("sessions"), name);
        bytesTransferred = session.length();
        totalByteCount = bytes != null ? bytes.length : file.length();
    }

    public class TaskSnapshot extends StorageTask.SnapshotBase {
        private final StorageMetadata metadata = stored != null ? stored : given;

        TaskSnapshot() {
            super(UploadTask.this);
        }

        /** given while the upload runs; the stored object's metadata once it succeeded. */
        public StorageMetadata getMetadata() {
            return metadata;
        }

        public Uri getUploadSessionUri() {
            return Uri.fromFile(session);
        }
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot();
    }

    @Override
    int read(long position, byte[] buffer) throws Exception {
        if (bytes != null) {
            int n = (int) Math.min(buffer.length, bytes.length - position);
            System.arraycopy(bytes, (int) position, buffer, 0, n);
            return n;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(position);
            return in.read(buffer);
        }
    }

    @Override
    File target() {
        return session;
    }

    @Override
    void finish() throws Exception {
        FirebaseStorage storage = ref.storage;
        File object = storage.object(ref.path);
        long previousGeneration = object.exists() ? Long.parseLong(storage.metadata(ref).generation) : 0;
        Files.move(session.toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);

        StorageMetadata metadata = new StorageMetadata();
        metadata.merge(given);
        if (metadata.contentType == null) {
            String guessed = URLConnection.guessContentTypeFromName(ref.getName());
            metadata.contentType = guessed != null ? guessed : "application/octet-stream";
        }
        metadata.bucket = storage.bucket;
        metadata.path = ref.path;
        metadata.sizeBytes = object.length();
        metadata.md5Hash = md5(object);
        metadata.creationTimeMillis = metadata.updatedTimeMillis = System.currentTimeMillis();
        // Microseconds, and always above the generation it replaces.
        metadata.generation = String.valueOf(Math.max(metadata.creationTimeMillis * 1000, previousGeneration + 1));
        metadata.metageneration = "1";
        storage.save(metadata);
        metadata.reference = ref;
        stored = metadata;
    }

    /** Base64 of the file's MD5 digest. */
    private static String md5(File file) throws IOException {
        try (DigestInputStream in = new DigestInputStream(new FileInputStream(file), MessageDigest.getInstance("MD5"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return Base64.getEncoder().encodeToString(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Also drops the session's bytes. */
    @Override
    public boolean cancel() {
        if (!super.cancel()) return false;
        session.delete();
        return true;
    }
}
