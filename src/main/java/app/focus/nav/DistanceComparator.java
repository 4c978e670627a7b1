package app.focus.nav;

import app.focus.nav.FocusCandidate;

import java.util.Comparator;

/**
 * Sorts candidates by their score against origin in descending order, so the best match lands at
 * index zero.
 */
public class DistanceComparator implements Comparator {
    public final FocusCandidate origin;
    public final NavigationScorer scorer;

    public DistanceComparator(NavigationScorer scorer, FocusCandidate origin) {
        this.scorer = scorer;
        this.origin = origin;
    }

    /**
     * Scores are recomputed on every comparison, so the scorer must return the same value for the
     * same pair.
     */
    public int compare(Object left, Object right) {
        FocusCandidate leftNode = (FocusCandidate) left;
        float leftDistance = scorer.score(leftNode, origin);
        FocusCandidate rightNode = (FocusCandidate) right;
        float rightDistance = scorer.score(rightNode, origin);
        // highest score first
        return Float.compare(rightDistance, leftDistance);
    }
}
