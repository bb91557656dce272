/*
 * Stateless helpers for capture: fitting a screen into 1280 pixels, picking a media id from a
 * session description, copying planar YUV into NV21, and a time-window test.
 */
package uk.solvizo.onelesson.teacher;

import java.nio.ByteBuffer;

public final class BroadcastPolicy {
	public static int[] size(int width, int height) {
		if (width < 2 || height < 2 || width > 16384 || height > 16384) throw new IllegalArgumentException("Invalid screen size");
		double scale = Math.min(1, 1280.0 / Math.max(width, height));
		// Both sides are rounded down to even and kept at 2 or more. 2560×1440 scales by 0.5 to
		// 1280×720, and 1001×3 stays unscaled and becomes 1000×2.
		return new int[]{Math.max(2, (int) (width * scale) & ~1), Math.max(2, (int) (height * scale) & ~1)};
	}

	public static String mid(String sdp, String kind) {
		if (sdp == null || sdp.length() > 100_000 || !sdp.startsWith("v=0") || (!"video".equals(kind) && !"audio".equals(kind))) throw new IllegalArgumentException("Invalid session description");
		// Returns the first a=mid value inside an m= section of the requested kind that matches
		// the pattern. Values that do not match are skipped.
		boolean inside = false; for (String line : sdp.split("\\r?\\n")) { if (line.startsWith("m=")) inside = line.startsWith("m=" + kind + " "); if (inside && line.startsWith("a=mid:")) { String id = line.substring(6); if (id.matches("[\\w-]{1,128}")) return id; } }
		throw new IllegalArgumentException("Missing media track");
	}

	public static byte[] nv21(int width, int height, ByteBuffer y, int yStride, ByteBuffer u, int uStride, ByteBuffer v, int vStride) {
		if (width < 2 || height < 2 || (width & 1) != 0 || (height & 1) != 0 || width > 1280 || height > 1280 || yStride < width || uStride < width / 2 || vStride < width / 2) throw new IllegalArgumentException("Invalid frame layout");
		// Each plane only has to reach the last sample of its last row, so the final row need not
		// span a full stride.
		if (y.remaining() < (height - 1) * yStride + width || u.remaining() < (height / 2 - 1) * uStride + width / 2 || v.remaining() < (height / 2 - 1) * vStride + width / 2) throw new IllegalArgumentException("Incomplete frame");
		byte[] out = new byte[width * height * 3 / 2];
		// Luma rows are copied without stride padding, then one V,U pair per 2×2 block follows.
		// Absolute gets leave the buffers' positions unchanged.
		int p = y.position(), i = 0; for (int row = 0; row < height; row++) for (int col = 0; col < width; col++) out[i++] = y.get(p + row * yStride + col);
		p = u.position(); int q = v.position(); for (int row = 0; row < height / 2; row++) for (int col = 0; col < width / 2; col++) { out[i++] = v.get(q + row * vStride + col); out[i++] = u.get(p + row * uStride + col); }
		return out;
	}

	public static boolean canContinue(long now, long position, long baseline, boolean active) {
		// True only while active, with now in [baseline, baseline + 20 s) and before position.
		return active && now < position && now - baseline < 20_000 && now >= baseline;
	}
}
