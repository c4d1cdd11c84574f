/*
 * Stand-in for Firebase Storage's FileDownloadTask, which no registry serves: copies a stored
 * object in chunks into a local file.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.RandomAccessFile;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final File destination;

    FileDownloadTask(StorageReference ref, File destination) {
        super(ref);
        this.destination = destination;
        File object = ref.storage.object(ref.path);
        totalByteCount = object.isFile() ? object.length() : -1;
    }

    public class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot() {
            super(FileDownloadTask.this);
        }
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot();
    }

    @Override
    int read(long position, byte[] buffer) throws Exception {
        // The object is looked up and its length read again for every chunk, from the local
        // folder, where Firebase streams the object from the service over the network.
        File object = ref.storage.existing(ref);
        totalByteCount = object.length();
        try (RandomAccessFile in = new RandomAccessFile(object, "r")) {
            in.seek(position);
            return in.read(buffer);
        }
    }

    @Override
    File target() {
        return destination;
    }
}
