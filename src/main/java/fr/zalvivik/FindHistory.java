/*
 * Remembers, per caller and per category, the points a find has already answered, so later
 * requests can skip them however the caller moves.
 */
package fr.zalvivik;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Tracks locate answers independently of movement or teleportation. */
public final class FindHistory {
    public record Point(int x, int y, int z) {}

    public static final class Session {
        private final Set<Point> seen = new HashSet<>();

        boolean contains(Point point) {
            return seen.contains(point);
        }

        boolean empty() {
            return seen.isEmpty();
        }

        void remember(Point point) {
            seen.add(point);
        }
    }

    // Access-ordered, so the least recently used caller is dropped once more than 128 are tracked.
    private final Map<String, Map<String, Session>> callers = new LinkedHashMap<>(16, .75f, true);

    /**
     * Fetching the caller refreshes its access order, so eviction removes some other caller; a
     * request without next clears the category's seen points first.
     */
    public Session begin(String caller, String category, boolean next) {
        var queries = callers.computeIfAbsent(caller, key -> new HashMap<>());
        if (callers.size() > 128) {
            callers.remove(callers.keySet().iterator().next());
        }
        Session session = queries.computeIfAbsent(category, ignored -> new Session());
        if (!next) {
            session.seen.clear();
        }
        return session;
    }
}
