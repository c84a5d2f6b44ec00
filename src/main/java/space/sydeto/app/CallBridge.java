/*
 * Stops the capture service, notification included, once capture has ended.
 */
package space.sydeto.app;

/** Keeps the foreground CallService running only while it has work. */
public final class CallBridge {
  private CallBridge() {
  }

  /** Stops CallService once screen capture is no longer active. */
  public static void refreshCallService() {
    // Read once into a local, since onDestroy may clear the volatile field between the null check
    // and the stop calls.
    CallService service = CallService.running;
    if (service != null && !ScreenShareBridge.getActive()) {
      service.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE);
      service.stopSelf();
    }
  }
}
