/*
 * Robolectric tests that drive MainActivity through its lifecycle and check what each bridge hands
 * to the native layer, which the NativeLayer stub records by method name. Each test starts from
 * cleared NativeLayer calls and PluginManager state and from a fresh content provider serving test
 * documents under its own authority. The document helper inserts a row with a name and MIME type,
 * then writes the content into the file the provider maps to the new URI.
 */
package space.sydeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import app.tauri.plugin.PluginManager;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.NativeLayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private RowsProvider documents;

  @Before
  public void setUp() {
    // These recorders are static and outlive a test, so they are reset before each one.
    NativeLayer.calls.clear();
    PluginManager.activities.clear();
    PluginManager.currentActivity = null;
    documents = Robolectric.setupContentProvider(RowsProvider.class, "test.documents");
  }

  private Uri document(String name, String mime, String content) throws Exception {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
    Uri uri = documents.insert(Uri.parse("content://test.documents/docs"), values);
    // The content goes into the file that backs the row, so the size checks see its byte count.
    try (FileOutputStream out = new FileOutputStream(documents.file(uri))) {
      out.write(content.getBytes("UTF-8"));
    }
    return uri;
  }

  @Test
  public void startRegistersTheActivityAndInitialisesEachBridge() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertSame(activity, PluginManager.currentActivity);
    assertEquals(1, NativeLayer.of("ShareBridge.nativeInit").size());
    assertEquals(1, NativeLayer.of("ScreenShareBridge.nativeInit").size());
    JSONObject info = new JSONObject((String) NativeLayer.of("UpdateBridge.nativeInit").get(0));
    assertEquals("", info.getString("installer"));
    assertFalse(info.getBoolean("play_build"));
    assertTrue(info.has("cert_sha256"));
    assertEquals(activity.getCacheDir().getAbsolutePath(), info.getString("cache_dir"));
  }

  @Test
  public void destroyingTheCurrentActivityMakesAnotherLiveOneCurrent() {
    ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
    ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
    // The activity that started last becomes current.
    assertSame(second.get(), PluginManager.currentActivity);

    second.pause().stop().destroy();
    // Destroying the current activity falls back to one still alive; with none left, current is
    // null.
    assertSame(first.get(), PluginManager.currentActivity);
    first.pause().stop().destroy();
    assertNull(PluginManager.currentActivity);
  }

  @Test
  public void aShareReachesTheNativeLayerOnce() throws Exception {
    Uri stream = document("a.txt", "text/plain", "hello");
    // One intent carries both text and a stream, and both arrive in a single JSON payload.
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_STREAM, stream);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, send).setup();

    JSONObject shared = new JSONObject((String) NativeLayer.of("ShareBridge.nativeShared").get(0));
    assertEquals("look", shared.getString("text"));
    JSONObject item = shared.getJSONArray("items").getJSONObject(0);
    assertEquals("a.txt", item.getString("name"));
    assertEquals("text/plain", item.getString("mime"));
    // The 5 bytes of hello.
    assertEquals(5, item.getLong("size"));
    // A file descriptor is passed rather than the content; only its validity is checked.
    assertTrue(item.getInt("fd") >= 0);

    // Delivering the same intent again through onNewIntent must not produce a second share.
    controller.newIntent(send);
    assertEquals(1, NativeLayer.of("ShareBridge.nativeShared").size());
  }

  @Test
  public void aMultipleShareTakesTheFirstTenReadableStreams() throws Exception {
    ArrayList<Uri> streams = new ArrayList<Uri>();
    // This URI names a row that was never inserted, so it cannot be opened.
    streams.add(Uri.parse("content://test.documents/docs/999"));
    for (int i = 0; i < 11; i++) {
      streams.add(document("f" + i, "image/png", "x"));
    }
    Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
    Robolectric.buildActivity(MainActivity.class, send).setup();

    JSONObject shared = new JSONObject((String) NativeLayer.of("ShareBridge.nativeShared").get(0));
    // With no EXTRA_TEXT, the text field is an empty string rather than absent.
    assertEquals("", shared.getString("text"));
    JSONArray items = shared.getJSONArray("items");
    // Of the 12 URIs, 9 items arrive, f0 through f8: the unreadable URI yields no item, and f9 and
    // f10 are left out.
    assertEquals(9, items.length());
    assertEquals("f0", items.getJSONObject(0).getString("name"));
    assertEquals("f8", items.getJSONObject(8).getString("name"));
  }

  @Test
  public void aPickedDocumentReachesTheNativeLayer() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // pick is static; its picker request shows up as started for result on this activity.
    ShareBridge.pick();

    ShadowActivity shadow = shadowOf(activity);
    Intent request = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    // The result carries the new document's URI, whose 3 bytes give the size.
    shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(document("b.pdf", "application/pdf", "pdf")));

    JSONObject picked = new JSONObject((String) NativeLayer.of("ShareBridge.nativePicked").get(0));
    assertEquals("b.pdf", picked.getString("name"));
    assertEquals("application/pdf", picked.getString("mime"));
    assertEquals(3, picked.getLong("size"));
  }

  @Test
  public void aCancelledPickOrTheAppsOwnFileGivesNull() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowActivity shadow = shadowOf(activity);
    ShareBridge.pick();
    Intent request = shadow.getNextStartedActivityForResult().intent;
    // A cancelled pick reports the string null to the native layer.
    shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
    ShareBridge.pick();
    request = shadow.getNextStartedActivityForResult().intent;
    // A URI under the app's own file-provider authority is refused like a cancel and also gives
    // null.
    shadow.receiveResult(request, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://space.sydeto.app.fileprovider/cache/shared/x")));

    List<Object> picked = NativeLayer.of("ShareBridge.nativePicked");
    assertEquals(2, picked.size());
    assertEquals("null", picked.get(0));
    assertEquals("null", picked.get(1));
  }

  @Test
  public void screenSharingConsentStartsTheServiceOrIsDenied() throws Exception {
    // Clearing the static activity field by reflection reproduces a state with no activity on
    // screen.
    Field host = ScreenShareBridge.class.getDeclaredField("activity");
    host.setAccessible(true);
    host.set(null, null);
    ScreenShareBridge.request(org.robolectric.RuntimeEnvironment.getApplication());
    // With no activity, the request fails at once with a message instead of asking for consent.
    assertEquals("BLKR is not on screen", NativeLayer.of("ScreenShareBridge.nativeResult").get(0));

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowActivity shadow = shadowOf(activity);
    ScreenShareBridge.request(activity);
    Intent consent = shadow.getNextStartedActivityForResult().intent;
    // Granted consent starts CallService with the screen action, which makes it go foreground and
    // begin capture.
    shadow.receiveResult(consent, Activity.RESULT_OK, new Intent());
    Intent service = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(CallService.class.getName(), service.getComponent().getClassName());
    assertEquals("screen", service.getAction());

    ScreenShareBridge.request(activity);
    consent = shadow.getNextStartedActivityForResult().intent;
    // A refused consent dialog reports denied as the second result.
    shadow.receiveResult(consent, Activity.RESULT_CANCELED, null);
    assertEquals("denied", NativeLayer.of("ScreenShareBridge.nativeResult").get(1));
  }
}
