/*
 * Sorts candidates with DistanceComparator against a fixed focused spot, using a scorer that
 * rewards closeness on one axis.
 */
package app.focus.nav;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DistanceComparatorTest {

	static class Spot extends FocusCandidate {
		final int x;

		Spot(int x) {
			this.x = x;
		}
	}

	@Test
	public void sortsBestScoreFirstAgainstOrigin() {
		NavigationScorer nearest = new NavigationScorer() {
			public float score(FocusCandidate candidate, FocusCandidate focused) {
				return -Math.abs(((Spot) candidate).x - ((Spot) focused).x);
			}

			public Rect computeRect(FocusCandidate candidate, FocusCandidate focused) {
				return null;
			}
		};
		Spot far = new Spot(90), near = new Spot(12), middle = new Spot(-20), alsoNear = new Spot(8);
		List<Spot> candidates = new ArrayList<>(Arrays.asList(far, near, middle, alsoNear));
		// Against x = 10 the scores are far -80, near -2, middle -30 and alsoNear -2, and the best
		// score comes first. near and alsoNear tie, and they keep their list order because
		// Collections.sort is stable.
		Collections.sort(candidates, new DistanceComparator(nearest, new Spot(10)));
		assertEquals(Arrays.asList(near, alsoNear, middle, far), candidates);
	}
}
