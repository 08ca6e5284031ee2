package com.privofen.appsealing;

import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.Supplier;

/** Shared steps of the tests: the app started again on its own base, log lines, waiting. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the app's start again, as the system does for a new process, on the current base. */
    static AppSealingApplication startAgain() {
        AppSealingApplication app = new AppSealingApplication();
        app.attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
        return app;
    }

    /** True when a line under the tag "AppSealing" starts with the given text. */
    static boolean logged(String start) {
        return ShadowLog.getLogsForTag("AppSealing").stream().anyMatch(item -> item.msg.startsWith(start));
    }

    /** Waits up to ten seconds for a non-null value, for work that the app does on its own threads. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }
}
