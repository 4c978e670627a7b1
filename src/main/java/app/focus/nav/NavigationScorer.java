/*
 * Abstract scoring strategy: subclasses rate a candidate against the focused one and compute a
 * Rect for it.
 */
package app.focus.nav;

import android.graphics.Rect;

public abstract class NavigationScorer {
  public abstract float score(FocusCandidate focusCandidate,
                              FocusCandidate focused);

  public abstract Rect computeRect(FocusCandidate candidate,
                                   FocusCandidate focused);
}
