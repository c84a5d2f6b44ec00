/*
 * Runs Android screen capture and streams it as JPEG frames to native code. init registers a
 * consent launcher on the host activity. request shows the MediaProjection consent dialog on the
 * UI thread, and an approved grant is parked in pending while a foreground CallService is started.
 * begin later takes that grant and builds the projection, a handler thread, an ImageReader and a
 * mirroring VirtualDisplay. Frames arrive on that thread and pass through onImage to nativeFrame
 * until stopCapture tears everything down. Static state is shared under lock, and every outcome is
 * reported to native code as a status string.
 */
package space.sydeto.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;

import unnamed.LogUtil;

public final class ScreenShareBridge {
   /**
    * Single instance; all state lives in static fields, so every caller shares one capture
    * session.
    */
   public static final ScreenShareBridge INSTANCE = new ScreenShareBridge();
   public static final int FPS = 12;
   public static final int MAX_SIDE = 1280;
   private static final int JPEG_QUALITY = 60;
   private static final String TAG = "BLKR-screen";
   /**
    * Guards pending, projection, display, reader and thread; active is volatile so onImage can
    * read it without the lock.
    */
   private static final Object lock = new Object();
   private static volatile boolean active;
   /**
    * Held weakly so the activity can be freed; request reports a failure once it is cleared.
    */
   private static WeakReference<ComponentActivity> activity;
   private static ActivityResultLauncher<Intent> launcher;
   /**
    * Result code and intent of an approved consent, handed from onConsentResult to begin and
    * consumed at most once.
    */
   private static Pair<Integer, Intent> pending;
   private static MediaProjection projection;
   private static VirtualDisplay display;
   private static ImageReader reader;
   private static HandlerThread thread;
   /**
    * Reused across frames and touched only from the capture handler thread, like lastFrame.
    */
   private static Bitmap bitmap;
   private static long lastFrame;

   private ScreenShareBridge() {
   }

   public static final boolean getActive() {
      return active;
   }

   /**
    * Invoked through the launcher registered in init; a service start that throws clears pending
    * so a later begin finds no grant.
    */
   private static final void onConsentResult(ComponentActivity host, ActivityResult outcome) {
      Intent data = outcome.getData();
      // Anything but RESULT_OK, or a missing intent, counts as a denial.
      if (outcome.getResultCode() == Activity.RESULT_OK && data != null) {
         synchronized (lock) {
            pending = new Pair<>(outcome.getResultCode(), data);
         }

         try {
            // Capture itself starts only when begin runs with the parked grant.
            host.startForegroundService(new Intent(host, CallService.class).setAction("screen"));
         } catch (Throwable th) {
            LogUtil.warn("screen service: ", TAG, th);
            synchronized (lock) {
               pending = null;
            }
            INSTANCE.result("screen sharing could not start (" + th.getClass().getSimpleName() + ")");
         }
         return;
      }

      INSTANCE.result("denied");
   }

