package uk.solvizo.onelesson.teacher;

/** Time left to wait for the audio clock to cover the given frames; zero once enough frames were observed. */
public final class AudioCaptureTiming {
	public static long fallbackWaitNanos(int frames, int sampleRate, int observedFrames, long elapsedNanos) {
		if (frames <= 0 || sampleRate <= 0 || observedFrames < 0) throw new IllegalArgumentException("Invalid audio clock");
		if (observedFrames >= frames) return 0;
		// Example: 960 frames at 48000 Hz gives 20,000,000 ns of clock time. A negative elapsed
		// time counts as zero.
		long clockNanos = frames * 1_000_000_000L / sampleRate;
		return Math.max(0, clockNanos - Math.max(0, elapsedNanos));
	}
}
