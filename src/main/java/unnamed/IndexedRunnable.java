package unnamed;

import space.sydeto.app.ScreenShareBridge;

/** The consent task that ScreenShareBridge.request posts to the UI thread. */
public final class IndexedRunnable implements Runnable {
    private final int index;
    private final HostActivity host;

    public IndexedRunnable(int index, HostActivity host) {
        this.index = index;
        this.host = host;
    }

    @Override
    public void run() {
        ScreenShareBridge.launchConsent(host);
    }
}
