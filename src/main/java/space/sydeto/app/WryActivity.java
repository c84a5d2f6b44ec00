package space.sydeto.app;

import androidx.activity.ComponentActivity;

/** The web view host's activity, the base of TauriActivity. */
public abstract class WryActivity extends ComponentActivity {
  /** Whether the back key navigates the web view back. */
  public abstract boolean getHandleBackNavigation();
}
