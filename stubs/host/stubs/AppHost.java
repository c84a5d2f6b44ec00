/*
 * Starts the app under Robolectric, its Android host here, and prints what reached the native
 * stand-in. Not a test: run it with mvn -q test -Dtest=AppHost, adding -Dshare.text=... to start
 * it with a SEND of that text.
 */
package stubs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import space.sydeto.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
  @Test
  public void start() {
    String text = System.getProperty("share.text");
    Intent intent = new Intent(Intent.ACTION_MAIN);
    if (text != null) {
      intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }
    Robolectric.buildActivity(MainActivity.class, intent).setup();
  }
}
