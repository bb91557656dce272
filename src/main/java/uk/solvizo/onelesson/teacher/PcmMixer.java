/*
 * Writes output only by absolute index, so after clear its position stays 0. Frames beyond either
 * track's length count as silence, and bytes past the mixed frames are zeroed.
 */
package uk.solvizo.onelesson.teacher;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Mixes two 16-bit PCM tracks into a little-endian buffer, saturating the result; returns the first track's peak. */
public final class PcmMixer {
	public static int mix(ByteBuffer output, int frames, short[] left, int leftFrames, short[] right, int rightFrames, boolean limit) {
		if (frames < 0 || frames > output.capacity() / 2 || leftFrames < 0 || rightFrames < 0 || leftFrames > left.length || rightFrames > right.length) throw new IllegalArgumentException("Invalid PCM frame");
		((Buffer) output).clear(); output.order(ByteOrder.LITTLE_ENDIAN); int peak = 0;
		for (int i = 0; i < frames; i++) {
			short a = i < leftFrames ? left[i] : (short) 0, b = i < rightFrames ? right[i] : (short) 0;
			peak = Math.max(peak, Math.abs(a));
			// With limit the sum is halved before clamping, so 30000 + 10000 gives 20000. Without
			// it, 40000 clamps to 32767.
			int sum = a + b; if (limit) sum /= 2;
			output.putShort(i * 2, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum)));
		}
		for (int i = frames * 2; i < output.capacity(); i++) output.put(i, (byte) 0);
		return peak;
	}
}
