/*
 * Stand-in for the plug-in manager of Tauri's Android library, which is not on Maven Central.
 * It holds only the members that TauriActivity uses.
 */
package app.tauri.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.HostActivity;

public final class PluginManager {
  /** The manager. */
  public static final PluginManager INSTANCE = new PluginManager();
  /** The live activities, in the order they were created. */
  public static final Map<HostActivity, Boolean> activities = new LinkedHashMap<HostActivity, Boolean>();
  /** The current activity, or null. */
  public static HostActivity currentActivity;
  /** The plug-in handles by name. */
  public static final Map<String, PluginHandle> plugins = new LinkedHashMap<String, PluginHandle>();

  private PluginManager() {
  }

  /** Adds a live activity and makes it the current one. */
  public static void addActivity(HostActivity activity) {
    activities.put(activity, Boolean.TRUE);
    currentActivity = activity;
  }
}
