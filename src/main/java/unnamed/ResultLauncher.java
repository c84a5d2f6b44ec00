package unnamed;

/** Starts its contract's request for a result on the activity that registered it. */
public final class ResultLauncher {
    final HostActivity activity;
    final int requestCode;
    final ResultContract contract;
    final ResultCallback callback;

    ResultLauncher(HostActivity activity, int requestCode, ResultContract contract, ResultCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.contract = contract;
        this.callback = callback;
    }

    public void launch(Object input) {
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
    }
}
