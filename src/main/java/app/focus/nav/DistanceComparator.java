/*
 * Orders focus candidates by the score a NavigationScorer gives each against one fixed origin,
 * highest first. Example: scores 0.8 and 0.3 put the 0.8 candidate first.
 */
package app.focus.nav;

import java.util.Comparator;

public class DistanceComparator implements Comparator<FocusCandidate> {
    public final FocusCandidate origin;
    public final NavigationScorer scorer;

    public DistanceComparator(NavigationScorer scorer, FocusCandidate origin) {
        this.scorer = scorer;
        this.origin = origin;
    }

    public int compare(FocusCandidate left, FocusCandidate right) {
        float leftScore = scorer.score(left, origin);
        float rightScore = scorer.score(right, origin);
        // highest score first
        return Float.compare(rightScore, leftScore);
    }
}
