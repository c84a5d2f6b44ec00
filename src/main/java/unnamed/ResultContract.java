package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * How a request is made and its result read. Kind 0 opens a document: the input is the MIME
 * types, the output the Uri, or null when cancelled. Kind 2 starts an activity for a result: the
 * input is the Intent, the output an ActivityOutcome.
 */
public final class ResultContract {
    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }

    public Intent createIntent(Context context, Object input) {
        if (kind == 0) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_MIME_TYPES, (String[]) input)
                    .setType("*/*");
        }
        return (Intent) input;
    }

    public Object parseResult(int resultCode, Intent data) {
        if (kind == 0) {
            return resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        }
        return new ActivityOutcome(resultCode, data);
    }
}
