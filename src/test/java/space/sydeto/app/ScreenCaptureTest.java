/*
 * Drives screen sharing under Robolectric. Each test grants consent through MainActivity, starts
 * CallService from the intent that consent produced, and then checks what ScreenShareBridge
 * reported, read back through NativeLayer.of under names such as ScreenShareBridge.nativeResult.
 * ScreenCapture supplies the display and projection, and showFrame pushes a frame through the
 * capture. setUp clears the recorded calls and resets the bridge's frame throttle. tearDown stops
 * the bridge so no capture carries into the next test.
 */
package space.sydeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.NativeLayer;
import stubs.ScreenCapture;

/**
 * These qualifiers fix the screen being captured, which the tests expect to appear as a 574 by
 * 1280 display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2401dp-mdpi")
public class ScreenCaptureTest {
  private Application app;
  private MainActivity activity;
  /**
   * Each consent needs a fresh Intent; aProjectionThatCannotBeHadStopsTheService reuses the same
   * one to make the next capture fail to start.
   */
  private Intent consentData;

  @Before
  public void setUp() throws Exception {
    NativeLayer.calls.clear();
    app = RuntimeEnvironment.getApplication();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    consentData = new Intent();
    // The capture's throttle outlives a test, and each test's clock starts anew.
    Field lastFrame = ScreenShareBridge.class.getDeclaredField("lastFrame");
    lastFrame.setAccessible(true);
    lastFrame.setLong(null, 0);
  }

  @After
  public void tearDown() {
    // Safe to repeat after a test has already stopped: eachStopEndsCaptureOnce shows that a second
    // stop records nothing.
    ScreenShareBridge.stop(app);
  }

  /**
   * Requests consent, answers the consent activity with RESULT_OK and consentData, then reads the
   * service intent the bridge started and runs that service's onCreate and one onStartCommand with
   * start id 1.
   */
  private ServiceController<CallService> consentAndStart() {
    ShadowActivity shadow = shadowOf(activity);
    ScreenShareBridge.request(activity);
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, consentData);
    return Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
  }

  /**
   * Polls every 5 ms for up to 5 seconds, then asserts once more so a timeout fails the test
   * instead of passing silently.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      Thread.sleep(5);
    }
    assertTrue(condition.getAsBoolean());
  }

  private static Point displaySize() {
    Point size = new Point();
    ScreenCapture.display.getDisplay().getRealSize(size);
    return size;
  }

  private static List<Object> results() {
    return NativeLayer.of("ScreenShareBridge.nativeResult");
  }

  /**
   * Returns the frame at the given index from those handed to nativeFrame, checking its first two
   * bytes before ImageIO decodes it.
   */
  private static BufferedImage frame(int index) throws Exception {
    byte[] jpeg = (byte[]) NativeLayer.of("ScreenShareBridge.nativeFrame").get(index);
    assertEquals((byte) 0xFF, jpeg[0]);
    assertEquals((byte) 0xD8, jpeg[1]);
    return ImageIO.read(new ByteArrayInputStream(jpeg));
  }

  @Test
  public void beginStartsCaptureOncePerConsent() throws Exception {
    ServiceController<CallService> service = consentAndStart();
    assertEquals(List.of("ok"), results());
    assertTrue(ScreenShareBridge.getActive());
    assertEquals(new Point(574, 1280), displaySize());

    // A second begin with the same service adds no result, so capture starts only once per
    // consent.
    ScreenShareBridge.INSTANCE.begin(service.get());
    assertEquals(1, results().size());
  }

  @Test
  public void aProjectionThatCannotBeHadStopsTheService() throws Exception {
    consentAndStart();
    ScreenShareBridge.stop(app);
    // This consent reuses setUp's consentData, so the projection cannot be obtained; the error
    // becomes the second result, and the service stops itself.
    ServiceController<CallService> service = consentAndStart();

    assertEquals("screen capture could not start (IllegalStateException)", results().get(1));
    assertFalse(ScreenShareBridge.getActive());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void framesReachTheNativeLayerAsJpegsAtMostTwelveASecond() throws Exception {
    consentAndStart();
    ScreenCapture.showFrame(0xFF336699);
    // The first frame always passes and carries the display's 574 by 1280 size.
    BufferedImage first = frame(0);
    assertEquals(574, first.getWidth());
    assertEquals(1280, first.getHeight());

    ScreenCapture.showFrame(0xFF336699);
    assertEquals(1, NativeLayer.of("ScreenShareBridge.nativeFrame").size());
    // The repeat frame at the same instant was dropped. At twelve a second, frames need about 83
    // ms between them, so each 100 ms step lets one through: at 0, 100 and 200 ms, three in all.
    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
    ScreenCapture.showFrame(0xFF336699);
    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
    ScreenCapture.showFrame(0xFF336699);
    assertEquals(3, NativeLayer.of("ScreenShareBridge.nativeFrame").size());
  }

  @Test
  public void aContentResizeScalesTheCapture() throws Exception {
    ServiceController<CallService> service = consentAndStart();
    // The callback posts to the main looper, and idle runs that work before the size is checked.
    ProjectionCallback callback = new ProjectionCallback(new Handler(Looper.getMainLooper()), service.get());
    callback.onCapturedContentResize(2560, 1440);
    // A zero width is ignored: the display stays at the 1280 by 720 set from the 2560 by 1440
    // content.
    callback.onCapturedContentResize(0, 1440);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(new Point(1280, 720), displaySize());
    ScreenCapture.showFrame(0xFF000000);
    assertEquals(1280, frame(0).getWidth());
    assertEquals(720, frame(0).getHeight());
  }

  @Test
  public void eachStopEndsCaptureOnce() throws Exception {
    ServiceController<CallService> service = consentAndStart();
    ScreenShareBridge.stop(app);
    // Stopping twice still records only a single "stopped".
    ScreenShareBridge.stop(app);
    assertEquals(List.of("stopped"), NativeLayer.of("ScreenShareBridge.nativeStopped"));
    assertFalse(ScreenShareBridge.getActive());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());

    consentData = new Intent();
    service = consentAndStart();
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    // The notification's first action holds the stop intent; delivering it as start command 2
    // records its own reason.
    Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
    service.withIntent(stop).startCommand(0, 2);
    assertEquals("stopped from the notification", NativeLayer.of("ScreenShareBridge.nativeStopped").get(1));

    consentData = new Intent();
    CallService third = consentAndStart().get();
    // Ending the projection from the capture side is handled asynchronously, so the test polls
    // until the third stop is recorded and the service has stopped itself.
    ScreenCapture.projection.stop();
    await(() -> NativeLayer.of("ScreenShareBridge.nativeStopped").size() == 3 && shadowOf(third).isStoppedBySelf());
    assertEquals("stopped", NativeLayer.of("ScreenShareBridge.nativeStopped").get(2));
    assertFalse(ScreenShareBridge.getActive());
  }
}
