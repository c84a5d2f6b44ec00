/*
 * Stand-in for the device's image buffers: Robolectric's captured images have no planes. This
 * one gives the image one RGBA plane of what was drawn, each row padded to 64 bytes.
 */
package stubs;

import android.media.Image;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class CapturedImage extends ShadowImageReader.ShadowSurfaceImage {
  @Implementation
  protected Image.Plane[] getPlanes() {
    int width = getWidth();
    int height = getHeight();
    int rowStride = (width * 4 + 63) & -64;
    // Every pixel gets ScreenCapture.color, the last colour showFrame set, not what the surface
    // actually holds; a device image holds what was rendered.
    int argb = ScreenCapture.color;
    ByteBuffer buffer = ByteBuffer.allocate(rowStride * height);
    for (int y = 0; y < height; y++) {
      buffer.position(y * rowStride);
      for (int x = 0; x < width; x++) {
        buffer.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
      }
    }
    buffer.rewind();
    return new Image.Plane[] {new Image.Plane() {
      @Override
      public int getRowStride() {
        return rowStride;
      }

      @Override
      public int getPixelStride() {
        return 4;
      }

      @Override
      public ByteBuffer getBuffer() {
        return buffer;
      }
    }};
  }
}
