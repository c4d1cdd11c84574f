/*
 * Drives the storage extension end to end through an AirHost, calling its functions by name and
 * checking what they return and which events they dispatch. Before each test a fresh temporary
 * folder is set as the "firebase.storage.dir" system property, the host is built and
 * initFirebaseStorage is called; the property is cleared afterwards. References and tasks are
 * integer handles, and results arrive as events whose level string holds fields joined by "|||",
 * read back through last(). In these tests, events from call are already recorded when it returns,
 * while work started with invoke runs on host.settle(), which is how tests act between chunks.
 */
package com.zalvolio.firebase.storage;

import android.app.AlertDialog;

import com.adobe.fre.FREObject;
import com.meldarix.storygame.AirHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.function.Consumer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageCommandTest {
    private static final String EXT = "firebase.storage";
    private static final String BUCKET = "com.meldarix.storygame.appspot.com";
    /**
     * Listener kinds, spliced into names such as UploadTask_addOnPausedListener and
     * UploadTask_removeOnPausedListener.
     */
    private static final String[] KINDS = {"Complete", "Failure", "Paused", "Progress", "Success", "Canceled"};
    /** Three chunks: 16 KiB, 16 KiB and the rest. */
    private static final byte[] BIG = data(40000);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Swappable event handler; the host forwards to whatever this field holds at the time, so
     * pauseOnFirstProgress can replace it mid-test.
     */
    private Consumer<AirHost.Event> onEvent = e -> { };
    private AirHost host;

    @Before
    public void setUp() throws Exception {
        // The property must be set before the host and initFirebaseStorage run so storage lands in
        // the per-test folder.
        System.setProperty("firebase.storage.dir", tmp.getRoot().getPath());
        host = new AirHost(e -> onEvent.accept(e));
        call("initFirebaseStorage");
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.storage.dir");
    }

    @Test
    public void testVersionShowsDemoDialogAndCleaningRestartsHandles() throws Exception {
        // Besides the dialog, this test shows that handles are numbered from 0 and that both
        // cleanAllReferences and initFirebaseStorage restart the numbering.
        call("isTestVersion");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("DEMO ANE!", shadowOf(dialog).getTitle().toString());

        assertEquals(0, ref("a"));
        assertEquals(1, ref("b"));
        call("cleanAllReferences");
        assertEquals(0, ref("c"));
        // Handle 0 now names the new reference "/c", not the discarded "/a".
        assertEquals("/c", call("StorageReference_getPath", 0).getAsString());
        call("initFirebaseStorage");
        assertEquals(0, ref("d"));
    }

    @Test
    public void retryTimesAreKeptPerKind() throws Exception {
        // The fractional 1500.9 reads back as 1500, so only whole milliseconds are kept.
        call("setMaxDownloadRetryTimeMillis", 1500.9);
        call("setMaxOperationRetryTimeMillis", 2500.0);
        call("setMaxUploadRetryTimeMillis", 3500.0);
        assertEquals(1500, call("getMaxDownloadRetryTimeMillis").getAsDouble(), 0);
        assertEquals(2500, call("getMaxOperationRetryTimeMillis").getAsDouble(), 0);
        assertEquals(3500, call("getMaxUploadRetryTimeMillis").getAsDouble(), 0);
    }

    @Test
    public void referencesNavigateTheBucket() throws Exception {
        int root = ref("");
        assertEquals("/", path(root));
        assertEquals("", call("StorageReference_getName", root).getAsString());
        // -1 stands for "no parent" on the root.
        assertEquals(-1, call("StorageReference_getParent", root).getAsInt());
        assertEquals(BUCKET, call("StorageReference_getBucket", root).getAsString());

        // Surplus slashes are collapsed: "images/cats/" plus "/tom.png" gives
        // "/images/cats/tom.png".
        int cat = call("StorageReference_child", ref("images/cats/"), "/tom.png").getAsInt();
        assertEquals("/images/cats/tom.png", path(cat));
        assertEquals("tom.png", call("StorageReference_getName", cat).getAsString());
        assertEquals("/images/cats", path(call("StorageReference_getParent", cat).getAsInt()));
        assertEquals("/", path(call("StorageReference_getParent", ref("images")).getAsInt()));
        assertEquals("/", path(call("StorageReference_getRoot", cat).getAsInt()));
        assertEquals("/images/tom.png", path(call("getReferenceFromUrl", "gs://" + BUCKET + "/images/tom.png").getAsInt()));
    }

    @Test
    public void putBytesStoresWhatGetBytesReturns() throws Exception {
        byte[] text = "Hello, story!".getBytes(UTF_8);
        int hello = ref("notes/hello.txt");
        // An empty metadata string still yields a stored content type, here text/plain for this
        // .txt object.
        JSONObject plain = upload(hello, text, "");
        assertEquals(text.length, plain.getLong("bytesTransferred"));
        assertEquals(text.length, plain.getLong("bytesTotal"));
        assertEquals("text/plain", plain.getJSONObject("metadata").getString("contentType"));

        JSONObject withMeta = upload(ref("notes/x.bin"), data(10), meta("de", "application/x-save", "[{\"slot\":\"1\"}]"));
        JSONObject stored = withMeta.getJSONObject("metadata");
        assertEquals("application/x-save", stored.getString("contentType"));
        assertEquals("de", stored.getString("contentLanguage"));
        assertEquals("[{\"slot\":\"1\"}]", stored.getJSONArray("customMetadata").toString());

        call("StorageReference_getBytes", hello, 100);
        // Fields: [0] the reference handle, [1] the bytes in Base64.
        String[] got = last("onGetBytesSuccess");
        assertEquals(String.valueOf(hello), got[0]);
        assertArrayEquals(text, Base64.getDecoder().decode(got[1]));

        // The object is 13 bytes, so a limit of 5 fails with -13000 and a message naming the
        // limit.
        call("StorageReference_getBytes", hello, 5);
        String[] failed = last("onGetBytesFailed");
        assertEquals("-13000", failed[1]);
        assertTrue(failed[2], failed[2].contains("maximum of 5"));
    }

    @Test
    public void putFileAndGetFileMoveLocalFiles() throws Exception {
        File local = tmp.newFile("save.dat");
        Files.write(local.toPath(), BIG);
        int slot = ref("saves/slot1.dat");
        // An empty contentType in the metadata does not stop the language from being stored.
        JSONObject started = json(call("StorageReference_putFile", slot, local.getPath(), meta("en", "", "[]"), ""));
        call("UploadTask_addOnSuccessListener", started.getInt("id"));
        JSONObject uploaded = new JSONObject(last("onTaskSuccess")[1]);
        assertEquals(BIG.length, uploaded.getLong("bytesTransferred"));
        assertEquals("en", uploaded.getJSONObject("metadata").getString("contentLanguage"));

        File copy = new File(tmp.getRoot(), "copy.dat");
        // The download task's id returns in its success snapshot, checked below.
        int download = json(call("StorageReference_getFile", slot, copy.getPath())).getInt("id");
        call("FileDownloadTask_addOnSuccessListener", download);
        JSONObject downloaded = new JSONObject(last("onTaskSuccess")[1]);
        assertEquals(download, downloaded.getInt("id"));
        assertEquals(BIG.length, downloaded.getLong("bytesTransferred"));
        assertArrayEquals(BIG, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void uploadPausesMidwayResumesAndRemovedListenersStaySilent() throws Exception {
        int big = ref("big.bin");
        int task = json(invoke("StorageReference_putBytes", big, b64(BIG), "")).getInt("id");
        addRemovedAndLiveListeners("UploadTask", task);
        // The first progress event comes after one chunk, so the pause lands at 16384 bytes.
        pauseOnFirstProgress("UploadTask_pause", task);
        host.settle();

        JSONObject paused = new JSONObject(last("onTaskPaused")[1]);
        assertEquals(16384, paused.getLong("bytesTransferred"));
        assertEquals(BIG.length, paused.getLong("bytesTotal"));
        assertEquals("/big.bin", path(paused.getJSONObject("metadata").getInt("ref")));
        assertNull(host.last("onTaskSuccess"));
        assertEquals(16384, json(call("UploadTask_getSnapshot", task)).getLong("bytesTransferred"));
        // Pausing an already paused task answers false.
        assertFalse(call("UploadTask_pause", task).getAsBool());

        assertTrue(call("UploadTask_resume", task).getAsBool());
        assertEquals(BIG.length, new JSONObject(last("onTaskSuccess")[1]).getLong("bytesTransferred"));
        // One progress event per chunk: 16384, 32768 and 40000.
        assertEquals(3, count("onTaskProgress"));
        // Complete fields: [0] listener index, [1] task id, [2] JSON holding the task snapshot.
        String[] complete = last("onTaskComplete");
        assertEquals(String.valueOf(task), complete[1]);
        assertEquals(BIG.length, new JSONObject(complete[2]).getJSONObject("task").getLong("bytesTotal"));
        // An empty string means the task ended without an exception.
        assertEquals("", call("UploadTask_getException", task).getAsString());
        assertFalse(call("UploadTask_resume", task).getAsBool());
        assertNull(host.last("onTaskFailed"));
        // Every onTask event must have come from the surviving listeners at index 1.
        assertOnlyLiveListenersHeard();
    }

    @Test
    public void downloadPausesMidwayAndCancelFailsItWithCanceled() throws Exception {
        int big = ref("big.bin");
        upload(big, BIG, "");
        // Clears the events of the setup upload, whose listener sits at index 0 and would fail
        // assertOnlyLiveListenersHeard.
        host.events.clear();
        File copy = new File(tmp.getRoot(), "copy.bin");
        int task = json(invoke("StorageReference_getFile", big, copy.getPath())).getInt("id");
        addRemovedAndLiveListeners("FileDownloadTask", task);
        pauseOnFirstProgress("FileDownloadTask_pause", task);
        host.settle();

        assertEquals(16384, new JSONObject(last("onTaskPaused")[1]).getLong("bytesTransferred"));
        // The partial file on disk already holds the first chunk while paused.
        assertEquals(16384, copy.length());
        assertEquals(16384, json(call("FileDownloadTask_getSnapshot", task)).getLong("bytesTransferred"));

        // Canceling a paused download succeeds and ends it as a failure with code -13040.
        assertTrue(call("FileDownloadTask_cancel", task).getAsBool());
        assertEquals("1|||" + task, host.last("onTaskCanceled").level);
        String[] failed = last("onTaskFailed");
        assertEquals(String.valueOf(task), failed[1]);
        assertEquals("-13040", failed[2]);
        assertTrue(new JSONObject(last("onTaskComplete")[2]).has("error"));
        assertTrue(call("FileDownloadTask_getException", task).getAsString().contains("StorageException"));
        assertTrue(json(call("FileDownloadTask_getSnapshot", task)).has("lastError"));
        // Once ended, neither resume nor cancel has any effect.
        assertFalse(call("FileDownloadTask_resume", task).getAsBool());
        assertFalse(call("FileDownloadTask_cancel", task).getAsBool());
        assertNull(host.last("onTaskSuccess"));
        assertOnlyLiveListenersHeard();
    }

    @Test
    public void putFileWithSessionUriContinuesFromReceivedBytes() throws Exception {
        File local = tmp.newFile("save.dat");
        Files.write(local.toPath(), BIG);
        int slot = ref("saves/big.dat");
        // Without the session argument this starts a fresh upload, which is paused after its first
        // chunk below.
        int first = json(invoke("StorageReference_putFile", slot, local.getPath(), "", "")).getInt("id");
        invoke("UploadTask_addOnProgressListener", first);
        pauseOnFirstProgress("UploadTask_pause", first);
        host.settle();
        String session = json(call("UploadTask_getSnapshot", first)).getString("uploadSessionUri");

        // Passing the paused upload's session URI starts a new task that reports 16384 bytes
        // already transferred before any work runs.
        JSONObject resumed = json(invoke("StorageReference_putFile", slot, local.getPath(), "", session));
        assertEquals(16384, resumed.getLong("bytesTransferred"));
        host.settle();
        call("StorageReference_getBytes", slot, 100000);
        // The continued upload stores all 40000 bytes, equal to BIG.
        assertArrayEquals(BIG, Base64.getDecoder().decode(last("onGetBytesSuccess")[1]));
        // The first, still paused task can be canceled afterwards.
        assertTrue(call("UploadTask_cancel", first).getAsBool());
    }

    @Test
    public void downloadUrlOpensTheStoredObject() throws Exception {
        int pic = ref("images/pic.png");
        upload(pic, BIG, "");
        call("StorageReference_getDownloadUrl", pic);
        String[] got = last("onGetDownloadUrlSuccess");
        assertEquals(String.valueOf(pic), got[0]);
        // The download URL opens through plain java.net.URL and serves the stored bytes.
        try (InputStream in = new URL(got[1]).openStream()) {
            assertArrayEquals(BIG, in.readAllBytes());
        }
    }

    @Test
    public void metadataIsStoredAndUpdatedOnlyWhereGiven() throws Exception {
        int note = ref("notes/m.txt");
        upload(note, "abc".getBytes(UTF_8), meta("en", "text/markdown", "[{\"a\":\"1\"}]"));
        call("StorageReference_getMetadata", note);
        JSONObject got = new JSONObject(last("onMetadataGetSuccess")[1]);
        assertEquals(BUCKET, got.getString("bucket"));
        assertEquals("notes/m.txt", got.getString("path"));
        assertEquals("m.txt", got.getString("name"));
        assertEquals(3, got.getLong("sizeBytes"));
        // md5Hash is the Base64 of the MD5 digest of the stored content.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest("abc".getBytes(UTF_8))),
                got.getString("md5Hash"));
        // metadataGeneration starts at "1", and on first upload the created and updated times are
        // equal.
        assertEquals("1", got.getString("metadataGeneration"));
        assertTrue(got.getLong("creationTimeMillis") > 0);
        assertEquals(got.getLong("creationTimeMillis"), got.getLong("updatedTimeMillis"));
        assertEquals("/notes/m.txt", path(got.getInt("ref")));

        // An empty contentType leaves "text/markdown" in place, the language is replaced and the
        // custom entries are appended after the old ones.
        call("StorageReference_updateMetadata", note, meta("fr", "", "[{\"b\":\"2\"}]"));
        JSONObject updated = new JSONObject(last("onMetadataUpdateSuccess")[1]);
        assertEquals("text/markdown", updated.getString("contentType"));
        assertEquals("fr", updated.getString("contentLanguage"));
        assertEquals("[{\"a\":\"1\"},{\"b\":\"2\"}]", updated.getJSONArray("customMetadata").toString());
        // A metadata update raises metadataGeneration to "2" but keeps the content generation.
        assertEquals("2", updated.getString("metadataGeneration"));
        assertEquals(got.getString("generation"), updated.getString("generation"));

        // Uploading new content without metadata raises the generation and clears the custom
        // metadata.
        upload(note, "abcd".getBytes(UTF_8), "");
        call("StorageReference_getMetadata", note);
        JSONObject replaced = new JSONObject(last("onMetadataGetSuccess")[1]);
        assertTrue(Long.parseLong(replaced.getString("generation")) > Long.parseLong(got.getString("generation")));
        assertEquals("[]", replaced.getJSONArray("customMetadata").toString());
    }

    @Test
    public void deleteRemovesTheObjectAndEveryCallOnAMissingObjectFails() throws Exception {
        int gone = ref("gone.txt");
        upload(gone, data(3), "");
        call("StorageReference_delete", gone);
        // The success event's level is just the reference handle.
        assertEquals(String.valueOf(gone), host.last("onReferenceDeleteSuccess").level);

        // The root holds no object either.
        for (int missing : new int[]{gone, ref("")}) {
            call("StorageReference_delete", missing);
            call("StorageReference_getBytes", missing, 100);
            call("StorageReference_getDownloadUrl", missing);
            call("StorageReference_getMetadata", missing);
            call("StorageReference_updateMetadata", missing, meta("en", "", "[]"));
            // Every one of the five calls fails with -13010, with the reference handle as field
            // [0].
            for (String code : new String[]{"onReferenceDeleteFailed", "onGetBytesFailed", "onGetDownloadUrlFailed",
                    "onMetadataGetFailed", "onMetadataUpdateFailed"}) {
                String[] failed = last(code);
                assertEquals(code, String.valueOf(missing), failed[0]);
                assertEquals(code, "-13010", failed[1]);
            }
        }
        // getFile on a missing object still returns a task; the failure then reaches its listener
        // with -13010 in field [2], after the listener index and task id.
        int download = json(call("StorageReference_getFile", gone, new File(tmp.getRoot(), "x").getPath())).getInt("id");
        call("FileDownloadTask_addOnFailureListener", download);
        assertEquals("-13010", last("onTaskFailed")[2]);
    }

    @Test
    public void listPagesDirectChildrenInOrderAndListAllGivesThemAll() throws Exception {
        // lib holds files a, b and h directly, c and e only as folders above deeper files, and
        // top.txt sits outside it.
        for (String path : new String[]{"lib/h.txt", "lib/a.txt", "lib/e/f/g.txt", "lib/b.txt", "lib/c/d.txt", "top.txt"}) {
            upload(ref(path), data(1), "");
        }
        int lib = ref("lib");
        // Direct files and folders share one name order, a.txt, b.txt, c, e, h.txt, cut into pages
        // of two: page one has two items, page two two prefixes and page three h.txt alone.
        call("StorageReference_list", lib, 2, "");
        JSONObject page = listed("onListFilesSuccess", lib);
        assertEquals("/lib/a.txt,/lib/b.txt", paths(page, "items"));
        assertEquals(0, page.getJSONArray("prefixes").length());
        call("StorageReference_list", lib, 2, page.getString("pageToken"));
        page = listed("onListFilesSuccess", lib);
        assertEquals(0, page.getJSONArray("items").length());
        assertEquals("/lib/c,/lib/e", paths(page, "prefixes"));
        call("StorageReference_list", lib, 2, page.getString("pageToken"));
        page = listed("onListFilesSuccess", lib);
        assertEquals("/lib/h.txt", paths(page, "items"));
        // The last page has no pageToken.
        assertFalse(page.has("pageToken"));

        call("StorageReference_listAll", lib);
        JSONObject all = listed("onListAllFilesSuccess", lib);
        assertEquals("/lib/a.txt,/lib/b.txt,/lib/h.txt", paths(all, "items"));
        assertEquals("/lib/c,/lib/e", paths(all, "prefixes"));
        int root = ref("");
        call("StorageReference_listAll", root);
        all = listed("onListAllFilesSuccess", root);
        assertEquals("/top.txt", paths(all, "items"));
        assertEquals("/lib", paths(all, "prefixes"));

        // A page size of 0 fails with -13000.
        call("StorageReference_list", lib, 0, "");
        assertEquals("-13000", last("onListFilesFailure")[1]);
    }

    @Test
    public void activeTasksAreListedUntilTheyEndAndACanceledUploadStoresNothing() throws Exception {
        int busy = ref("busy.bin");
        int upload = json(invoke("StorageReference_putBytes", busy, b64(BIG), "")).getInt("id");
        JSONArray active = new JSONArray(invoke("StorageReference_getActiveUploadTasks", busy).getAsString());
        assertEquals(1, active.length());
        // The listed entry carries a new handle one past the task's own id.
        assertEquals(upload + 1, active.getJSONObject(0).getInt("id"));
        invoke("UploadTask_addOnCanceledListener", upload);
        assertTrue(invoke("UploadTask_cancel", upload).getAsBool());
        host.settle();
        // The canceled listener was the first added, so its index is 0.
        assertEquals("0|||" + upload, host.last("onTaskCanceled").level);
        assertEquals("[]", call("StorageReference_getActiveUploadTasks", busy).getAsString());
        call("StorageReference_getBytes", busy, 100000);
        // A canceled upload leaves no object behind.
        assertEquals("-13010", last("onGetBytesFailed")[1]);

        upload(busy, BIG, "");
        invoke("StorageReference_getFile", busy, new File(tmp.getRoot(), "copy").getPath());
        // A download counts as active from start until settle runs it to the end.
        assertEquals(1, new JSONArray(invoke("StorageReference_getActiveDownloadTasks", busy).getAsString()).length());
        host.settle();
        assertEquals("[]", call("StorageReference_getActiveDownloadTasks", busy).getAsString());
    }

    private FREObject call(Object... args) throws Exception {
        return host.call(EXT, args);
    }

    private FREObject invoke(Object... args) throws Exception {
        return host.invoke(EXT, args);
    }

    private int ref(String path) throws Exception {
        return call("getReference", path).getAsInt();
    }

    private String path(int ref) throws Exception {
        return call("StorageReference_getPath", ref).getAsString();
    }

    /** Uploads and answers the snapshot of the success event. */
    private JSONObject upload(int ref, byte[] bytes, String metadata) throws Exception {
        int task = json(call("StorageReference_putBytes", ref, b64(bytes), metadata)).getInt("id");
        call("UploadTask_addOnSuccessListener", task);
        return new JSONObject(last("onTaskSuccess")[1]);
    }

    /** Adds each kind of listener and removes it (index 0 of its list), then adds one that stays (index 1). */
    private void addRemovedAndLiveListeners(String type, int task) throws Exception {
        for (String kind : KINDS) {
            int removed = invoke(type + "_addOn" + kind + "Listener", task).getAsInt();
            invoke(type + "_removeOn" + kind + "Listener", task, removed);
        }
        // Each second add returns 1, so removing a listener does not free its index for reuse.
        for (String kind : KINDS) assertEquals(1, invoke(type + "_addOn" + kind + "Listener", task).getAsInt());
    }

    /**
     * Events carry the listener index as field [0], so a level starting "1|||" came from a live
     * listener.
     */
    private void assertOnlyLiveListenersHeard() {
        for (AirHost.Event e : host.events) {
            if (e.code.startsWith("onTask")) assertTrue(e.toString(), e.level.startsWith("1|||"));
        }
    }

    /**
     * Replaces the event handler so that the first onTaskProgress pauses the task; later events
     * fall through.
     */
    private void pauseOnFirstProgress(String pause, int task) {
        onEvent = e -> {
            if (!e.code.equals("onTaskProgress")) return;
            // The handler is reset before the pause so that events dispatched while pausing do not
            // pause again.
            onEvent = x -> { };
            try {
                assertTrue(invoke(pause, task).getAsBool());
            } catch (Exception ex) {
                // The Consumer cannot throw checked exceptions, so failures are rethrown as
                // AssertionError to fail the test.
                throw new AssertionError(ex);
            }
        };
    }

    private JSONObject listed(String code, int ref) throws Exception {
        String[] fields = last(code);
        // Field [0] must be the listed reference's handle.
        assertEquals(String.valueOf(ref), fields[0]);
        return new JSONObject(fields[1]);
    }

    /** The paths listed under key, comma-separated. */
    private static String paths(JSONObject page, String key) throws Exception {
        JSONArray array = page.getJSONArray(key);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < array.length(); i++) joined.append(i > 0 ? "," : "").append(array.getString(i));
        return joined.toString();
    }

    private int count(String code) {
        return (int) host.events.stream().filter(e -> e.code.equals(code)).count();
    }

    /** The "|||"-separated fields of the last event with this code. */
    private String[] last(String code) {
        AirHost.Event event = host.last(code);
        assertNotNull(code, event);
        // The separator is escaped because split takes a regular expression.
        return event.level.split("\\|\\|\\|");
    }

    private static JSONObject json(FREObject value) throws Exception {
        return new JSONObject(value.getAsString());
    }

    /**
     * Builds the metadata JSON the extension takes; custom must already be JSON array text, and
     * the three other fields are left empty.
     */
    private static String meta(String language, String type, String custom) {
        return "{\"cacheControl\":\"\",\"contentDisposition\":\"\",\"contentEncoding\":\"\",\"contentLanguage\":\""
                + language + "\",\"contentType\":\"" + type + "\",\"customMetadata\":" + custom + "}";
    }

    private static byte[] data(int length) {
        byte[] bytes = new byte[length];
        // A repeatable pattern kept to its low byte, e.g. i = 9 gives 286, stored as 30.
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 31 + 7);
        return bytes;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
