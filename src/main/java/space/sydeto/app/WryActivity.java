package space.sydeto.app;

import unnamed.HostActivity;

/** The web view host's activity, the base of TauriActivity. */
public abstract class WryActivity extends HostActivity {
  /** Whether the back key navigates the web view back. */
  public abstract boolean getHandleBackNavigation();
}