   /**
    * Must run before request, because launcher stays null until then; AndroidX expects
    * registerForActivityResult before the activity is started, so this belongs in creation. A
    * failing nativeInit is logged and registration still happens.
    */
   public final void init(ComponentActivity host) {
      activity = new WeakReference<>(host);

      try {
         nativeInit(host.getApplicationContext());
      } catch (Throwable throwable) {
         LogUtil.warn("nativeInit: ", TAG, throwable);
      }

      launcher = host.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onConsentResult(host, result));
   }

   /**
    * Can be called from any thread; with no live host the caller gets a failure string instead of
    * a dialog.
    */
   public static final void request(Context ctx) {
      Objects.requireNonNull(ctx);
      WeakReference<ComponentActivity> ref = activity;
      ComponentActivity host = ref != null ? ref.get() : null;

      if (host == null) {
         INSTANCE.result("BLKR is not on screen");
         return;
      }

      // The consent dialog is launched on the UI thread.
      host.runOnUiThread(() -> launchConsent(host));
   }

   private static final void launchConsent(ComponentActivity host) {
      try {
         MediaProjectionManager manager = host.getSystemService(MediaProjectionManager.class);
         ActivityResultLauncher<Intent> consentLauncher = launcher;
         // A null launcher means init has not run.
         if (consentLauncher == null) {
            INSTANCE.result("screen sharing is not ready");
            return;
         }

         consentLauncher.launch(manager.createScreenCaptureIntent());
      } catch (Throwable th) {
         LogUtil.warn("consent: ", TAG, th);
         INSTANCE.result("the screen sharing dialog could not be shown");
      }
   }

   /**
    * Drops any parked grant so a later begin does nothing, then reports the reason.
    */
   public final void failPending(String reason) {
      Objects.requireNonNull(reason);
      synchronized (lock) {
         pending = null;
      }
      result(reason);
   }

   /**
    * Taking and clearing pending under one lock ensures a grant starts at most one capture; with
    * no grant this returns silently.
    */
   public final void begin(Service service) {
      Objects.requireNonNull(service);
      Pair<Integer, Intent> p;
      synchronized (lock) {
         p = pending;
         pending = null;
      }

      if (p == null) {
         return;
      }

      int resultCode = p.getFirst();
      Intent data = p.getSecond();
      // These track what has been created so far, so the catch block undoes exactly the pieces
      // that exist.
      MediaProjection created = null;
      HandlerThread handlerThread = null;
      ImageReader createdReader = null;

      try {
         MediaProjection mediaProjection = service.getSystemService(MediaProjectionManager.class)
               .getMediaProjection(resultCode, data);
         if (mediaProjection == null) {
            throw new IllegalStateException("no projection");
         }

         created = mediaProjection;
         HandlerThread newThread = new HandlerThread("blkr-screen");
         newThread.start();
         handlerThread = newThread;
         Handler handler = new Handler(newThread.getLooper());
         // The callback runs on the capture thread, the same one that delivers images.
         mediaProjection.registerCallback(new ProjectionCallback(handler, service), handler);
         Triple<Integer, Integer, Integer> dims = size(service);
         int width = dims.getFirst();
         int height = dims.getSecond();
         int dpi = dims.getThird();
         ImageReader newReader = newReader(width, height, handler);
         createdReader = newReader;
         VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay("blkr-screen", width, height,
               dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, newReader.getSurface(), null, handler);
         // Fields are published only after every step succeeded, so stopCapture never sees a
         // half-built session.
         synchronized (lock) {
            projection = mediaProjection;
            display = virtualDisplay;
            reader = newReader;
            thread = newThread;
            active = true;
         }

         result("ok");
      } catch (Throwable th) {
         LogUtil.warn("projection: ", TAG, th);
         if (created != null) {
            try {
               created.stop();
            } catch (Throwable ignored) {
            }
         }

         if (createdReader != null) {
            createdReader.close();
         }

         if (handlerThread != null) {
            handlerThread.quitSafely();
         }

         // Runs on failure here, just as stopCapture runs it after a teardown.
         CallBridge.refreshCallService();
         result("screen capture could not start (" + th.getClass().getSimpleName() + ")");
      }
   }

   /**
    * acquireLatestImage drops older queued images, so only the newest frame is encoded; any
    * failure is logged and never thrown.
    */
   private final void onImage(ImageReader reader) {
      Image img = null;
      try {
         img = reader.acquireLatestImage();
      } catch (Throwable ignored) {
      }

      if (img == null) {
         return;
      }

      try {
         long now = SystemClock.elapsedRealtime();
         // Throttle to roughly 12 frames per second.
         if (now - lastFrame < 83L || !active) {
            return;
         }

         lastFrame = now;
         Image.Plane plane = img.getPlanes()[0];
         // Row stride is in bytes and pixel stride is 4 for RGBA_8888, so this is the padded row
         // width in pixels; a 1280-pixel image with a 5184-byte stride gives 1296.
         int rowWidth = plane.getRowStride() / plane.getPixelStride();
         Bitmap current = bitmap;
         // The bitmap is rebuilt only when the padded size changes, such as after resize.
         if (current == null || current.getWidth() != rowWidth || current.getHeight() != img.getHeight()) {
            if (current != null) {
               current.recycle();
            }

            current = Bitmap.createBitmap(rowWidth, img.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap = current;
         }

         ((Buffer) plane.getBuffer()).rewind();
         // copyPixelsFromBuffer reads from the buffer's current position, hence the rewind before
         // it.
         current.copyPixelsFromBuffer(plane.getBuffer());
         ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
         // Row padding makes the buffer wider than the image; crop it away when present.
         Bitmap frame;
         if (rowWidth == img.getWidth()) {
            frame = current;
         } else {
            frame = Bitmap.createBitmap(current, 0, 0, img.getWidth(), img.getHeight());
         }

         frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
         if (frame != current) {
            frame.recycle();
         }

         // Called on the capture thread with one complete JPEG per frame.
         nativeFrame(out.toByteArray());
      } catch (Throwable th) {
         Log.w(TAG, "frame: " + th);
      } finally {
         // Closing every acquired image frees a slot in the reader's two-image queue; without it,
         // delivery stalls.
         img.close();
      }
   }

   /**
    * Resources are snapshotted and cleared under the lock but released outside it; a second call
    * finds nothing active and returns before nativeStopped, so stopping is idempotent.
    */
   final void stopCapture(String status) {
      List<?> closeables;
      synchronized (lock) {
         closeables = CollectionsKt.listOf(projection, display, reader, thread);
         boolean released = active || projection != null;
         projection = null;
         display = null;
         reader = null;
         thread = null;
         active = false;
         if (!released) {
            return;
         }
      }

      try {
         // The display is released before the reader it draws into is closed.
         VirtualDisplay oldDisplay = (VirtualDisplay) closeables.get(1);
         if (oldDisplay != null) {
            oldDisplay.release();
         }
      } catch (Throwable ignored) {
      }

      try {
         ImageReader oldReader = (ImageReader) closeables.get(2);
         if (oldReader != null) {
            oldReader.close();
         }
      } catch (Throwable ignored) {
      }

      try {
         MediaProjection oldProjection = (MediaProjection) closeables.get(0);
         if (oldProjection != null) {
            oldProjection.stop();
         }
      } catch (Throwable ignored) {
      }

      // quitSafely lets messages already queued on the capture thread finish first.
      HandlerThread oldThread = (HandlerThread) closeables.get(3);
      if (oldThread != null) {
         oldThread.quitSafely();
      }

      try {
         nativeStopped(status);
      } catch (Throwable th) {
         LogUtil.warn("nativeStopped: ", TAG, th);
      }

      CallBridge.refreshCallService();
   }

   public final void stopFromNotification() {
      stopCapture("stopped from the notification");
   }

   public static final void stop(Context ctx) {
      Objects.requireNonNull(ctx);
      INSTANCE.stopCapture("stopped");
   }

   /**
    * Non-positive sizes and an idle session are ignored. Sizes shrink so the longer side is at
    * most MAX_SIDE and are rounded down to even values: 1079x2400 gives s = 1280/2400, so 575.5
    * becomes 574 and 2400 becomes 1280.
    */
   public final void resize(Context ctx, int width, int height) {
      if (width > 0) {
         if (height > 0) {
            VirtualDisplay current;
            synchronized (lock) {
               current = display;
            }

            if (current == null) {
               return;
            }

            float s = Math.min(1.0F, (float) MAX_SIDE / (float) Math.max(width, height));
            int newW = Math.max(2, (int) ((float) width * s) & -2);
            int newH = Math.max(2, (int) ((float) height * s) & -2);
            // Read without the lock; a null thread or looper means capture is stopping, so nothing
            // changes.
            HandlerThread handlerThread = thread;
            if (handlerThread == null) {
               return;
            }

            Looper looper = handlerThread.getLooper();
            if (looper == null) {
               return;
            }

            ImageReader newReader = this.newReader(newW, newH, new Handler(looper));
            // Density is scaled by the same factor and kept at least 1.
            current.resize(newW, newH, Math.max(1, (int) ((float) ctx.getResources().getDisplayMetrics().densityDpi * s)));
            current.setSurface(newReader.getSurface());
            ImageReader oldReader;
            synchronized (lock) {
               // A stop that ran meanwhile cleared display; the new reader is then closed instead.
               if (display == current) {
                  oldReader = reader;
                  reader = newReader;
               } else {
                  oldReader = newReader;
               }
            }

            // This closes either the replaced reader or, after a concurrent stop, the unused new
            // one.
            if (oldReader != null) {
               oldReader.close();
            }
         }
      }
   }

   /**
    * Uses the maximum window bounds on API 30 and up, otherwise the display metrics, and scales
    * them the same way resize does.
    */
   private final Triple<Integer, Integer, Integer> size(Context ctx) {
      WindowManager windowManager = ctx.getSystemService(WindowManager.class);
      DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
      int width;
      int height;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
         width = bounds.width();
         height = bounds.height();
      } else {
         width = metrics.widthPixels;
         height = metrics.heightPixels;
      }

      // Scale so the longer side is at most 1280, keeping even dimensions.
      float s = Math.min(1.0F, (float) MAX_SIDE / (float) Math.max(width, height));
      return new Triple<>(Math.max(2, (int) ((float) width * s) & -2), Math.max(2, (int) ((float) height * s) & -2), Math.max(1, (int) ((float) metrics.densityDpi * s)));
   }

   private final ImageReader newReader(int width, int height, Handler h) {
      // RGBA_8888 matches the ARGB_8888 bitmap copy. At most 2 images are held at once.
      ImageReader r = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
      // Images are delivered on the handler passed in, which is always the capture thread's
      // looper.
      r.setOnImageAvailableListener(ScreenShareBridge::onImageAvailable, h);
      return r;
   }

   private static final void onImageAvailable(ImageReader r) {
      Objects.requireNonNull(r);
      INSTANCE.onImage(r);
   }

   /**
    * Native failures are logged so that reporting a status never throws into the caller.
    */
   private final void result(String ok) {
      try {
         nativeResult(ok);
      } catch (Throwable th) {
         LogUtil.warn("nativeResult: ", TAG, th);
      }
   }

   public static final native void nativeFrame(byte[] frame);

   public static final native void nativeInit(Context context);

   public static final native void nativeResult(String message);

   public static final native void nativeStopped(String message);
}
