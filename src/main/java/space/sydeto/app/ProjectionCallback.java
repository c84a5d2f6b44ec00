/*
 * Routes a media projection's lifecycle events to ScreenShareBridge: a stop ends capture at once,
 * while a size change of the captured content is posted to the capture handler. It holds that
 * handler and the service, which supplies the context for resizing.
 */
package space.sydeto.app;

import android.app.Service;
import android.media.projection.MediaProjection;
import android.os.Handler;

public final class ProjectionCallback extends MediaProjection.Callback {
   public final Handler handler;
   public final Service service;

   public ProjectionCallback(Handler handler, Service service) {
      this.handler = handler;
      this.service = service;
   }

   @Override
   public final void onStop() {
      // stopCapture returns early when capture has already been released.
      ScreenShareBridge.INSTANCE.stopCapture("stopped");
   }

   @Override
   public final void onCapturedContentResize(int cw, int ch) {
      // Deferred to a later turn of the capture handler, with the service supplying the context.
      this.handler.post(() -> ScreenShareBridge.INSTANCE.resize(this.service, cw, ch));
   }
}
