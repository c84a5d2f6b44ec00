package unnamed;

import space.sydeto.app.ScreenShareBridge;

/** Hands the screen-capture consent result to ScreenShareBridge. */
public final class CaptureConsentCallback implements ResultCallback {
    private final HostActivity host;
    private final int index;

    public CaptureConsentCallback(HostActivity host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public void onResult(Object result) {
        ScreenShareBridge.onActivityResult(host, (ActivityOutcome) result);
    }
}
