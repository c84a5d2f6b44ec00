package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** The app's base Activity: hands activity results to the callbacks registered with registerForResult. */
public class HostActivity extends Activity {
    /** Registered launchers; a launcher's index is its request code. */
    private final List<ResultLauncher> launchers = new ArrayList<ResultLauncher>();

    public final ResultLauncher registerForResult(ResultCallback callback, ResultContract contract) {
        ResultLauncher launcher = new ResultLauncher(this, launchers.size(), contract, callback);
        launchers.add(launcher);
        return launcher;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >= 0 && requestCode < launchers.size()) {
            ResultLauncher launcher = launchers.get(requestCode);
            launcher.callback.onResult(launcher.contract.parseResult(resultCode, data));
        }
    }
}
