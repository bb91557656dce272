// Stand-in for the WebRTC Android library (org.webrtc): an I420 buffer on the Java heap, scaled by nearest
// neighbour. The garbage collector frees it, so retain and release count nothing.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height, chromaStride;
    private final ByteBuffer y, u, v;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        chromaStride = (width + 1) / 2;
        y = ByteBuffer.allocate(width * height);
        u = ByteBuffer.allocate(chromaStride * ((height + 1) / 2));
        v = ByteBuffer.allocate(u.capacity());
    }

    public static JavaI420Buffer allocate(int width, int height) { return new JavaI420Buffer(width, height); }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return y.slice(); }
    @Override public ByteBuffer getDataU() { return u.slice(); }
    @Override public ByteBuffer getDataV() { return v.slice(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return chromaStride; }
    @Override public int getStrideV() { return chromaStride; }
    @Override public VideoFrame.I420Buffer toI420() { return this; }
    @Override public void retain() { }
    @Override public void release() { }

    /**
     * This method always copies into a new buffer, even when no scaling is asked for. The
     * library's buffer instead returns a view sharing this buffer's planes when the crop and scale
     * sizes match.
     */
    @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scale(y, width, cropX, cropY, cropWidth, cropHeight, out.y, scaleWidth, scaleWidth, scaleHeight);
        int w = (scaleWidth + 1) / 2, h = (scaleHeight + 1) / 2;
        scale(u, chromaStride, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.u, out.chromaStride, w, h);
        scale(v, chromaStride, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.v, out.chromaStride, w, h);
        return out;
    }

    private static void scale(ByteBuffer from, int fromStride, int x, int y, int w, int h, ByteBuffer to, int toStride, int toWidth, int toHeight) {
        for (int row = 0; row < toHeight; row++) {
            int source = (y + row * h / toHeight) * fromStride + x;
            for (int col = 0; col < toWidth; col++) to.put(row * toStride + col, from.get(source + col * w / toWidth));
        }
    }
}
