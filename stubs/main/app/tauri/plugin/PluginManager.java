/*
 * Stand-in for the plug-in manager of Tauri's Android library, which is not on Maven Central.
 * It holds only the members that TauriActivity uses.
 */
package app.tauri.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import androidx.activity.ComponentActivity;

public final class PluginManager {
  /** The manager. */
  public static final PluginManager INSTANCE = new PluginManager();
  /** The live activities, in the order they were created. */
  public static final Map<ComponentActivity, Boolean> activities = new LinkedHashMap<ComponentActivity, Boolean>();
  /** The current activity, or null. */
  public static ComponentActivity currentActivity;
  /** The plug-in handles by name. */
  public static final Map<String, PluginHandle> plugins = new LinkedHashMap<String, PluginHandle>();

  private PluginManager() {
  }

  /** Adds a live activity and makes it the current one. */
  public static void addActivity(ComponentActivity activity) {
    activities.put(activity, Boolean.TRUE);
    currentActivity = activity;
  }
}
