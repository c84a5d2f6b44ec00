package unnamed;

/** Receives the parsed result of a request launched through a ResultLauncher. */
public interface ResultCallback {
    void onResult(Object result);
}
