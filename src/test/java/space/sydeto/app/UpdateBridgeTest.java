/*
 * Checks UpdateBridge.install, which vets a downloaded APK before handing it to the system
 * installer. The shadow package manager plays both sides. setUp reinstalls this app signed by one
 * certificate. offer sets the package name, version and signer reported for the empty file at
 * cache/updates/app.apk. The tests cover the installer intent built on a FileProvider URI, the
 * settings screen opened when install requests aren't allowed, and the refusal message for each
 * failed check, in the order install applies them.
 */
package space.sydeto.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateBridgeTest {
  private Application app;
  private ShadowPackageManager packages;
  private File apk;

  /**
   * Wraps a single signature built from the given hex text, so tests compare signers only by the
   * string they pass.
   */
  private static SigningInfo signedBy(String cert) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[] {new Signature(cert)});
    return info;
  }

  /**
   * Makes the shadow report this info for the apk's path, as if the file had been parsed.
   */
  private void offer(String packageName, String version, String cert) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionName = version;
    info.signingInfo = signedBy(cert);
    packages.setPackageArchiveInfo(apk.getPath(), info);
  }

  /**
   * FileProvider keeps each authority's roots for the life of the process, but every test here
   * has a cache folder of its own.
   */
  static void forgetFileProviderRoots() throws ReflectiveOperationException {
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
  }

  @Before
  public void setUp() throws Exception {
    forgetFileProviderRoots();
    app = RuntimeEnvironment.getApplication();
    packages = shadowOf(app.getPackageManager());
    // Reinstalled with its provider, which FileProvider looks up.
    PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(),
        PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
    // Signs the installed app with 0a0b, the certificate a valid update must also carry.
    installed.signingInfo = signedBy("0a0b");
    packages.installPackage(installed);
    File updates = new File(app.getCacheDir(), "updates");
    updates.mkdirs();
    apk = new File(updates, "app.apk");
    // An empty file whose contents never matter, since offer supplies its archive info.
    new FileOutputStream(apk).close();
  }

  @Test
  public void aVerifiedUpdateOpensTheInstaller() {
    offer(app.getPackageName(), "3.0", "0a0b");
    // Lets this app request installs, so install opens the installer rather than settings.
    packages.setCanRequestPackageInstalls(true);

    assertEquals("ok", UpdateBridge.install(app, apk.getPath(), "3.0"));
    Intent installer = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals(Uri.parse("content://space.sydeto.app.fileprovider/cache/updates/app.apk"), installer.getData());
    assertEquals("application/vnd.android.package-archive", installer.getType());
  }

  @Test
  public void withoutTheInstallGrantTheSettingsScreenOpens() {
    offer(app.getPackageName(), "3.0", "0a0b");
    packages.setCanRequestPackageInstalls(false);

    // Every other check passes, so the missing grant alone yields "permission" and the settings
    // screen for this package.
    assertEquals("permission", UpdateBridge.install(app, apk.getPath(), "3.0"));
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:space.sydeto.app"), settings.getData());
  }

  @Test
  public void anUnverifiedUpdateIsRefused() {
    packages.setCanRequestPackageInstalls(true);
    // Checks run in order: missing file, no archive info, a foreign package name, another version,
    // then a different signer, each with its own message.
    assertEquals("the downloaded update is missing",
        UpdateBridge.install(app, new File(apk.getParentFile(), "none.apk").getPath(), "3.0"));
    assertEquals("the downloaded update is not a valid APK", UpdateBridge.install(app, apk.getPath(), "3.0"));
    offer("other.app", "3.0", "0a0b");
    assertEquals("the update is not BLKR (other.app)", UpdateBridge.install(app, apk.getPath(), "3.0"));
    offer(app.getPackageName(), "2.0", "0a0b");
    assertEquals("the update is version 2.0, not 3.0", UpdateBridge.install(app, apk.getPath(), "3.0"));
    offer(app.getPackageName(), "3.0", "0c0d");
    assertEquals("the update is not signed with this app's certificate",
        UpdateBridge.install(app, apk.getPath(), "3.0"));
    // None of the refusals starts an activity.
    assertEquals(null, shadowOf(app).getNextStartedActivity());
  }
}
