package org.qtproject.example.takmessenger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Supplier;

import backendstub.BackendServer;
import org.elletor.utils.IniUtils;
import org.robolectric.RuntimeEnvironment;

/**
 * The backend stand-in for tests: started once on 127.0.0.1 (the app's REST client keeps the
 * first base URL it reads), and written into the app's data.ini as network/base_url.
 */
final class TestBackend {
    private static BackendServer backend;

    static synchronized BackendServer get() {
        if (backend == null) {
            try {
                // Port 0 lets the system pick a free port, and baseUrl reports the port chosen.
                backend = new BackendServer(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        IniUtils.setValue(RuntimeEnvironment.getApplication(), "network", "base_url", backend.baseUrl());
        return backend;
    }

    /** Polls for up to five seconds until the value is there; null if it never comes. */
    static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 100; i++) {
            T result = value.get();
            // Boolean.FALSE counts as not there yet, so a Supplier<Boolean> waits until true. 100
            // tries of 50 ms make up the five seconds.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }
}
