/*
 * Stand-in for a plug-in's handle in Tauri's Android library, which is not on Maven Central.
 * TauriActivity only iterates over the handles.
 */
package app.tauri.plugin;

/**
 * Empty here; it holds no plug-in state.
 */
public class PluginHandle {
}
