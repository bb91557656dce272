/*
 * Tracks reconnect backoff: failed schedules the next attempt, due and remaining read that
 * schedule, and connected clears it.
 */
package uk.solvizo.onelesson.teacher;

public final class BroadcastRecovery {
	private int failures;
	private long nextAttempt;

	public boolean due(long now) { return now >= nextAttempt; }
	public long failed(long now) {
		// Delays run 1, 2, 4 and 8 seconds, then 10, because 16 s is capped at 10000 ms.
		long delay = Math.min(10000, 1000L << Math.min(failures, 4));
		failures = Math.min(32, failures + 1);
		nextAttempt = now + delay;
		return delay;
	}
	public void connected() { failures = 0; nextAttempt = 0; }
	public long remaining(long now) { return Math.max(0, nextAttempt - now); }

	public static boolean terminal(int status) {
		return status == 400 || status == 401 || status == 403 || status == 404 || status == 409 || status == 410;
	}
}
