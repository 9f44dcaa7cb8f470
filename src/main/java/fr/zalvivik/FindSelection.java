/*
 * Picks the column nearest to the point (x, z) from candidates offered one at a time, keeping only
 * the two closest under a fixed order. Candidates whose identity is already in the session, or
 * that were already offered, are ignored. When a "next" search starts on an empty session, the
 * second nearest is chosen instead of the nearest. finish then records both the skipped and the
 * chosen column in the session. result and inside only read state, so callers can test a choice
 * before committing it with finish.
 */
package fr.zalvivik;

import java.util.HashSet;
import java.util.Set;

public final class FindSelection {
    /** A candidate column: its identity, its position and its ore type. */
    public record Candidate(FindHistory.Point identity, FindHistory.Point position, int ore) {
    }

    private final double x;
    private final double z;
    private final FindHistory.Session session;
    private final boolean next;
    private final boolean skipNearest;
    private final Set<FindHistory.Point> considered = new HashSet<>();
    // Only the nearest two candidates are kept.
    private Candidate first;
    private Candidate second;

    public FindSelection(double x, double z, FindHistory.Session session, boolean next) {
        this.x = x;
        this.z = z;
        this.session = session;
        this.next = next;
        // Fixed at construction, so whether the session was empty is judged before any candidate
        // is offered.
        this.skipNearest = next && session.empty();
    }

    public boolean next() {
        return this.next;
    }

    public void offer(FindHistory.Point identity, FindHistory.Point position, int ore) {
        // The session check runs first, so remembered identities never enter considered; add
        // returns false for a repeat, so an identity is counted at most once.
        if (this.session.contains(identity) || !this.considered.add(identity)) return;
        Candidate candidate = new Candidate(identity, position, ore);
        // A closer candidate pushes the old first down to second, so first and second always stay
        // the two nearest seen.
        if (this.first == null || compare(candidate, this.first) < 0) {
            this.second = this.first;
            this.first = candidate;
        } else if (this.second == null || compare(candidate, this.second) < 0) {
            this.second = candidate;
        }
    }

    /** The selected column without changing session state. */
    public Candidate result() {
        return this.skipNearest ? this.second : this.first;
    }

    public boolean inside(double edge) {
        Candidate result = result();
        // Squared distances are compared with edge squared, so no root is needed: edge 5 accepts a
        // column at squared distance 25 or less.
        return result != null && distance(result) <= edge * edge;
    }

    public Candidate finish() {
        // When skipping, the nearest column is remembered too, so a later search will not offer it
        // again.
        if (this.skipNearest && this.first != null) this.session.remember(this.first.identity());
        Candidate result = result();
        if (result != null) this.session.remember(result.identity());
        return result;
    }

    private double distance(Candidate candidate) {
        double dx = candidate.position().x() - this.x;
        double dz = candidate.position().z() - this.z;
        return dx * dx + dz * dz;
    }

    /** Orders by distance, then by identity x, z and y so ties are deterministic. */
    private int compare(Candidate a, Candidate b) {
        int result = Double.compare(distance(a), distance(b));
        if (result != 0) return result;
        result = Integer.compare(a.identity().x(), b.identity().x());
        if (result != 0) return result;
        result = Integer.compare(a.identity().z(), b.identity().z());
        if (result != 0) return result;
        return Integer.compare(a.identity().y(), b.identity().y());
    }
}
