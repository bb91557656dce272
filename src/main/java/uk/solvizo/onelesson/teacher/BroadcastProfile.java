/*
 * Each preset fixes long and short edge limits, frame rate, bitrate and backup interval. from
 * builds a new instance per call and rejects other names.
 */
package uk.solvizo.onelesson.teacher;

/** Capture quality presets. */
public final class BroadcastProfile {

	public final String id, label;
	public final int longEdge, shortEdge, fps, bitrate, backupInterval;

	private BroadcastProfile(String id, String label, int longEdge, int shortEdge, int fps, int bitrate, int backupInterval) {
		this.id = id; this.label = label; this.longEdge = longEdge; this.shortEdge = shortEdge; this.fps = fps;
		this.bitrate = bitrate; this.backupInterval = backupInterval;
	}

	public static BroadcastProfile from(String value) {
		if ("text".equals(value)) return new BroadcastProfile(value, "教材文字", 1920, 1080, 15, 4_000_000, 1000);
		if ("motion".equals(value)) return new BroadcastProfile(value, "影片流暢", 1920, 1080, 30, 4_500_000, 1000);
		if ("economy".equals(value)) return new BroadcastProfile(value, "省流量", 1280, 720, 10, 900_000, 2000);
		throw new IllegalArgumentException("未知畫質模式");
	}

	public int[] size(int width, int height) {
		if (width < 2 || height < 2 || width > 16384 || height > 16384) throw new IllegalArgumentException("Invalid screen size");
		// Scale is the tighter of the two edge limits and never above 1. For 3200×1440 in economy,
		// min(0.4, 0.5) = 0.4 gives 1280×576.
		double scale = Math.min(1, Math.min((double) longEdge / Math.max(width, height), (double) shortEdge / Math.min(width, height)));
		return new int[]{Math.max(2, (int) (width * scale) & ~1), Math.max(2, (int) (height * scale) & ~1)};
	}
}
