/*
 * Stand-in for Firestore's Query (firebase-firestore, which no registry serves): filters, order,
 * cursors and limit over the documents of one collection or of a collection group, run against the
 * in-memory Database. Every method returns a new query.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private record Filter(String field, String op, Object value) {
        boolean inequality() {
            return op.startsWith("<") || op.startsWith(">");
        }

        /** Inequalities only match values of the value's own type; a missing field never matches. */
        boolean test(Object field) {
            if (field == Database.MISSING) return false;
            return switch (op) {
                case "==" -> Database.same(field, value);
                case "in" -> ((List<?>) value).stream().anyMatch(v -> Database.same(field, v));
                case "array-contains" -> field instanceof List<?> list && list.stream().anyMatch(e -> Database.same(e, value));
                case "array-contains-any" -> field instanceof List<?> list
                        && list.stream().anyMatch(e -> ((List<?>) value).stream().anyMatch(v -> Database.same(e, v)));
                default -> Database.rank(field) == Database.rank(value) && switch (op) {
                    case "<" -> Database.compare(field, value) < 0;
                    case "<=" -> Database.compare(field, value) <= 0;
                    case ">" -> Database.compare(field, value) > 0;
                    default -> Database.compare(field, value) >= 0;
                };
            };
        }
    }

    private record Order(String field, boolean descending) { }

    private record Bound(List<?> values, boolean inclusive) { }

    final FirebaseFirestore firestore;
    /** The collection path, or for a collection group the collection id. */
    final String path;
    private final boolean group;
    private final List<Filter> filters = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private long limit = -1;
    private boolean limitToLast;
    private Bound start, end;

    Query(FirebaseFirestore firestore, String path, boolean group) {
        this.firestore = firestore;
        this.path = path;
        this.group = group;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, "<", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    public Query whereArrayContainsAny(String field, List<? extends Object> values) {
        return where(field, "array-contains-any", values);
    }

    public Query whereIn(String field, List<? extends Object> values) {
        return where(field, "in", values);
    }

    /** Documents without the field drop out. Later orders break ties of earlier ones. */
    public Query orderBy(String field, Direction direction) {
        return with(q -> q.orders.add(new Order(field, direction == Direction.DESCENDING)));
    }

    /**
     * Any count is taken here, unlike the Firestore SDK, which throws IllegalArgumentException for
     * a limit that is not positive. Here zero gives an empty result, and a negative count means no
     * limit in run.
     */
    public Query limit(long limit) {
        return with(q -> {
            q.limit = limit;
            q.limitToLast = false;
        });
    }

    /** The last documents in the query's order; the query needs an orderBy to run. */
    public Query limitToLast(long limit) {
        return with(q -> {
            q.limit = limit;
            q.limitToLast = true;
        });
    }

    /** Cursor values match the orderBy fields in order; fewer values compare a prefix. */
    public Query startAt(Object... values) {
        // Cursor values beyond the number of orderBy fields are ignored here, since compare stops
        // at the shorter list. The Firestore SDK instead throws IllegalArgumentException when
        // given more cursor values than orderBy clauses.
        return with(q -> q.start = bound(values, true));
    }

    public Query startAfter(Object... values) {
        return with(q -> q.start = bound(values, false));
    }

    public Query endAt(Object... values) {
        return with(q -> q.end = bound(values, true));
    }

    public Query endBefore(Object... values) {
        return with(q -> q.end = bound(values, false));
    }

    public Task<QuerySnapshot> get(Source source) {
        checkRunnable();
        return Database.read(firestore, source, fromCache -> new QuerySnapshot(this, run(fromCache), List.of(), fromCache));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    /** The first event holds every match as ADDED, then one comes for each change of the result. */
    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<QuerySnapshot> listener) {
        firestore.use();
        checkRunnable();
        return Database.watch(new Database.Watch(firestore, this, null, changes == MetadataChanges.INCLUDE,
                snapshot -> listener.onEvent((QuerySnapshot) snapshot, null)));
    }

    /**
     * The matching documents in order. An inequality field without its own orderBy is ordered
     * ascending after the given ones; ties fall to the document path, in the last order's
     * direction. The caller holds the Database lock.
     */
    List<DocumentSnapshot> run(boolean fromCache) {
        List<Order> order = new ArrayList<>(orders);
        for (Filter filter : filters) {
            if (filter.inequality() && order.stream().noneMatch(o -> o.field().equals(filter.field()))) {
                order.add(new Order(filter.field(), false));
            }
        }
        boolean descending = !order.isEmpty() && order.get(order.size() - 1).descending();
        List<DocumentSnapshot> hits = new ArrayList<>();
        for (var entry : Database.docs.entrySet()) {
            var data = entry.getValue().data();
            if (inScope(entry.getKey()) && filters.stream().allMatch(f -> f.test(Database.field(data, f.field())))
                    && orders.stream().allMatch(o -> Database.field(data, o.field()) != Database.MISSING)) {
                hits.add(new DocumentSnapshot(new DocumentReference(firestore, entry.getKey()), entry.getValue(), fromCache));
            }
        }
        hits.sort((a, b) -> {
            int c = compare(values(a, order), values(b, order), order);
            if (c != 0) return c;
            c = Database.comparePaths(a.path(), b.path());
            return descending ? -c : c;
        });
        if (start != null) {
            hits.removeIf(d -> {
                int c = compare(values(d, order), start.values(), order);
                return c < 0 || c == 0 && !start.inclusive();
            });
        }
        if (end != null) {
            hits.removeIf(d -> {
                int c = compare(values(d, order), end.values(), order);
                return c > 0 || c == 0 && !end.inclusive();
            });
        }
        if (limit < 0 || hits.size() <= limit) return hits;
        return new ArrayList<>(limitToLast ? hits.subList(hits.size() - (int) limit, hits.size()) : hits.subList(0, (int) limit));
    }

    private void checkRunnable() {
        if (limitToLast && orders.isEmpty()) {
            throw new IllegalStateException("A limitToLast query needs at least one orderBy");
        }
    }

    private boolean inScope(String docPath) {
        if (group) {
            String[] segments = docPath.split("/");
            return segments[segments.length - 2].equals(path);
        }
        return docPath.startsWith(path + "/") && docPath.indexOf('/', path.length() + 1) < 0;
    }

    private static List<Object> values(DocumentSnapshot doc, List<Order> order) {
        List<Object> values = new ArrayList<>();
        for (Order o : order) values.add(Database.field(doc.data(), o.field()));
        return values;
    }

    /** Compares the shared prefix of two value lists, each position in its order's direction. */
    private static int compare(List<?> a, List<?> b, List<Order> order) {
        for (int i = 0; i < Math.min(Math.min(a.size(), b.size()), order.size()); i++) {
            int c = Database.compare(a.get(i), b.get(i));
            if (c != 0) return order.get(i).descending() ? -c : c;
        }
        return 0;
    }

    /**
     * No filter is checked here, unlike the Firestore SDK, which throws on null with an inequality
     * and on an empty or oversized list for in or array-contains-any. Here an empty list simply
     * matches nothing.
     */
    private Query where(String field, String op, Object value) {
        Object checked = Database.plain(value);
        return with(q -> q.filters.add(new Filter(field, op, checked)));
    }

    private static Bound bound(Object[] values, boolean inclusive) {
        return new Bound((List<?>) Database.plain(Arrays.asList(values)), inclusive);
    }

    private Query with(Consumer<Query> change) {
        firestore.use();
        Query copy = new Query(firestore, path, group);
        copy.filters.addAll(filters);
        copy.orders.addAll(orders);
        copy.limit = limit;
        copy.limitToLast = limitToLast;
        copy.start = start;
        copy.end = end;
        change.accept(copy);
        return copy;
    }
}
