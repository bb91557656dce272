// Stand-in for what Robolectric lacks of Android: YuvImage.compressToJpeg, which writes nothing under Robolectric.
// This shadow, registered for every run in robolectric.properties, turns the NV21 rectangle into RGB and hands the
// JPEG encoding at the given quality on to the JDK's ImageIO.
package standin;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Encodes the NV21 pixels in the rectangle as JPEG through ImageIO, but never checks its
 * arguments, whereas Android's YuvImage throws IllegalArgumentException for a quality outside 0 to
 * 100 or a rectangle outside the image.
 */
@Implements(YuvImage.class)
public class ShadowJpegYuvImage {
    @RealObject private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // A YUY2 image gives false here, whereas Android encodes YUY2 as well.
        if (image.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] yuv = image.getYuvData();
        int[] strides = image.getStrides();
        int chroma = strides[0] * image.getHeight();
        BufferedImage rgb = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int row = 0; row < rectangle.height(); row++) {
            for (int col = 0; col < rectangle.width(); col++) {
                int x = rectangle.left + col, y = rectangle.top + row;
                int luma = yuv[y * strides[0] + x] & 0xff, pair = chroma + y / 2 * strides[1] + (x & ~1);
                int v = (yuv[pair] & 0xff) - 128, u = (yuv[pair + 1] & 0xff) - 128;
                rgb.setRGB(col, row, clamp(luma + 1.402 * v) << 16 | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(rgb, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) { return (int) Math.max(0, Math.min(255, value)); }
}
