package unnamed;

import android.content.Context;

import space.sydeto.app.ScreenShareBridge;

/** Resizes the capture to the captured content's new size, on the capture thread. */
public final class ResizeTask implements Runnable {
    private final Context context;
    private final int width;
    private final int height;
    private final int index;

    public ResizeTask(Context context, int width, int height, int index) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.index = index;
    }

    @Override
    public void run() {
        ScreenShareBridge.INSTANCE.resize(context, width, height);
    }
}
