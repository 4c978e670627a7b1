package app.focus.nav;

/**
 * A view that can take focus; a NavigationScorer scores one against the focused one.
 */
public class FocusCandidate {
}
