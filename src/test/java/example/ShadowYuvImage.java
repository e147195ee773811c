/*
 * Stand-in for the device's JPEG encoder behind android.graphics.YuvImage (Robolectric gives
 * none: compressToJpeg returns false and writes nothing, in LEGACY and NATIVE graphics modes).
 * Encodes the luma of the NV21 data as a grey JPEG with the JDK's ImageIO.
 * Use: @Config(shadows = ShadowYuvImage.class), or shadows=... in robolectric.properties.
 */
package example;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws Exception {
        int width = real.getWidth();
        byte[] data = real.getYuvData();
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                int luma = data[(rect.top + y) * width + rect.left + x] & 0xff;
                image.setRGB(x, y, luma << 16 | luma << 8 | luma);
            }
        }
        return ImageIO.write(image, "jpg", stream);
    }
}
