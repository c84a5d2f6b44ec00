/*
 * Moves files between Android's sharing and storage APIs and native code, passing JSON strings and
 * detached file descriptors. Incoming shares arrive through handleIntent, and picker results
 * arrive through the launcher that init registers on the host activity. Both go through describe,
 * which opens each content URI for reading and reports its descriptor, name, MIME type and size.
 * Exports take two calls: createOutput inserts a pending MediaStore entry and returns "fd|key",
 * then finishOutput with that key publishes or deletes the entry. init must run before pick,
 * because it stores the activity and the launcher that pick uses, and it also empties
 * cache/shared.
 */
package space.sydeto.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.io.FilesKt;

import unnamed.LogUtil;

/** Connects the system share sheet, the document picker and MediaStore exports
 * to the native layer, passing JSON strings and raw file descriptors. */
public final class ShareBridge {
    /**
     * Only INSTANCE is created; describe, handleIntent, init and cleanShared are called on it.
     */
    private ShareBridge() {
    }

    /** The host activity; the picker is launched on its UI thread. */
    private static ComponentActivity activity;

    /** Document picker registered on the host activity in init. */
    private static ActivityResultLauncher<String[]> picker;

    /** Pending MediaStore outputs, keyed by random handles given to the native side. */
    private static final ConcurrentHashMap<String, Uri> outputs = new ConcurrentHashMap<String, Uri>();

    private static void pickOnUiThread() {
        try {
            ActivityResultLauncher<String[]> picker = ShareBridge.picker;
            if (picker != null) {
                picker.launch(new String[]{"*/*"});
            }
        } catch (Throwable th) {
            Log.w(TAG, "pick: " + th);
            ShareBridge.nativePicked("null");
        }
    }

    /**
     * Picks the collection and folder from the MIME prefix. For example, "image/png" goes to the
     * image collection under Pictures/BLKR, and "application/pdf" goes to Downloads. The entry is
     * inserted with IS_PENDING set to 1, so it stays pending until finishOutput. The result is
     * "fd|key", or "" when the insert returns null, the open returns null, or anything throws (a
     * null mime included).
     */
    public static final String createOutput(Context context, String name, String mime) {
        try {
            Pair<Uri, String> target;
            if (mime.startsWith("image/")) {
                target = new Pair<>(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES + "/BLKR");
            } else {
                if (mime.startsWith("video/")) {
                    target = new Pair<>(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES + "/BLKR");
                } else {
                    if (mime.startsWith("audio/")) {
                        target = new Pair<>(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MUSIC + "/BLKR");
                    } else {
                        target = new Pair<>(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS);
                    }
                }
            }
            Uri collection = target.getFirst();
            String relativePath = target.getSecond();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = context.getContentResolver().insert(collection, values);
            if (uri != null) {
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
                if (pfd != null) {
                    // The random key lets native code refer to the entry without ever seeing its
                    // URI. The key stays in outputs until finishOutput removes it.
                    String key = UUID.randomUUID().toString();
                    outputs.put(key, uri);
                    /* detachFd: the native side takes ownership of the raw descriptor */
                    int fd = pfd.detachFd();
                    // The key is a UUID, which contains no "|", so the first "|" always separates
                    // the descriptor number from the key.
                    return fd + "|" + key;
                }
            }
            return "";
        } catch (Throwable th) {
            Log.w(TAG, "createOutput: " + th.getClass().getSimpleName());
            return "";
        }
    }

