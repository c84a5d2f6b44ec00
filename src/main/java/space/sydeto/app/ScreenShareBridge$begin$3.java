package space.sydeto.app;

import android.app.Service;
import android.media.projection.MediaProjection;
import android.os.Handler;

import unnamed.ResizeTask;

public final class ScreenShareBridge$begin$3 extends MediaProjection.Callback {
   public static final int NO_FLAGS;
   public final Handler $handler;
   public final Service $service;

   static {
      NO_FLAGS = 0;
   }

   public ScreenShareBridge$begin$3(Handler $handler, Service $service) {
      this.$handler = $handler;
      this.$service = $service;
   }

   @Override
   public final void onStop() {
      // stopCapture returns early when capture has already been released.
      ScreenShareBridge.INSTANCE.stopCapture("stopped");
   }

   @Override
   public final void onCapturedContentResize(int cw, int ch) {
      // Deferred to a later turn of the capture handler, with the service supplying the context.
      this.$handler.post(new ResizeTask(this.$service, cw, ch, 0));
   }
}
