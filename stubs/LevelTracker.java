/**
 * Stand-in for an outside level-reporting service, which can't be had here: it only keeps the
 * last reported level (no network).
 */
public final class LevelTracker {
	/** The last level reported, -1 before any report. */
	public static int lastLevel = -1;

	public static void report(int level) {
		lastLevel = level;
	}
}
