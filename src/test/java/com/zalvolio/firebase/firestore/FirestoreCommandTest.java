/*
 * These tests drive the Firestore extension the way the game does: every command goes through one
 * host call with a function name and its arguments. Calls that return a handle give back an int
 * that later commands take in place of the object. Results that arrive later are recorded on the
 * host as events, each with a code and a level string, and the tests read them with last and
 * count. Helpers at the bottom turn handles and event payloads into plain ids, field maps and
 * change lists so the assertions can compare short strings.
 */
package com.zalvolio.firebase.firestore;

import android.app.AlertDialog;

import com.adobe.fre.FREObject;
import com.meldarix.storygame.AirHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every command through the extension's "command" function, as the game calls it. The database
 * lives for the whole process, so each test writes to collections of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class FirestoreCommandTest {
    /**
     * Type tags passed next to a handle so query commands know what the number names: a query
     * built straight on a collection handle is passed with COL, one built on an earlier query
     * handle with QUERY.
     */
    private static final String COL = Constants.CLASS_TYPE_COLLECTION, QUERY = Constants.CLASS_TYPE_QUERY;
    private AirHost host;

    /**
     * Runs before each test, so every test gets a new host whose event list starts empty; counts
     * such as count(...) == 3 rely on that.
     */
    @Before
    public void init() throws Exception {
        host = new AirHost();
        call("init");
    }

    @Test
    public void testVersionShowsDemoDialogAndInitFollowsLoggerLevel() throws Exception {
        // isTestVersion shows the demo alert, which Robolectric's shadow lets the test find and
        // read.
        call("isTestVersion");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("DEMO ANE!", shadowOf(dialog).getTitle().toString());

        // The logger level is a static field shared by every test in the process, so the finally
        // block puts it back to 0 even when an assertion fails.
        com.zalvolio.firebase.core.MyExtension.GLOBAL_LOGGER_LEVEL = 1;
        try {
            // init is called again so the changed level takes effect; the write below is then
            // expected to log under the "Firestore" tag.
            call("init");
            // Earlier logs are cleared so only the write's own output is counted.
            ShadowLog.clear();
            set(doc("logging/on"), "{\"a\":1}");
            assertFalse(ShadowLog.getLogsForTag("Firestore").isEmpty());
        } finally {
            com.zalvolio.firebase.core.MyExtension.GLOBAL_LOGGER_LEVEL = 0;
        }
        // Calling init again after resetting the level turns logging off; the second write must
        // leave no "Firestore" logs.
        call("init");
        ShadowLog.clear();
        set(doc("logging/off"), "{\"a\":1}");
        assertTrue(ShadowLog.getLogsForTag("Firestore").isEmpty());
    }

    @Test
    public void settingsApplyBeforeFirstUseOnly() throws Exception {
        // terminate followed by init gives an instance that no command has used yet, which
        // setFirestoreSettings needs, as the last assertion shows.
        call("terminate");
        call("init");
        // Persistence is not passed but reads back as true, and the negative cache size -5 reads
        // back as -1.
        call("setFirestoreSettings", "{\"host\":\"emulator.local:8080\",\"isSslEnabled\":false,\"cacheSizeBytes\":-5}");
        JSONObject settings = new JSONObject(call("getFirestoreSettings").getAsString());
        assertEquals("emulator.local:8080", settings.getString("host"));
        assertFalse(settings.getBoolean("isSslEnabled"));
        assertTrue(settings.getBoolean("isPersistenceEnabled"));
        assertEquals(-1, settings.getLong("cacheSizeBytes"));

        // A cache size of 1000 is below the accepted minimum and throws, while 2000000 is accepted
        // and read back unchanged.
        assertThrows(IllegalArgumentException.class, () -> call("setFirestoreSettings", "{\"cacheSizeBytes\":1000}"));
        call("setFirestoreSettings", "{\"cacheSizeBytes\":2000000}");
        assertEquals(2000000, new JSONObject(call("getFirestoreSettings").getAsString()).getLong("cacheSizeBytes"));

        // Creating the first reference counts as first use, so later settings calls throw
        // IllegalStateException.
        call("createCollectionReference", "settings");
        assertThrows(IllegalStateException.class, () -> call("setFirestoreSettings", "{}"));
    }

    @Test
    public void referencesFollowPaths() throws Exception {
        int users = num("createCollectionReference", "refs");
        assertEquals("refs", call("collection_getId", users).getAsString());
        // A top-level collection has no parent document, which the command reports as -1 instead
        // of a handle.
        assertEquals(-1, num("collection_getParent", users));
        int ann = num("collection_document", users, "ann");
        assertEquals("refs/ann", call("documentReference_getPath", ann).getAsString());
        assertEquals("ann", call("documentReference_getId", ann).getAsString());
        // An empty id makes the extension generate one: 20 letters or digits, and a different id
        // on every call.
        String generated = call("documentReference_getId", num("collection_document", users, "")).getAsString();
        assertTrue(generated.matches("[A-Za-z0-9]{20}"));
        assertNotEquals(generated, call("documentReference_getId", num("collection_document", users, "")).getAsString());

        int games = num("documentReference_collection", ann, "refGames");
        assertEquals("refs/ann/refGames", call("collection_getPath", games).getAsString());
        assertEquals("refGames", call("collection_getId", games).getAsString());
        assertEquals("refs/ann", call("documentReference_getPath", num("collection_getParent", games)).getAsString());
        assertEquals("refs", call("collection_getPath", num("documentReference_getParent", ann)).getAsString());
        // Collection paths need an odd number of segments and document paths an even number;
        // "refs/ann" and "refs" break that rule.
        assertThrows(IllegalArgumentException.class, () -> call("createCollectionReference", "refs/ann"));
        assertThrows(IllegalArgumentException.class, () -> call("createDocumentReference", "refs"));

        set(num("createDocumentReference", "refs/ann/refGames/g1"), "{\"n\":1}");
        set(num("createDocumentReference", "refs/bo/refGames/g2"), "{\"n\":2}");
        set(num("createDocumentReference", "refs/bo/other/g3"), "{\"n\":3}");
        // A collection group matches every collection with that id at any depth, so g1 and g2 are
        // found while g3 under "other" is not.
        assertEquals(List.of("g1", "g2"), ids(num("collectionGroup", "refGames"), QUERY));

        // After cleanAllReferences, collections and documents are each numbered from 0 again,
        // which shows they keep separate counters.
        call("cleanAllReferences");
        assertEquals(0, num("createCollectionReference", "refs"));
        assertEquals(0, num("createDocumentReference", "refs/ann"));
    }

    @Test
    public void writesSetMergeUpdateDeleteAndAdd() throws Exception {
        int d = doc("writes/w1");
        // An empty options string means a plain set that replaces the whole document.
        call("documentReference_set", d, "{\"name\":\"Ann\",\"address\":{\"city\":\"Oslo\",\"zip\":\"0150\"},\"score\":1}", "");
        // A successful set reports the document handle as the event level.
        assertEquals(String.valueOf(d), host.last(Constants.DOCUMENT_SET_SUCCESS).level);
        // With "merge", nested maps are merged: city becomes Bergen, zip 0150 stays, and rank is
        // added.
        call("documentReference_set", d, "{\"address\":{\"city\":\"Bergen\"},\"rank\":2}", "merge");
        assertEquals("{address={city=Bergen, zip=0150}, name=Ann, rank=2, score=1}", data(d));
        // A JSON list of field paths writes only those paths: name and address.city change, while
        // score 9 is dropped and score stays 1.
        call("documentReference_set", d, "{\"name\":\"Bo\",\"score\":9,\"address\":{\"city\":\"Rome\"}}", "[\"name\",\"address.city\"]");
        assertEquals("{address={city=Rome, zip=0150}, name=Bo, rank=2, score=1}", data(d));
        // Update accepts dotted paths, so only address.zip changes inside the map.
        call("documentReference_update", d, "{\"address.zip\":\"00100\",\"score\":3}");
        assertEquals(String.valueOf(d), host.last(Constants.DOCUMENT_UPDATE_SUCCESS).level);
        assertEquals("{address={city=Rome, zip=00100}, name=Bo, rank=2, score=3}", data(d));
        // Merging an empty map leaves address as an empty map instead of keeping its old keys.
        call("documentReference_set", d, "{\"address\":{}}", "merge");
        assertEquals("{address={}, name=Bo, rank=2, score=3}", data(d));
        call("documentReference_set", d, "{\"only\":true}", "");
        assertEquals("{only=true}", data(d));

        call("documentReference_delete", d);
        assertEquals(String.valueOf(d), host.last(Constants.DOCUMENT_DELETE_SUCCESS).level);
        assertNull(data(d));
        // Updating a deleted document fails, and the failure level starts with the handle, "|||",
        // then the error code NOT_FOUND.
        call("documentReference_update", d, "{\"a\":1}");
        assertTrue(host.last(Constants.DOCUMENT_UPDATE_FAILURE).level.startsWith(d + "|||NOT_FOUND"));

        int added = num("createCollectionReference", "writesAdded");
        call("collection_add", added, "{\"n\":1}");
        // Success carries "collectionHandle|||newDocumentHandle"; the pipes are escaped because
        // split takes a regular expression.
        String[] payload = host.last(Constants.COLLECTION_ADD_SUCCESS).level.split("\\|\\|\\|");
        assertEquals(String.valueOf(added), payload[0]);
        int newDoc = Integer.parseInt(payload[1]);
        assertTrue(call("documentReference_getPath", newDoc).getAsString().matches("writesAdded/[A-Za-z0-9]{20}"));
        assertEquals("{n=1}", data(newDoc));
        // Malformed JSON is reported as a failure event for the collection handle, not thrown.
        call("collection_add", added, "{not json");
        assertTrue(host.last(Constants.COLLECTION_ADD_FAILURE).level.startsWith(added + "|||"));
    }

    @Test
    public void fieldValueMarkersApplyAtWriteTime() throws Exception {
        int d = doc("markers/m1");
        // The lower bound is rounded down to a whole second, so the check still passes if the
        // stored time loses its milliseconds.
        long before = System.currentTimeMillis() / 1000 * 1000;
        set(d, "{\"n\":10,\"tags\":[\"a\",\"b\"],\"gone\":1,\"at\":\"FieldValue.serverTimestamp\"}");
        // Markers are strings made of a FieldValue name followed by "@@@"-separated arguments.
        // Here n goes from 10 to 12.5, and arrayUnion adds c but not a second b. "gone" is
        // removed, and nested.count starts from nothing and becomes 1.
        call("documentReference_update", d, "{\"n\":\"FieldValue.increment@@@2.5\",\"tags\":\"FieldValue.arrayUnion@@@b@@@c\","
                + "\"gone\":\"FieldValue.delete\",\"nested.count\":\"FieldValue.increment@@@1\"}");
        JSONObject data = fields(d);
        assertEquals(12.5, data.getDouble("n"), 0);
        assertEquals("[\"a\",\"b\",\"c\"]", data.getJSONArray("tags").toString());
        assertFalse(data.has("gone"));
        assertEquals(1, data.getJSONObject("nested").getInt("count"));
        // The server timestamp comes back as epoch milliseconds.
        long at = data.getLong("at");
        assertTrue(at >= before && at <= System.currentTimeMillis());

        // arrayRemove takes out every listed value present: [a, b, c] minus a and c leaves [b].
        call("documentReference_update", d, "{\"tags\":\"FieldValue.arrayRemove@@@a@@@c\"}");
        assertEquals("[\"b\"]", fields(d).getJSONArray("tags").toString());
    }

    @Test
    public void getReadsFromDefaultServerAndCache() throws Exception {
        int d = doc("reads/r1");
        set(d, "{\"v\":1}");
        // An empty source uses the default path; of the three sources, only CACHE reports
        // isFromCache.
        for (String source : new String[]{"", "SERVER", "CACHE"}) {
            call("documentReference_get", d, source);
            JSONObject snapshot = payload(Constants.DOCUMENT_GET_SUCCESS);
            assertEquals("r1", snapshot.getString("id"));
            assertEquals("{\"v\":1}", snapshot.getString("data"));
            assertEquals(source.equals("CACHE"), snapshot.getJSONObject("metadata").getBoolean("isFromCache"));
        }
        int missing = doc("reads/none");
        call("documentReference_get", missing, "");
        // A document that does not exist yields an empty JSON object after the handle, with no id
        // or data keys.
        assertEquals(missing + "|||{}", host.last(Constants.DOCUMENT_GET_SUCCESS).level);
    }

    @Test
    public void queriesFilterOrderAndLimit() throws Exception {
        int cities = num("createCollectionReference", "cities");
        set(doc("cities/c1"), "{\"name\":\"Oslo\",\"pop\":700,\"tags\":[\"north\",\"coast\"],\"country\":\"NO\"}");
        set(doc("cities/c2"), "{\"name\":\"Bergen\",\"pop\":285,\"tags\":[\"coast\",\"rain\"],\"country\":\"NO\"}");
        set(doc("cities/c3"), "{\"name\":\"Rome\",\"pop\":2800,\"tags\":[\"south\"],\"country\":\"IT\"}");
        set(doc("cities/c4"), "{\"name\":\"Milan\",\"pop\":1400.0,\"tags\":[\"north\"],\"country\":\"IT\"}");
        set(doc("cities/c5"), "{\"name\":\"Paris\",\"pop\":2100,\"tags\":[],\"country\":\"FR\"}");

        // An equality filter alone returns documents in id order.
        assertEquals(List.of("c1", "c2"), ids(num("query_whereEqualTo", cities, COL, "country", "[\"NO\"]"), QUERY));
        assertEquals(List.of("c2"), ids(num("query_whereLessThan", cities, COL, "pop", "[700]"), QUERY));
        // A range filter orders by the filtered field: pop 285 (c2) comes before 700 (c1).
        assertEquals(List.of("c2", "c1"), ids(num("query_whereLessThanOrEqualTo", cities, COL, "pop", "[700]"), QUERY));
        assertEquals(List.of("c5", "c3"), ids(num("query_whereGreaterThan", cities, COL, "pop", "[1400]"), QUERY));
        // Milan's 1400.0 counts as equal to the integer 1400, so numbers compare the same whether
        // stored as int or double.
        assertEquals(List.of("c4", "c5", "c3"), ids(num("query_whereGreaterThanOrEqualTo", cities, COL, "pop", "[1400]"), QUERY));
        // A string bound never matches numeric fields, so no document is returned.
        assertEquals(List.of(), ids(num("query_whereGreaterThan", cities, COL, "pop", "[\"1\"]"), QUERY));
        assertEquals(List.of("c1", "c4"), ids(num("query_whereArrayContains", cities, COL, "tags", "[\"north\"]"), QUERY));
        // arrayContainsAny matches a document if any listed value is in its array: c2 has rain and
        // c3 has south.
        assertEquals(List.of("c2", "c3"), ids(num("query_whereArrayContainsAny", cities, COL, "tags", "[\"rain\",\"south\"]"), QUERY));
        // whereIn ignores values no document has, such as Lima, and returns matches in id order.
        assertEquals(List.of("c3", "c5"), ids(num("query_whereIn", cities, COL, "name", "[\"Rome\",\"Paris\",\"Lima\"]"), QUERY));

        int italy = num("query_whereEqualTo", cities, COL, "country", "[\"IT\"]");
        // Direction 1 sorts descending (2800 then 1400); direction 0 sorts ascending.
        assertEquals(List.of("c3", "c4"), ids(num("query_orderBy", italy, QUERY, "pop", 1), QUERY));
        assertEquals(List.of("c4", "c3"), ids(num("query_orderBy", italy, QUERY, "pop", 0), QUERY));
        int norway = num("query_whereEqualTo", cities, COL, "country", "[\"NO\"]");
        // Filters chain on a query handle: NO cities with pop over 300 leaves only Oslo at 700.
        assertEquals(List.of("c1"), ids(num("query_whereGreaterThan", norway, QUERY, "pop", "[300]"), QUERY));

        int byName = num("query_orderBy", cities, COL, "name", 0);
        assertEquals(List.of("c2", "c4", "c1", "c5", "c3"), ids(byName, QUERY));
        assertEquals(List.of("c2", "c4"), ids(num("query_limit", byName, QUERY, 2), QUERY));
        // limitToLast keeps the last two of the ordering (Paris, Rome) and still returns them in
        // ascending order.
        assertEquals(List.of("c5", "c3"), ids(num("query_limitToLast", byName, QUERY, 2), QUERY));
        // A fractional limit of 2.9 acts as 2; with no orderBy, the first two ids are returned.
        assertEquals(List.of("c1", "c2"), ids(num("query_limit", cities, COL, 2.9), QUERY));
        int lastWithoutOrder = num("query_limitToLast", cities, COL, 2);
        // limitToLast without orderBy is accepted when the query is built and only throws when
        // query_get runs.
        assertThrows(IllegalStateException.class, () -> call("query_get", lastWithoutOrder, QUERY, "", ""));
    }

    @Test
    public void cursorsMatchOrderByValues() throws Exception {
        int ranks = num("createCollectionReference", "ranks");
        set(doc("ranks/b1"), "{\"city\":\"Berlin\",\"rank\":1}");
        set(doc("ranks/b3"), "{\"city\":\"Berlin\",\"rank\":3}");
        set(doc("ranks/b5"), "{\"city\":\"Berlin\",\"rank\":5}");
        set(doc("ranks/o2"), "{\"city\":\"Oslo\",\"rank\":2}");
        set(doc("ranks/a4"), "{\"city\":\"Athens\",\"rank\":4}");
        set(doc("ranks/x"), "{\"rank\":0}");
        // Orders by city, then by rank, both ascending, which gives Athens first and then the
        // Berlin documents by rank.
        int ordered = num("query_orderBy", num("query_orderBy", ranks, COL, "city", 0), QUERY, "rank", 0);
        assertEquals(List.of("a4", "b1", "b3", "b5", "o2"), ids(ordered, QUERY));

        // Cursor values follow the orderBy fields in order: startAt [Berlin, 3] starts at b3, and
        // the bound is included.
        assertEquals(List.of("b3", "b5", "o2"), ids(num("query_startAt", ordered, QUERY, "[\"Berlin\",3]"), QUERY));
        // 3.0 matches rank 3, so startAfter skips b3 and starts at b5.
        assertEquals(List.of("b5", "o2"), ids(num("query_startAfter", ordered, QUERY, "[\"Berlin\",3.0]"), QUERY));
        assertEquals(List.of("a4", "b1", "b3"), ids(num("query_endAt", ordered, QUERY, "[\"Berlin\",3]"), QUERY));
        // A cursor with fewer values than orderBy fields compares only those fields: endBefore
        // [Berlin] stops before every Berlin document.
        assertEquals(List.of("a4"), ids(num("query_endBefore", ordered, QUERY, "[\"Berlin\"]"), QUERY));
        assertEquals(List.of("o2"), ids(num("query_startAfter", ordered, QUERY, "[\"Berlin\"]"), QUERY));
        // Cursors combine: startAt [Berlin, 2] begins at b3, and endBefore [Oslo] cuts off o2.
        int window = num("query_endBefore", num("query_startAt", ordered, QUERY, "[\"Berlin\",2]"), QUERY, "[\"Oslo\"]");
        assertEquals(List.of("b3", "b5"), ids(window, QUERY));

        int byRankDown = num("query_orderBy", ranks, COL, "rank", 1);
        // Sorted by rank descending (5, 4, 3, 2, 1, 0), startAfter 3 leaves o2, b1 and x; x is
        // included here because it has a rank.
        assertEquals(List.of("o2", "b1", "x"), ids(num("query_startAfter", byRankDown, QUERY, "[3]"), QUERY));
        // A cursor that is not JSON gives -1 instead of a query handle.
        assertEquals(-1, num("query_startAt", ordered, QUERY, "not json"));
    }

    @Test
    public void documentListenerFollowsChangesUntilRemoved() throws Exception {
        int d = doc("listen/d1");
        // Adding a listener fires once straight away with the current state, here the empty
        // snapshot of a missing document.
        int listener = num("documentReference_addSnapshotListener", d, "");
        assertEquals(d + "|||{}", host.last(Constants.DOCUMENT_EVENT_SUCCESS).level);
        set(d, "{\"v\":1}");
        assertEquals("{\"v\":1}", payload(Constants.DOCUMENT_EVENT_SUCCESS).getString("data"));
        set(doc("listen/other"), "{\"v\":1}");
        call("documentReference_update", d, "{\"v\":2}");
        assertEquals("{\"v\":2}", payload(Constants.DOCUMENT_EVENT_SUCCESS).getString("data"));
        // Three events: the initial one, the set and the update; the write to listen/other raised
        // none.
        assertEquals(3, count(Constants.DOCUMENT_EVENT_SUCCESS));

        // With INCLUDE a change of metadata alone is an event too; the plain listener stays quiet.
        int include = num("documentReference_addSnapshotListener", d, "INCLUDE");
        // The INCLUDE listener's own initial event brings the count to 4, and going offline adds
        // one metadata-only event for it, making 5.
        call("disableNetwork");
        assertEquals(5, count(Constants.DOCUMENT_EVENT_SUCCESS));
        assertTrue(payload(Constants.DOCUMENT_EVENT_SUCCESS).getJSONObject("metadata").getBoolean("isFromCache"));
        call("enableNetwork");

        // Removal takes the listener handle returned when it was added, not the document handle.
        call("documentReference_removeSnapshotListener", listener);
        call("documentReference_removeSnapshotListener", include);
        set(d, "{\"v\":3}");
        assertEquals(6, count(Constants.DOCUMENT_EVENT_SUCCESS));

        // Dropping the handles, by cleanAllReferences or init, removes the listeners too.
        num("documentReference_addSnapshotListener", d, "");
        call("cleanAllReferences");
        num("documentReference_addSnapshotListener", doc("listen/d1"), "");
        call("init");
        set(doc("listen/d1"), "{\"v\":4}");
        // Each add fires one initial event, 6 + 1 + 1 = 8, so the final write reached no listener.
        assertEquals(8, count(Constants.DOCUMENT_EVENT_SUCCESS));
    }

    @Test
    public void queryListenerReportsChangesAndInSyncFollows() throws Exception {
        int col = num("createCollectionReference", "listenQ");
        set(doc("listenQ/a"), "{\"n\":1}");
        set(doc("listenQ/b"), "{\"n\":2}");
        int q = num("query_orderBy", col, COL, "n", 0);
        int plain = num("query_addSnapshotListener", q, QUERY, "");
        // A change reads as type, id, then old and new index; added documents have old index -1
        // and take their sorted place.
        assertEquals(List.of("ADDED a -1>0", "ADDED b -1>1"), changes());
        set(doc("listenQ/c"), "{\"n\":0}");
        // c has n = 0, so it enters at the top of the ascending order.
        assertEquals(List.of("ADDED c -1>0"), changes());
        call("documentReference_update", doc("listenQ/a"), "{\"n\":5}");
        // With a at n = 5 the order becomes c, a, b by value... a moves from index 1 to 2, since c
        // now sits above it.
        assertEquals(List.of("MODIFIED a 1>2"), changes());
        call("documentReference_delete", doc("listenQ/b"));
        // A removed document reports new index -1.
        assertEquals(List.of("REMOVED b 1>-1"), changes());
        assertEquals(4, count(Constants.QUERY_EVENT_SUCCESS));

        int include = num("query_addSnapshotListener", q, QUERY, "INCLUDE");
        // The INCLUDE listener's initial snapshot adds one event.
        assertEquals(5, count(Constants.QUERY_EVENT_SUCCESS));
        call("disableNetwork");
        // Going offline fires only the INCLUDE listener, with metadata changes and no document
        // changes.
        assertEquals(6, count(Constants.QUERY_EVENT_SUCCESS));
        assertTrue(payload(Constants.QUERY_EVENT_SUCCESS).getJSONObject("metadata").getBoolean("isFromCache"));
        assertEquals(List.of(), changes());
        call("documentReference_update", doc("listenQ/c"), "{\"n\":1}");
        // A local write while offline fires both query listeners, taking the count from 6 to 8.
        assertEquals(8, count(Constants.QUERY_EVENT_SUCCESS));
        call("enableNetwork");
        assertEquals(9, count(Constants.QUERY_EVENT_SUCCESS));
        // Reconnecting fires the INCLUDE listener again, listing c as modified at unchanged index
        // 0.
        assertEquals(List.of("MODIFIED c 0>0"), changes());

        // The in-sync listener fires once as soon as it is added.
        int sync = num("addSnapshotsInSyncListener");
        assertEquals(1, count(Constants.SNAPSHOTS_IN_SYNC));
        set(doc("listenQ/d"), "{\"n\":9}");
        assertEquals(11, count(Constants.QUERY_EVENT_SUCCESS));
        assertEquals(2, count(Constants.SNAPSHOTS_IN_SYNC));
        // The in-sync event is recorded after the query events of the same write.
        assertTrue(host.events.indexOf(host.last(Constants.SNAPSHOTS_IN_SYNC)) > host.events.indexOf(host.last(Constants.QUERY_EVENT_SUCCESS)));

        call("query_removeSnapshotListener", plain);
        call("query_removeSnapshotListener", include);
        call("removeSnapshotsInSyncListener", sync);
        set(doc("listenQ/d"), "{\"n\":10}");
        // With all three listeners removed, neither count grows after the write.
        assertEquals(11, count(Constants.QUERY_EVENT_SUCCESS));
        assertEquals(2, count(Constants.SNAPSHOTS_IN_SYNC));
    }

    @Test
    public void batchAppliesAllWritesAtCommitOrNone() throws Exception {
        int a = doc("batch/a"), b = doc("batch/b"), c = doc("batch/c");
        set(b, "{\"n\":1}");
        set(c, "{\"n\":1}");
        // Batch writes are only staged; nothing changes until commit, as the two checks below
        // show.
        int batch = num("createbatch");
        call("batch_set", batch, a, "{\"n\":1}", "");
        call("batch_update", batch, b, "{\"n\":2}");
        call("batch_delete", batch, c);
        // Writes in a batch apply in order: b's update to n = 2, then a merge adding m = 3.
        call("batch_set", batch, b, "{\"m\":3}", "merge");
        assertNull(data(a));
        assertEquals("{n=1}", data(b));
        // Passing true asks for a success event carrying the batch handle; the quiet batch below
        // passes false and adds none.
        call("batch_commit", batch, true);
        assertEquals(String.valueOf(batch), host.last(Constants.BATCH_SUCCESS).level);
        assertEquals("{n=1}", data(a));
        assertEquals("{m=3, n=2}", data(b));
        assertNull(data(c));
        // A batch that has been committed cannot be committed again.
        assertThrows(IllegalStateException.class, () -> call("batch_commit", batch, false));

        int failing = num("createbatch");
        call("batch_set", failing, a, "{\"n\":9}", "");
        call("batch_update", failing, c, "{\"n\":9}");
        // One failing update (c was deleted) rejects the whole batch, so a keeps {n=1}.
        call("batch_commit", failing, true);
        assertTrue(host.last(Constants.BATCH_FAILURE).level.startsWith(failing + "|||NOT_FOUND"));
        assertEquals("{n=1}", data(a));

        int quiet = num("createbatch");
        call("batch_delete", quiet, a);
        call("batch_commit", quiet, false);
        assertNull(data(a));
        assertEquals(1, count(Constants.BATCH_SUCCESS));
        assertEquals(1, count(Constants.BATCH_FAILURE));
        // batch_run is only required not to throw.
        call("batch_run");
    }

    @Test
    public void transactionKeepAppliesStagedWrites() throws Exception {
        int a = doc("tx/a"), b = doc("tx/b"), c = doc("tx/c");
        set(a, "{\"n\":1}");
        set(b, "{\"n\":1}");
        // createTransaction returns true when it can start, false while one is open, and true
        // again after keep.
        assertTrue(call("createTransaction").getAsBool());
        call("executeTransaction");
        // executeTransaction fires a begin event with an empty level.
        assertEquals("", host.last(Constants.TRANSACTION_BEGIN).level);
        assertFalse(call("createTransaction").getAsBool());

        call("transaction_getDocumentSnapshot", a);
        // A transaction read reports the snapshot JSON as the whole level, with no handle prefix.
        assertEquals("{\"n\":1}", new JSONObject(host.last(Constants.TRANSACTION_GET_SUCCESS).level).getString("data"));
        call("transaction_setDocumentReference", c, "{\"n\":3}", "");
        call("transaction_updateDocumentReference", a, "{\"n\":2}");
        call("transaction_deleteDocumentReference", b);
        // Each staged write fires its own success event once, yet nothing is applied before keep.
        for (String code : new String[]{Constants.TRANSACTION_SET_SUCCESS, Constants.TRANSACTION_UPDATE_SUCCESS, Constants.TRANSACTION_DELETE_SUCCESS}) {
            assertEquals(1, count(code));
        }
        assertEquals("{n=1}", data(a));
        assertNull(data(c));

        call("transaction_keep", "kept");
        // keep echoes its argument as the completion level and then applies all staged writes.
        assertEquals("kept", host.last(Constants.TRANSACTION_COMPLETE).level);
        assertEquals("{n=2}", data(a));
        assertNull(data(b));
        assertEquals("{n=3}", data(c));
        assertTrue(call("createTransaction").getAsBool());
    }

    @Test
    public void transactionAbortOrFailedWriteAppliesNothing() throws Exception {
        int a = doc("txAbort/a"), missing = doc("txAbort/missing");
        set(a, "{\"n\":1}");
        call("createTransaction");
        call("executeTransaction");
        call("transaction_updateDocumentReference", a, "{\"n\":5}");
        call("transaction_getDocumentSnapshot", a);
        // A read after a write in the same transaction fails with INVALID_ARGUMENT.
        assertTrue(host.last(Constants.TRANSACTION_GET_FAILURE).level.startsWith("INVALID_ARGUMENT"));
        call("transaction_abort");
        // Aborting reports ABORTED and discards the staged update.
        assertEquals("ABORTED", host.last(Constants.TRANSACTION_FAILURE).level);
        assertEquals("{n=1}", data(a));

        call("createTransaction");
        call("executeTransaction");
        call("transaction_setDocumentReference", a, "{\"n\":7}", "");
        call("transaction_updateDocumentReference", missing, "{\"n\":1}");
        call("transaction_keep", "kept");
        // An update of a missing document makes keep fail with NOT_FOUND. No completion event is
        // sent, and the staged set on a is dropped as well.
        assertTrue(host.last(Constants.TRANSACTION_FAILURE).level.startsWith("NOT_FOUND"));
        assertNull(host.last(Constants.TRANSACTION_COMPLETE));
        assertEquals("{n=1}", data(a));
    }

    @Test
    public void offlineServesLocalDataAndCompletesWritesWhenBack() throws Exception {
        int d = doc("offline/o1");
        int col = num("createCollectionReference", "offline");
        set(d, "{\"v\":1}");
        call("disableNetwork");
        assertEquals("", host.last(Constants.NETWORK_DISABLED).level);
        call("documentReference_get", d, "SERVER");
        // With the network off, a SERVER read fails with UNAVAILABLE for both documents and
        // queries.
        assertTrue(host.last(Constants.DOCUMENT_GET_FAILURE).level.startsWith(d + "|||UNAVAILABLE"));
        call("query_get", col, COL, "", "SERVER");
        assertTrue(host.last(Constants.QUERY_GET_FAILURE).level.startsWith(col + "|||UNAVAILABLE"));

        call("documentReference_set", d, "{\"v\":2}", "");
        // The count is still 1, from the set made while online: a write made offline reports
        // success only once it reaches the server.
        assertEquals(1, count(Constants.DOCUMENT_SET_SUCCESS));
        call("documentReference_get", d, "");
        JSONObject snapshot = payload(Constants.DOCUMENT_GET_SUCCESS);
        assertEquals("{\"v\":2}", snapshot.getString("data"));
        // Offline reads see the local write, flagged as pending and from cache.
        assertEquals("{\"hasPendingWrites\":true,\"isFromCache\":true}", snapshot.getJSONObject("metadata").toString());
        call("query_get", col, COL, "", "");
        assertEquals("{\"hasPendingWrites\":true,\"isFromCache\":true}", payload(Constants.QUERY_GET_SUCCESS).getJSONObject("metadata").toString());

        call("enableNetwork");
        assertEquals("", host.last(Constants.NETWORK_ENABLED).level);
        // Reconnecting delivers the offline write's success event.
        assertEquals(2, count(Constants.DOCUMENT_SET_SUCCESS));
        call("documentReference_get", d, "SERVER");
        assertEquals("{\"hasPendingWrites\":false,\"isFromCache\":false}", payload(Constants.DOCUMENT_GET_SUCCESS).getJSONObject("metadata").toString());
    }

    @Test
    public void terminateRefusesUntilInitAndClearPersistenceNeedsIt() throws Exception {
        int d = doc("term/t1");
        set(d, "{\"v\":1}");
        call("clearPersistence");
        // Persistence cannot be cleared while the instance is running.
        assertTrue(host.last("onClearPersistence").level.startsWith("FAILED_PRECONDITION"));
        call("disableNetwork");
        call("terminate");
        assertEquals("", host.last("onTerminate").level);
        // After terminate, old handles and new references both throw until init runs.
        assertThrows(IllegalStateException.class, () -> call("documentReference_get", d, ""));
        assertThrows(IllegalStateException.class, () -> call("createDocumentReference", "term/t1"));

        call("init");
        call("documentReference_get", doc("term/t1"), "SERVER");
        // Data written before terminate is still readable from the server after init.
        assertEquals("{\"v\":1}", payload(Constants.DOCUMENT_GET_SUCCESS).getString("data"));
        call("terminate");
        call("clearPersistence");
        assertEquals("", host.last("onClearPersistence").level);
        call("init");
        // After terminate and clearPersistence, the reopened instance no longer finds the
        // document.
        assertNull(data(doc("term/t1")));
    }

    @Test
    public void serverTimestampBehaviorShapesAPendingTimestamp() throws Exception {
        int d = doc("stamps/s1");
        set(d, "{\"at\":\"before\"}");
        call("disableNetwork");
        long from = System.currentTimeMillis() / 1000 * 1000;
        call("documentReference_update", d, "{\"at\":\"FieldValue.serverTimestamp\"}");
        // While offline, a pending server timestamp reads as null under behavior 0.
        assertTrue(fields(d).isNull("at"));
        call("setServerTimestampBehaviorGlobally", 1);
        // Behavior 1 returns an estimate in epoch milliseconds within the write's time window.
        long estimate = fields(d).getLong("at");
        assertTrue(estimate >= from && estimate <= System.currentTimeMillis());
        call("setServerTimestampBehaviorGlobally", 2);
        // Behavior 2 returns the value the field had before the pending timestamp.
        assertEquals("before", fields(d).getString("at"));
        int over = doc("stamps/s2");
        set(over, "{\"at\":\"old\"}");
        set(over, "{\"at\":\"FieldValue.serverTimestamp\"}");
        // The previous value also comes through when the timestamp is written by a full set.
        assertEquals("old", fields(over).getString("at"));

        call("enableNetwork");
        call("setServerTimestampBehaviorGlobally", 0);
        // Once online and back at behavior 0, the resolved timestamp is no earlier than the write.
        assertTrue(fields(d).getLong("at") >= from);
    }

    /**
     * Every command goes to the "firebase.firestore" extension; the first argument is the function
     * name.
     */
    private FREObject call(Object... args) throws Exception {
        return host.call("firebase.firestore", args);
    }

    /**
     * For commands that return a handle or count as an int.
     */
    private int num(Object... args) throws Exception {
        return call(args).getAsInt();
    }

    private int doc(String path) throws Exception {
        return num("createDocumentReference", path);
    }

    private void set(int doc, String json) throws Exception {
        call("documentReference_set", doc, json, "");
    }

    /** The JSON after "index|||" in the last event with this code. */
    private JSONObject payload(String code) throws Exception {
        // The caller must make sure an event with this code exists, since last returns null
        // otherwise.
        String level = host.last(code).level;
        return new JSONObject(level.substring(level.indexOf("|||") + 3));
    }

    /** The document's fields, or null when it does not exist. */
    private JSONObject fields(int doc) throws Exception {
        call("documentReference_get", doc, "");
        JSONObject snapshot = payload(Constants.DOCUMENT_GET_SUCCESS);
        // The data value is itself a JSON string, so it is parsed again; missing documents have no
        // data key.
        return snapshot.has("data") ? new JSONObject(snapshot.getString("data")) : null;
    }

    /** The document's fields with sorted keys, as in "{a=1, b=[x, y]}", or null. */
    private String data(int doc) throws Exception {
        // Turning the fields into sorted maps makes toString independent of JSON key order, e.g.
        // {"score":1,"name":"Ann"} becomes "{name=Ann, score=1}".
        JSONObject fields = fields(doc);
        return fields == null ? null : plain(fields).toString();
    }

    /**
     * Recurses through arrays and objects; every other value is returned unchanged.
     */
    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        if (!(value instanceof JSONObject json)) return value;
        Map<String, Object> map = new TreeMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, plain(json.get(key)));
        }
        return map;
    }

    private List<String> ids(int query, String type) throws Exception {
        // Runs the query with default source and empty third argument, then reads ids in returned
        // order.
        call("query_get", query, type, "", "");
        JSONArray docs = payload(Constants.QUERY_GET_SUCCESS).getJSONArray("documents");
        List<String> ids = new ArrayList<>();
        // Each entry of the documents array is a JSON string holding one snapshot.
        for (int i = 0; i < docs.length(); i++) ids.add(new JSONObject(docs.getString(i)).getString("id"));
        return ids;
    }

    /** The last query event's changes as "TYPE id oldIndex>newIndex". */
    private List<String> changes() throws Exception {
        JSONArray changes = payload(Constants.QUERY_EVENT_SUCCESS).getJSONArray("documentChanges");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = new JSONObject(changes.getString(i));
            String id = new JSONObject(change.getString("document")).getString("id");
            // The numeric type indexes the names array, so 0 is ADDED, 1 MODIFIED and 2 REMOVED.
            out.add(new String[]{"ADDED", "MODIFIED", "REMOVED"}[change.getInt("type")] + " " + id + " " + change.getInt("oldIndex") + ">" + change.getInt("newIndex"));
        }
        return out;
    }

    private long count(String code) {
        // Counts every event with this code since the host was created before the test.
        return host.events.stream().filter(e -> e.code.equals(code)).count();
    }
}
