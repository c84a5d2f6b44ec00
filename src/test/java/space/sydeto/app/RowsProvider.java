/*
 * Keeps rows in memory, each paired with a cache file named after the URI's authority and id.
 * insert stores the values along with the collection URI they were inserted under, and returns
 * that URI with a new id. query, getType, openFile, update and delete all find the row by the
 * numeric id at the end of the URI. query reports only a display name and the size of the row's
 * file, and openFile refuses ids that have no row.
 */
package space.sydeto.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Rows with a file each: stands in for MediaStore, and for another app's documents. */
public class RowsProvider extends ContentProvider {
  /**
   * Keys are the ids handed out by insert; public so tests can inspect stored rows directly.
   */
  public final Map<Long, ContentValues> rows = new ConcurrentHashMap<Long, ContentValues>();
  /**
   * Incremented before use, so the first insert gets id 1, the second id 2, and so on.
   */
  private final AtomicLong ids = new AtomicLong();

  @Override
  public boolean onCreate() {
    return true;
  }

  public File file(Uri uri) {
    // Nothing creates the file here: id 3 under authority media maps to cacheDir/media-3, whose
    // length reads 0 until something writes it.
    return new File(getContext().getCacheDir(), uri.getAuthority() + "-" + ContentUris.parseId(uri));
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = ids.incrementAndGet();
    ContentValues row = new ContentValues(values);
    // The extra "collection" key lets tests tell which collection URI received the insert.
    row.put("collection", uri.toString());
    rows.put(id, row);
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row != null) {
      // A missing row gives an empty cursor that still has both columns, never null.
      cursor.addRow(new Object[] {row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), file(uri).length()});
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!rows.containsKey(ContentUris.parseId(uri))) {
      throw new FileNotFoundException(uri.toString());
    }
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    // Merges into the stored instance in place, so any reference fetched earlier sees the change;
    // the count is always reported as 1.
    rows.get(ContentUris.parseId(uri)).putAll(values);
    return 1;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // Answers 1 only when a row with that id existed, otherwise 0.
    return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
  }
}
