/*
 * Part of the stand-in for Firestore (firebase-firestore, which no registry serves): the in-memory
 * database of this process behind every FirebaseFirestore instance. It holds the documents,
 * applies writes with their FieldValue markers, keeps the network switch with the writes waiting
 * for it, and feeds the snapshot listeners on the main thread.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

@SuppressWarnings("unchecked")
final class Database {
    /** What field() answers for a field that is not there; null is a stored value. */
    static final Object MISSING = new Object();

    /** A stored document. Its maps are replaced, never changed, so snapshots can share them. */
    record Doc(Map<String, Object> data, boolean pending) { }

    enum Kind { SET, UPDATE, DELETE }

    record Write(String path, Kind kind, Map<String, Object> data, SetOptions options) {
        /** The document after this write, null when deleted. */
        Doc apply(Doc current) throws FirebaseFirestoreException {
            if (kind == Kind.DELETE) return null;
            if (kind == Kind.UPDATE && current == null) {
                throw new FirebaseFirestoreException("NOT_FOUND: no document to update at " + path, FirebaseFirestoreException.Code.NOT_FOUND);
            }
            if (kind == Kind.SET && options == null) return new Doc((Map<String, Object>) resolve(data, current == null ? null : current.data(), true), !online);
            Map<String, Object> out = current == null ? new HashMap<>() : new HashMap<>(current.data());
            if (kind == Kind.UPDATE) {
                data.forEach((field, value) -> put(out, field, value));
            } else if (options.fields == null) {
                merge(out, data);
            } else {
                for (String field : options.fields) {
                    Object value = field(data, field);
                    if (value == MISSING) throw new IllegalArgumentException("Field '" + field + "' is in the merge list but not in the data");
                    put(out, field, value);
                }
            }
            return new Doc(out, !online);
        }
    }

    static final Map<String, Doc> docs = new HashMap<>();
    private static final List<Watch> watches = new ArrayList<>();
    /** Completions of writes made while offline, run when the network is back. */
    private static final List<Runnable> waiting = new ArrayList<>();
    static volatile boolean online = true;
    static volatile boolean logging;

    private Database() {
    }

    /**
     * Applies the writes in order, all or none; a failing write fails the task and leaves the data
     * as it was. Offline the task completes only when the network is back.
     */
    static synchronized <T> Task<T> commit(List<Write> writes, T result) {
        Map<String, Doc> next = new HashMap<>();
        try {
            for (Write write : writes) {
                next.put(write.path(), write.apply(next.containsKey(write.path()) ? next.get(write.path()) : docs.get(write.path())));
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        next.forEach((path, doc) -> {
            if (doc == null) docs.remove(path);
            else docs.put(path, doc);
        });
        if (logging) Log.d("Firestore", "committed " + writes.size() + " write(s) to " + next.keySet() + (online ? "" : ", pending"));
        round();
        if (online) return Tasks.forResult(result);
        TaskCompletionSource<T> done = new TaskCompletionSource<>();
        waiting.add(() -> done.setResult(result));
        return done.getTask();
    }

    /** SERVER reads fail offline; other reads are served from local data, marked so offline or for CACHE. */
    static synchronized <T> Task<T> read(FirebaseFirestore firestore, Source source, Function<Boolean, T> reader) {
        firestore.use();
        if (source == Source.SERVER && !online) {
            return Tasks.forException(new FirebaseFirestoreException("UNAVAILABLE: the client is offline and cannot reach the server",
                    FirebaseFirestoreException.Code.UNAVAILABLE));
        }
        return Tasks.forResult(reader.apply(source == Source.CACHE || !online));
    }

    /** Back online, pending server timestamps take the current time and waiting writes complete. */
    static synchronized void network(boolean on) {
        online = on;
        if (logging) Log.d("Firestore", on ? "network enabled" : "network disabled");
        if (on) {
            Timestamp now = Timestamp.now();
            docs.replaceAll((path, doc) -> doc.pending() ? new Doc((Map<String, Object>) confirm(doc.data(), now), false) : doc);
            waiting.forEach(Runnable::run);
            waiting.clear();
        }
        round();
    }

    static synchronized void clear() {
        docs.clear();
        waiting.clear();
        round();
    }

    static synchronized ListenerRegistration watch(Watch watch) {
        watches.add(watch);
        round();
        return watch;
    }

    static synchronized void drop(FirebaseFirestore owner) {
        for (Watch watch : List.copyOf(watches)) {
            if (watch.owner == owner) watch.remove();
        }
    }

    /** Gives each listener its event if its result changed, then the in-sync listeners theirs. */
    private static void round() {
        for (Watch watch : watches) if (!watch.sync) watch.refresh();
        for (Watch watch : watches) if (watch.sync) watch.refresh();
    }

    /** A snapshot listener on a query or a document, or with neither an in-sync listener. */
    static final class Watch implements ListenerRegistration {
        final FirebaseFirestore owner;
        private final Query query;
        private final DocumentReference doc;
        private final boolean metadata, sync;
        private final Consumer<Object> deliver;
        private volatile boolean active = true;
        private List<DocumentSnapshot> last;
        private boolean lastFromCache;

        Watch(FirebaseFirestore owner, Query query, DocumentReference doc, boolean metadata, Consumer<Object> deliver) {
            this.owner = owner;
            this.query = query;
            this.doc = doc;
            this.metadata = metadata;
            this.deliver = deliver;
            sync = query == null && doc == null;
        }

        /** Posts an event when the documents changed, or with metadata when only it changed. */
        private void refresh() {
            if (sync) {
                post(null);
                return;
            }
            boolean fromCache = !online;
            List<DocumentSnapshot> now = query != null ? query.run(fromCache) : List.of(doc.read(fromCache));
            if (last != null && !changed(last, now) && (!metadata || fromCache == lastFromCache)) return;
            Object event = query != null ? new QuerySnapshot(query, now, last == null ? List.of() : last, fromCache) : now.get(0);
            last = now;
            lastFromCache = fromCache;
            post(event);
        }

        private boolean changed(List<DocumentSnapshot> before, List<DocumentSnapshot> now) {
            if (before.size() != now.size()) return true;
            for (int i = 0; i < now.size(); i++) {
                if (now.get(i).differs(before.get(i), metadata)) return true;
            }
            return false;
        }

        private void post(Object event) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) deliver.accept(event);
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (Database.class) {
                watches.remove(this);
            }
        }
    }

    /**
     * A value from a write: markers applied against the previous value, nested maps resolved. A
     * set that overwrites keeps the previous value only for a pending server timestamp.
     */
    private static Object resolve(Object value, Object previous, boolean overwrite) {
        if (value instanceof FieldValue marker) {
            return transform(marker, overwrite && marker.kind != FieldValue.Kind.SERVER_TIMESTAMP ? null : previous);
        }
        if (!(value instanceof Map<?, ?> map)) return plain(value);
        Map<String, Object> out = new HashMap<>();
        map.forEach((key, field) -> store(out, (String) key, resolve(field, previous instanceof Map<?, ?> old ? old.get(key) : null, overwrite)));
        return out;
    }

    private static Object transform(FieldValue marker, Object previous) {
        switch (marker.kind) {
            case SERVER_TIMESTAMP:
                return online ? Timestamp.now()
                        : new FieldValue.Pending(Timestamp.now(), previous instanceof FieldValue.Pending p ? p.previous() : previous);
            case INCREMENT:
                return (previous instanceof Number n ? n.doubleValue() : 0) + marker.amount;
            case ARRAY_UNION: {
                List<Object> out = previous instanceof List<?> list ? new ArrayList<>(list) : new ArrayList<>();
                for (Object element : marker.elements) {
                    if (out.stream().noneMatch(e -> same(e, element))) out.add(element);
                }
                return out;
            }
            case ARRAY_REMOVE: {
                List<Object> out = previous instanceof List<?> list ? new ArrayList<>(list) : new ArrayList<>();
                out.removeIf(e -> marker.elements.stream().anyMatch(removed -> same(e, removed)));
                return out;
            }
            default:
                return marker;
        }
    }

    /** Stores a resolved value; the delete marker removes the field instead. */
    private static void store(Map<String, Object> map, String key, Object value) {
        if (value instanceof FieldValue) map.remove(key);
        else map.put(key, value);
    }

    /** Sets a dotted field path, copying the maps on the way and creating missing ones. */
    private static void put(Map<String, Object> map, String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            store(map, path, resolve(value, map.get(path), false));
            return;
        }
        String head = path.substring(0, dot);
        Map<String, Object> child = map.get(head) instanceof Map<?, ?> old ? new HashMap<>((Map<String, Object>) old) : new HashMap<>();
        put(child, path.substring(dot + 1), value);
        map.put(head, child);
    }

    /** Set with merge: non-empty nested maps merge into the stored ones, every other value replaces. */
    private static void merge(Map<String, Object> out, Map<?, ?> data) {
        data.forEach((key, value) -> {
            Object old = out.get(key);
            if (value instanceof Map<?, ?> map && !map.isEmpty()) {
                Map<String, Object> child = old instanceof Map<?, ?> m ? new HashMap<>((Map<String, Object>) m) : new HashMap<>();
                merge(child, map);
                out.put((String) key, child);
            } else {
                store(out, (String) key, resolve(value, old, false));
            }
        });
    }

    private static Object confirm(Object value, Timestamp now) {
        if (value instanceof FieldValue.Pending) return now;
        if (!(value instanceof Map<?, ?> map)) return value;
        Map<String, Object> out = new HashMap<>();
        map.forEach((key, field) -> out.put((String) key, confirm(field, now)));
        return out;
    }

    /**
     * A stored value from the JSON data: integers become Long, maps and lists are copied. Markers
     * are refused here, so they cannot sit in arrays or query arguments.
     */
    static Object plain(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new HashMap<>();
            map.forEach((key, field) -> out.put((String) key, plain(field)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(element -> out.add(plain(element)));
            return out;
        }
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        if (value instanceof Double) return value;
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        throw new IllegalArgumentException("Unsupported value here: " + value);
    }

    /** The value at a dotted path; a pending server timestamp reads as its estimate. */
    static Object field(Map<?, ?> data, String path) {
        Object value = data;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map) || !map.containsKey(part)) return MISSING;
            value = map.get(part);
        }
        return value instanceof FieldValue.Pending pending ? pending.estimate() : value;
    }

    /** Type order: null, booleans, numbers, timestamps, strings, arrays, maps. */
    static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        return value instanceof List ? 5 : 6;
    }

    /** Orders by type, then by value; numbers compare by value whatever their Java type. */
    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) return c;
        if (a instanceof Number x) {
            Number y = (Number) b;
            return x instanceof Long && y instanceof Long ? Long.compare(x.longValue(), y.longValue()) : Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof List<?> x) {
            List<?> y = (List<?>) b;
            for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                c = compare(x.get(i), y.get(i));
                if (c != 0) return c;
            }
            return Integer.compare(x.size(), y.size());
        }
        if (a instanceof Map<?, ?> x) return compare(entries(x), entries((Map<?, ?>) b));
        return ((Comparable<Object>) a).compareTo(b);
    }

    static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /** Paths compare segment by segment. */
    static int comparePaths(String a, String b) {
        return Arrays.compare(a.split("/"), b.split("/"));
    }

    private static List<Object> entries(Map<?, ?> map) {
        List<Object> out = new ArrayList<>();
        new TreeMap<>(map).forEach((key, value) -> {
            out.add(key);
            out.add(value);
        });
        return out;
    }
}
