/*
 * Runs screen capture inside a foreground service of media-projection type. The instance publishes
 * itself in a static field from onCreate to onDestroy, so CallBridge can stop it from anywhere.
 * Each start is handled by its action alone, and START_NOT_STICKY keeps the system from restarting
 * the service after it is killed.
 */
package space.sydeto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * The foreground service that screen capture runs in. Action "screen" goes foreground with a
 * notification whose Stop action comes back here as "stop", then begins the capture.
 */
public class CallService extends Service {
  private static final String CHANNEL = "screen";
  private static final int NOTIFICATION_ID = 1;

  /** The started service, or null; CallBridge stops it. */
  static volatile CallService running;

  @Override
  public void onCreate() {
    super.onCreate();
    running = this;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if ("stop".equals(action)) {
      ScreenShareBridge.INSTANCE.stopFromNotification();
    } else if ("screen".equals(action)) {
      try {
        startForeground(NOTIFICATION_ID, notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      } catch (Throwable th) {
        // Any failure to go foreground, such as a refused foreground-service type, fails the
        // pending request with only the exception's simple class name and then stops the service.
        ScreenShareBridge.INSTANCE.failPending(
            "screen sharing could not start (" + th.getClass().getSimpleName() + ")");
        stopSelf();
        return START_NOT_STICKY;
      }
      // Capture begins only after the service is in the foreground, which media projection
      // requires on current Android versions.
      ScreenShareBridge.INSTANCE.begin(this);
    }
    return START_NOT_STICKY;
  }

  private Notification notification() {
    // Creating a channel that already exists does no harm, so this runs on every start; low
    // importance keeps the notification silent.
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "Screen sharing", NotificationManager.IMPORTANCE_LOW));
    // Immutable, as recent platform versions require a mutability flag; tapping Stop starts this
    // service again with the stop action.
    PendingIntent stop = PendingIntent.getService(this, 0,
        new Intent(this, CallService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_share)
        .setContentTitle("Sharing the screen")
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
        .build();
  }

  @Override
  public void onDestroy() {
    // Cleared before super, so CallBridge no longer finds a destroyed instance.
    running = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
