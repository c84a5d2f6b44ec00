package space.sydeto.app;

import unnamed.HostActivity;

/** The web view host's activity, the base of TauriActivity. */
public abstract class WryActivity extends HostActivity {
  public abstract boolean s();
}
