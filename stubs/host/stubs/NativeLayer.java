/*
 * Stand-in for the app's native library, which is not here: Robolectric shadows of the bridges'
 * native methods. Each call is recorded and printed as one line.
 */
package stubs;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import space.sydeto.app.ScreenShareBridge;
import space.sydeto.app.ShareBridge;
import space.sydeto.app.UpdateBridge;

public final class NativeLayer {
  /** What reached the native layer, in order: the method's name and its argument. */
  public static final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

  private NativeLayer() {
  }

  static void record(String method, Object argument) {
    calls.add(new Object[] {method, argument});
    String shown = argument instanceof byte[] ? ((byte[]) argument).length + " bytes" : String.valueOf(argument);
    System.out.println("native " + method + ": " + shown);
  }

  /** The arguments that reached the method, oldest first. */
  public static List<Object> of(String method) {
    List<Object> found = new ArrayList<Object>();
    for (Object[] call : calls) {
      if (call[0].equals(method)) {
        found.add(call[1]);
      }
    }
    return found;
  }

  @Implements(ShareBridge.class)
  public static final class ShareNative {
    @Implementation
    protected static void nativeInit(Context ctx) {
      record("ShareBridge.nativeInit", ctx);
    }

    @Implementation
    protected static void nativePicked(String json) {
      record("ShareBridge.nativePicked", json);
    }

    @Implementation
    protected static void nativeShared(String json) {
      record("ShareBridge.nativeShared", json);
    }
  }

  @Implements(ScreenShareBridge.class)
  public static final class ScreenNative {
    @Implementation
    protected static void nativeInit(Context context) {
      record("ScreenShareBridge.nativeInit", context);
    }

    @Implementation
    protected static void nativeFrame(byte[] frame) {
      record("ScreenShareBridge.nativeFrame", frame);
    }

    @Implementation
    protected static void nativeResult(String message) {
      record("ScreenShareBridge.nativeResult", message);
    }

    @Implementation
    protected static void nativeStopped(String message) {
      record("ScreenShareBridge.nativeStopped", message);
    }
  }

  @Implements(UpdateBridge.class)
  public static final class UpdateNative {
    @Implementation
    protected static void nativeInit(Context context, String info) {
      // Only info is recorded here; the context argument is dropped.
      record("UpdateBridge.nativeInit", info);
    }
  }
}
