/*
 * Checks ShareBridge's exports into MediaStore and its share intents. RowsProvider is registered
 * under the MediaStore authority, so every insert, update and delete lands in its rows map.
 * createOutput answers with two fields split at "|": a non-negative number and a 36-character key.
 * finishOutput takes that key and either publishes the pending row or discards it. setUp clears
 * FileProvider's cached roots first, because each test has its own cache folder.
 */
package space.sydeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareBridgeTest {
  private Application app;
  private RowsProvider media;

  @Before
  public void setUp() throws Exception {
    UpdateBridgeTest.forgetFileProviderRoots();
    app = RuntimeEnvironment.getApplication();
    media = Robolectric.setupContentProvider(RowsProvider.class, MediaStore.AUTHORITY);
  }

  /**
   * Fails rather than picking a row when earlier inserts or deletes left any count other than one.
   */
  private ContentValues onlyRow() {
    assertEquals(1, media.rows.size());
    return media.rows.values().iterator().next();
  }

  @Test
  public void anExportIsPendingUntilPublishedOrDeleted() {
    String[] answer = ShareBridge.createOutput(app, "clip.mp4", "video/mp4").split("\\|");
    assertTrue(Integer.parseInt(answer[0]) >= 0);
    assertEquals(36, answer[1].length());
    ContentValues row = onlyRow();
    assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(), row.getAsString("collection"));
    assertEquals("Movies/BLKR", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(1, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));

    // An unknown key changes nothing, while publishing the real key clears IS_PENDING on that row.
    ShareBridge.finishOutput(app, "unknown", false);
    ShareBridge.finishOutput(app, answer[1], true);
    assertEquals(0, (int) onlyRow().getAsInteger(MediaStore.MediaColumns.IS_PENDING));

    String key = ShareBridge.createOutput(app, "notes.bin", "application/octet-stream").split("\\|")[1];
    // Finishing without publishing removes the second export's row. row is the map's own instance,
    // updated in place by RowsProvider.update, so it equals the remaining row, now with IS_PENDING
    // 0.
    ShareBridge.finishOutput(app, key, false);
    assertEquals(row, onlyRow());
  }

  @Test
  public void eachMimeTypeHasItsCollectionAndFolder() {
    ShareBridge.createOutput(app, "a.png", "image/png");
    ShareBridge.createOutput(app, "b.mp3", "audio/mpeg");
    ShareBridge.createOutput(app, "c.zip", "application/zip");
    // A null MIME type gets an empty answer.
    assertEquals("", ShareBridge.createOutput(app, "d", null));

    String[][] expected = {
        {MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), "Pictures/BLKR"},
        {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), "Music/BLKR"},
        {MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString(), "Download"}};
    for (int i = 0; i < expected.length; i++) {
      // Ids count from 1 in insert order, so rows 1 to 3 are the png, mp3 and zip exports; the zip
      // goes to Downloads under "Download" without the BLKR subfolder.
      ContentValues row = media.rows.get(i + 1L);
      assertEquals(expected[i][0], row.getAsString("collection"));
      assertEquals(expected[i][1], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }
  }

  @Test
  public void aSharedFileGoesToTheChooserWithAReadGrant() throws Exception {
    File shared = new File(app.getCacheDir(), "shared");
    shared.mkdirs();
    File file = new File(shared, "a.txt");
    new FileOutputStream(file).close();
    // This file lies outside the shared folder and is used below to check that a path leaving that
    // folder is refused.
    new FileOutputStream(new File(app.getCacheDir(), "secret.txt")).close();

    assertEquals("ok", ShareBridge.shareFile(app, file.getPath(), "text/plain"));
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The cache folder is exposed under the cache root, so the file appears at cache/shared/a.txt.
    assertEquals(Uri.parse("content://space.sydeto.app.fileprovider/cache/shared/a.txt"),
        send.getParcelableExtra(Intent.EXTRA_STREAM));
    // The receiver can read the stream only through this grant flag on the inner send intent.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // The path resolves to a file that exists, but climbing out of shared with ".." still gives
    // "no file to share".
    assertEquals("no file to share", ShareBridge.shareFile(app, shared + "/../secret.txt", "text/plain"));
  }

  @Test
  public void sharedTextGoesToTheChooser() {
    assertEquals("ok", ShareBridge.shareText(app, "hi"));
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("hi", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
  }
}
