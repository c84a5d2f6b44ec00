/*
 * Base activity that registers each instance with the shared PluginManager and keeps
 * PluginManager's current activity pointing at a live one. onCreate adds the activity. onDestroy
 * removes it and, if it was current, picks any remaining activity, or null.
 */
package space.sydeto.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import kotlin.collections.CollectionsKt;

/**
 * Abstract; concrete activities extend it and inherit the registration done in onCreate and undone
 * in onDestroy.
 */
public abstract class TauriActivity extends WryActivity {
  /**
   * Always returns the PluginManager singleton, whatever the instance.
   */
  public final PluginManager getPluginManager() {
    return PluginManager.INSTANCE;
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    for (PluginHandle plugin : PluginManager.plugins.values()) {
    }
  }

  @Override
  public final boolean getHandleBackNavigation() {
    // Always false, so this activity reports that it does not handle back navigation itself.
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registration happens only after super.onCreate has completed.
    PluginManager.addActivity(this);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    for (PluginHandle plugin : PluginManager.plugins.values()) {
    }

    PluginManager.activities.remove(this);
    // The entry is removed first, so when this activity was the current one, the replacement
    // picked by firstOrNull from the remaining keys can never be this destroyed activity.
    if (PluginManager.currentActivity == this) {
        // When no activities remain, firstOrNull gives null and currentActivity becomes null.
        PluginManager.currentActivity = CollectionsKt.firstOrNull(PluginManager.activities.keySet());
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    for (PluginHandle plugin : PluginManager.plugins.values()) {
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    for (PluginHandle plugin : PluginManager.plugins.values()) {
    }
  }

  @Override
  public final void onRestart() {
    super.onRestart();
    for (PluginHandle plugin : PluginManager.plugins.values()) {
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    for (PluginHandle plugin : PluginManager.plugins.values()) {
    }
  }

  @Override
  public final void onStop() {
    super.onStop();
    for (PluginHandle plugin : PluginManager.plugins.values()) {
    }
  }
}