    /** Publishes a finished output (clears IS_PENDING), or deletes it when ok is false. */
    public static final void finishOutput(Context context, String key, boolean ok) {
        // The key is removed before any work, so each key is finished at most once; an unknown or
        // repeated key does nothing. Resolver failures are logged and not thrown.
        Uri uri = outputs.remove(key);
        if (uri == null) {
            return;
        }
        try {
            if (ok) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                context.getContentResolver().update(uri, values, null, null);
                return;
            }
            context.getContentResolver().delete(uri, null, null);
        } catch (Throwable th) {
            Log.w(TAG, "finishOutput: " + th.getClass().getSimpleName());
        }
    }

    /** Opens a content URI for reading and describes it as
     * {"fd":n,"name":"…","mime":"…","size":n}, or returns null. */
    private final JSONObject describe(Context context, Uri uri) {
        String name = "file";
        long size = -1;
        /* Only content:// URIs are accepted, and never ones from this app's own FileProvider */
        if (!Objects.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT) || Objects.equals(uri.getAuthority(), context.getPackageName() + ".fileprovider")) {
            Log.w(TAG, "refused uri scheme/authority");
            return null;
        }
        try {
            // A null projection asks for all columns; a null cursor leaves the defaults in place.
            Cursor cur = context.getContentResolver().query(uri, null, null, null, null);
            if (cur != null) {
                try {
                    if (cur.moveToFirst()) {
                        int ni = cur.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (ni >= 0 && !cur.isNull(ni)) {
                            name = cur.getString(ni);
                        }
                        int si = cur.getColumnIndex(android.provider.OpenableColumns.SIZE);
                        if (si >= 0 && !cur.isNull(si)) {
                            size = cur.getLong(si);
                        }
                    }
                } finally {
                    // The cursor is closed even if reading a column throws.
                    cur.close();
                }
            }
            String mime = context.getContentResolver().getType(uri);
            if (mime == null) mime = "application/octet-stream";
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) return null;
            // getStatSize can itself return -1, so size may still be -1 in the JSON.
            if (size < 0) size = pfd.getStatSize();
            /* detachFd: the native side takes ownership of the raw descriptor */
            int fd = pfd.detachFd();
            return new JSONObject().put("fd", fd).put("name", name).put("mime", mime).put("size", size);
        } catch (Throwable th) {
            Log.w(TAG, "open failed: " + th.getClass().getSimpleName());
            return null;
        }
    }

    /** Reports the picked document to native code as JSON, or "null". */
    private static final void deliverPicked(ComponentActivity context, Uri uri) {
        String resolved = null;
        if (uri != null) {
            JSONObject value = INSTANCE.describe(context, uri);
            if (value != null) {
                resolved = value.toString();
            }
        }
        ShareBridge.nativePicked(resolved != null ? resolved : "null");
    }

    /**
     * Does nothing before init has stored an activity. The pick's result arrives later through
     * deliverPicked, not as a return value.
     */
    public static final void pick() {
        Activity activity = ShareBridge.activity;
        if (activity != null) {
            activity.runOnUiThread(ShareBridge::pickOnUiThread);
        }
    }

    /**
     * Both paths are made canonical, so a path with ".." segments or links is judged by where it
     * really points. Only regular files below cache/shared are offered: "cache/shared/../x"
     * resolves outside that folder and returns "no file to share". The read grant is set on both
     * the intent and the chooser so the receiving app can open the FileProvider URI.
     */
    public static final String shareFile(Context context, String path, String mime) {
        try {
            File file = new File(path).getCanonicalFile();
            File cacheRoot = new File(context.getCacheDir(), "shared").getCanonicalFile();
            /* prefix including the separator: a sibling such as `shared_evil` does not match */
            if (file.getPath().startsWith(cacheRoot.getPath() + File.separator) && file.isFile()) {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an
                // activity.
                context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                return "ok";
            }
            return "no file to share";
        } catch (Throwable th) {
            Log.w(TAG, "share: " + th.getClass().getSimpleName());
            return "the share sheet could not be opened";
        }
    }

    /** The system share sheet for plain text. */
    public static final String shareText(Context context, String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return "ok";
        } catch (Throwable th) {
            return "the share sheet could not be opened";
        }
    }

    /**
     * Only SEND and SEND_MULTIPLE are handled; any other intent is left untouched. Native code
     * receives {"items":[…],"text":"…"}, where each item is a describe result. For example, 14
     * streams are cut to 10, and if 2 of those fail to open, 8 items are sent. Clearing the action
     * at the end makes a second call with the same intent return early at the action check. The
     * action is cleared even when nativeShared throws.
     */
    public final void handleIntent(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (!Objects.equals(action, Intent.ACTION_SEND) && !Objects.equals(action, Intent.ACTION_SEND_MULTIPLE)) {
            return;
        }
        JSONArray items = new JSONArray();
        /* EXTRA_TEXT is passed along as the share's text, not as an item */
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (Objects.equals(action, Intent.ACTION_SEND)) {
            // A single-stream share carries one Uri; any other parcelable type is ignored.
            Parcelable parcelable = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (parcelable instanceof Uri) {
                uris.add((Uri) parcelable);
            }
        } else {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                uris.addAll(streams);
            }
        }
        /* Only the first 10 streams are imported */
        List<Uri> limited = uris.size() > 10 ? uris.subList(0, 10) : uris;
        for (Uri u : limited) {
            JSONObject value = describe(context, u);
            /* Unreadable URIs are skipped */
            if (value != null) {
                items.put(value);
            }
        }
        JSONObject value;
        try {
            value = new JSONObject().put("items", items).put("text", text != null ? text : "");
        } catch (JSONException e) {
            // JSONException is checked; rethrow passes it on unchanged without declaring it.
            throw rethrow(e);
        }
        try {
            ShareBridge.nativeShared(value.toString());
        } catch (Throwable th) {
            Log.w(TAG, "nativeShared: " + th.getClass().getSimpleName());
        }
        intent.setAction("");
    }

    /**
     * Order matters. The activity is stored first, for pick. A native init failure is logged and
     * does not stop the rest. registerForActivityResult must be called before the activity reaches
     * the STARTED state, so init belongs early in onCreate.
     */
    public final void init(ComponentActivity activity) {
        ShareBridge.activity = activity;
        try {
            ShareBridge.nativeInit(activity.getApplicationContext());
        } catch (Throwable th) {
            LogUtil.warn("nativeInit: ", TAG, th);
        }
        /* Registers the document picker; its result is handed to deliverPicked */
        picker = activity.registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                uri -> deliverPicked(activity, uri));
        // Removes files left in cache/shared by earlier calls to shareFile.
        cleanShared(activity);
    }

    /**
     * walkTopDown yields a directory before its children, so a non-empty directory fails to delete
     * and remains while its files are removed. Any exception ends the walk silently.
     */
    private final void cleanShared(Context context) {
        try {
            File f = new File(context.getCacheDir(), "shared");
            /* Best effort: every entry of the walk is deleted, failures are ignored */
            Iterator<File> walk = FilesKt.walkTopDown(f).iterator();
            while (walk.hasNext()) {
                File it = walk.next();
                it.delete();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * nativePicked receives a describe JSON or "null", and nativeShared receives the
     * {"items","text"} JSON built by handleIntent.
     */
    public static final native void nativeInit(Context ctx);

    public static final native void nativePicked(String json);

    public static final native void nativeShared(String json);

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type and the cast is erased, so the
        // checked exception passes unchanged. The RuntimeException return type lets callers write
        // "throw rethrow(e)".
        throw (T) thrown;
    }

    private static final String TAG = "BLKR-share";

    /**
     * Static methods also use this instance, for example deliverPicked calling describe.
     */
    public static final ShareBridge INSTANCE = new ShareBridge();
}
