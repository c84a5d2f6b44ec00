/*
 * Checks a downloaded update APK before handing it to the system installer, and tells native code
 * about the installed app at startup. init sends nativeInit the JSON from info: installer package,
 * play_build flag, first signing-certificate hash and cache path. install runs its checks in order
 * (location, parse, package name, version, signers) and stops at the first failure with a message.
 * Signers on both sides are compared as sets of lowercase hex SHA-256 hashes built by certs and
 * sha256.
 */
package space.sydeto.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import unnamed.LogUtil;

/** In-app updates: verifies a downloaded APK and hands it to the system installer. */
public final class UpdateBridge {

    private UpdateBridge() {
    }

    private static final String TAG = "BLKR-update";

    public static final UpdateBridge INSTANCE = new UpdateBridge();

    /**
     * Uses the application context. Failures in info or nativeInit, including a JSONException, are
     * logged and not thrown.
     */
    public final void init(Activity activity) {
        Context context = activity.getApplicationContext();
        try {
            UpdateBridge.nativeInit(context, INSTANCE.info(context).toString());
        } catch (Throwable th) {
            LogUtil.warn("nativeInit: ", TAG, th);
        }
    }

    /** Launches the system installer for the APK under cache/updates/, after
     * verifying it: the downloaded archive must parse as a package, be BLKR's,
     * report exactly the offered version, and be signed by the same certificates
     * as the installed app, otherwise the installer is never opened. Returns "ok",
     * or a reason string on failure ("permission" when the unknown-sources grant
     * is missing and the settings screen was opened instead). */
    public static String install(Context context, String archive, String version) {
        try {
            File archiveFile = new File(archive).getCanonicalFile();
            /* Only files directly inside cache/updates/ are installed */
            File canonicalParent = new File(context.getCacheDir(), "updates").getCanonicalFile();
            // The check compares the canonical parent directory itself. "updates/a/b.apk" has
            // parent updates/a and is refused, and "updates/../x.apk" resolves outside updates and
            // is refused too.
            if (!Objects.equals(archiveFile.getParentFile(), canonicalParent) || !archiveFile.isFile()) {
                return "the downloaded update is missing";
            }
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageArchiveInfo =
                    packageManager.getPackageArchiveInfo(
                            archiveFile.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
            // getPackageArchiveInfo returns null when the file does not parse as a package.
            if (packageArchiveInfo == null) {
                return "the downloaded update is not a valid APK";
            }
            if (!Objects.equals(packageArchiveInfo.packageName, context.getPackageName())) {
                return "the update is not BLKR (" + packageArchiveInfo.packageName + ")";
            }
            // This is exact string equality: an offered "1.2" does not match an APK reporting
            // "1.2.0".
            if (!Objects.equals(packageArchiveInfo.versionName, version)) {
                return "the update is version " + packageArchiveInfo.versionName + ", not " + version;
            }
            /* The APK's signer set must equal the installed app's, and must not be empty */
            Set<String> installed = INSTANCE.installedCerts(context);
            Set<String> offered = INSTANCE.certs(packageArchiveInfo.signingInfo);
            // installed is empty when the lookup fails, and that alone refuses the update. Sets
            // must match exactly: installed {a} against an APK signed by {a, b} is a mismatch.
            if (installed.isEmpty() || !Objects.equals(offered, installed)) {
                Log.w(
                        TAG,
                        "certificate mismatch: installed=" + installed + " apk=" + offered);
                return "the update is not signed with this app's certificate";
            }
            // When the unknown-sources grant is missing, the settings screen for this package
            // opens instead and "permission" is returned. install must then be called again once
            // the grant is given.
            if (packageManager.canRequestPackageInstalls()) {
                Uri uri =
                        FileProvider.getUriForFile(
                                context,
                                context.getPackageName() + ".fileprovider",
                                archiveFile);
                Intent intent =
                        new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
                Log.i(TAG, "installer opened for " + version);
                return "ok";
            }
            context.startActivity(
                    new Intent(
                                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + context.getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return "permission";
        } catch (Throwable th) {
            Log.w(TAG, "install: " + th);
            return "the system installer could not be opened: " + th.getClass().getSimpleName();
        }
    }

    /**
     * Any failure gives an empty set. install treats that as a refusal, and info reports it as "".
     */
    private final Set<String> installedCerts(Context context) {
        try {
            return certs(
                    context
                            .getPackageManager()
                            .getPackageInfo(
                                    context.getPackageName(),
                                    PackageManager.GET_SIGNING_CERTIFICATES)
                            .signingInfo);
        } catch (Throwable unused) {
            return SetsKt.emptySet();
        }
    }

    /**
     * With several signers, the APK's current signers are used. With one, the signing certificate
     * history is used, so older certificates from a key rotation are included too. A null array
     * gives an empty set, and duplicate hashes collapse into one entry.
     */
    private final Set<String> certs(SigningInfo signingInfo) throws IOException, NoSuchAlgorithmException {
        if (signingInfo == null) {
            return SetsKt.emptySet();
        }
        Signature[] apkContentsSigners = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
        if (apkContentsSigners == null) {
            apkContentsSigners = new Signature[0];
        }
        List<String> hashes = new ArrayList<>(apkContentsSigners.length);
        for (Signature signature : apkContentsSigners) {
            hashes.add(INSTANCE.sha256(signature.toByteArray()));
        }
        return CollectionsKt.toSet(hashes);
    }

    /**
     * The 32-byte digest becomes 64 lowercase hex characters with no separators. A limit of -1
     * means the output is never truncated.
     */
    private final String sha256(byte[] bytes) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(bytes);
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", b -> hexByte(b));
    }

    private static final CharSequence hexByte(byte b) {
        // The formatter treats a negative byte as unsigned, so (byte) -1 gives "ff" and 10 gives
        // "0a".
        return String.format("%02x", b);
    }

    /**
     * Builds installer ("" when unknown or the lookup fails), play_build (always false),
     * cert_sha256 (the first of the installed set, or "" when that is null) and cache_dir.
     */
    private final JSONObject info(Context context) throws JSONException {
        // The install-source API is used on API 30 and later, and the older installer lookup below
        // that. Any exception, such as the package not being found, leaves installer as "".
        String installer;
        PackageManager packageManager = context.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(context.getPackageName());
            }
        } catch (Throwable unused) {
            installer = null;
        }
        JSONObject json = new JSONObject().put("installer", installer != null ? installer : "").put("play_build", false);
        String cert = CollectionsKt.firstOrNull(installedCerts(context));
        return json.put("cert_sha256", cert != null ? cert : "").put("cache_dir", context.getCacheDir().getAbsolutePath());
    }

    /**
     * Receives the JSON string built by info.
     */
    public static final native void nativeInit(Context context, String info);
}
