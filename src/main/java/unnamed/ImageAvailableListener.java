package unnamed;

import android.media.ImageReader;

import space.sydeto.app.ScreenShareBridge;

/** Hands each new captured image to ScreenShareBridge. */
public final class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    @Override
    public void onImageAvailable(ImageReader reader) {
        ScreenShareBridge.onImageAvailable(reader);
    }
}
