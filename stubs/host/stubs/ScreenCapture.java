/*
 * Stand-in for the device's screen capture, which Robolectric does not give: after consent,
 * getMediaProjection answers, once for each consent, a projection over a stand-in of the
 * system's side, whose stop reaches the registered callbacks' onStop as the system's does.
 * showFrame draws one frame on the captured display.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaProjectionManager.class)
public class ScreenCapture {
  /** The last projection given, and the display that it created. */
  public static volatile MediaProjection projection;
  public static volatile VirtualDisplay display;
  /** Consent results already used: like the system's, each gives one projection. */
  private static final Set<Intent> used = Collections.newSetFromMap(new WeakHashMap<Intent, Boolean>());
  /** The colour of the last frame drawn, as the captured images hold it. */
  static volatile int color;

  @Implementation
  protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
    // Any non-null intent with RESULT_OK counts as consent here, whereas Android reads the
    // projection from the intent's extras and returns null without it.
    if (resultCode != Activity.RESULT_OK || resultData == null || !used.add(resultData)) {
      return null;
    }
    IMediaProjectionCallback[] system = new IMediaProjectionCallback[1];
    IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(
        IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
        (proxy, method, args) -> {
          if (method.getName().equals("start")) {
            system[0] = (IMediaProjectionCallback) args[0];
          } else if (method.getName().equals("stop")) {
            system[0].onStop();
          }
          // Every other call to the system's side does nothing and answers false, 0 or null.
          return method.getReturnType() == boolean.class ? Boolean.FALSE
              : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
        });
    projection = new MediaProjection(RuntimeEnvironment.getApplication(), impl);
    return projection;
  }

  /** Keeps the display that a projection creates. */
  @Implements(VirtualDisplay.class)
  public static class CapturedDisplay {
    @RealObject
    private VirtualDisplay real;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display shown, IVirtualDisplayCallback token, Surface surface) {
      Shadow.invokeConstructor(VirtualDisplay.class, real, ClassParameter.from(DisplayManagerGlobal.class, global),
          ClassParameter.from(Display.class, shown), ClassParameter.from(IVirtualDisplayCallback.class, token),
          ClassParameter.from(Surface.class, surface));
      // Every VirtualDisplay constructed is kept, not only those a projection creates.
      display = real;
    }
  }

  /** Draws one frame of the colour (0xAARRGGBB) on the captured display, and lets the capture take it. */
  public static void showFrame(int argb) {
    color = argb;
    Surface surface = display.getSurface();
    Canvas canvas = surface.lockCanvas(null);
    canvas.drawColor(argb);
    surface.unlockCanvasAndPost(canvas);
    // Idling every live looper lets the image-available callbacks run at once, rather than when
    // the device would deliver them.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper.getThread().isAlive()) {
        org.robolectric.Shadows.shadowOf(looper).idle();
      }
    }
  }
}
