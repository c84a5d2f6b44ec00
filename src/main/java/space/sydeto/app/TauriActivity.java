package space.sydeto.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import unnamed.HostActivity;

public abstract class TauriActivity extends WryActivity {
  public final PluginManager getPluginManager() {
    return PluginManager.a;
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    for (Object next : PluginManager.d.values()) {
        PluginHandle it = (PluginHandle) next;
    }
  }

  @Override
  public final boolean s() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registers this activity with PluginManager.
    PluginManager.b(this);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    for (Object next : PluginManager.d.values()) {
        PluginHandle it = (PluginHandle) next;
    }

    PluginManager.b.remove(this);
    // The entry is removed first, so when this activity was the one in PluginManager.c, the
    // replacement picked by firstOrNull from the remaining keys can never be this destroyed activity.
    if (Intrinsics.areEqual(PluginManager.c, this)) {
        Set<? extends Object> keys = PluginManager.b.keySet();
        PluginManager.c = (HostActivity) CollectionsKt.firstOrNull(keys);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    for (Object next : PluginManager.d.values()) {
        PluginHandle it = (PluginHandle) next;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    for (Object next : PluginManager.d.values()) {
        PluginHandle it = (PluginHandle) next;
    }
  }

  @Override
  public final void onRestart() {
    super.onRestart();
    for (Object next : PluginManager.d.values()) {
        PluginHandle it = (PluginHandle) next;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    for (Object next : PluginManager.d.values()) {
        PluginHandle it = (PluginHandle) next;
    }
  }

  @Override
  public final void onStop() {
    super.onStop();
    for (Object next : PluginManager.d.values()) {
        PluginHandle it = (PluginHandle) next;
    }
  }
}
