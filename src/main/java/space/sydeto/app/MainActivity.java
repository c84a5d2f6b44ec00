/*
 * On creation it initialises the share, screen-share and update bridges in that order, then hands
 * the launching intent to ShareBridge; intents delivered later to the running activity take the
 * same route through onNewIntent.
 */
package space.sydeto.app;

import android.content.Intent;
import android.os.Bundle;

/** The launcher activity: starts the bridges and hands shares to the native layer. */
public class MainActivity extends TauriActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ShareBridge.INSTANCE.init(this);
    ScreenShareBridge.INSTANCE.init(this);
    UpdateBridge.INSTANCE.init(this);
    ShareBridge.INSTANCE.handleIntent(this, getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    ShareBridge.INSTANCE.handleIntent(this, intent);
  }
}
