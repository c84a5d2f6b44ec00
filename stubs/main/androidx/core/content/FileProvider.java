/*
 * Stand-in for androidx.core's FileProvider, which is not on Maven Central: only getUriForFile
 * (named c), for files under the app's cache folder.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider {
  /** content://authority/cache/path-in-cache for a file under the app's cache folder. */
  public static Uri c(Context context, String authority, File file) {
    String root;
    String path;
    try {
      root = context.getCacheDir().getCanonicalPath() + File.separator;
      path = file.getCanonicalPath();
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
    }
    if (!path.startsWith(root)) {
      throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }
    Uri.Builder builder = new Uri.Builder().scheme("content").authority(authority).appendPath("cache");
    for (String segment : path.substring(root.length()).split(File.separator)) {
      builder.appendPath(segment);
    }
    return builder.build();
  }
}
