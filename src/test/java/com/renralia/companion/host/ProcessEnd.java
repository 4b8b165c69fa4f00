/*
 * Runs SystemHost.reset whenever Robolectric sets up an application's state, so the last test's
 * services, link and singletons are gone before the next test's app starts.
 */
package com.renralia.companion.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Ends the last test's app process before Robolectric starts the next app, as Android starts each
 * app in a new process: see {@link SystemHost#reset()}.
 */
public class ProcessEnd implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            // SystemHost's state lives in the sandbox, whose class loader this thread runs with.
            Class.forName(SystemHost.class.getName(), true, Thread.currentThread().getContextClassLoader())
                    .getMethod("reset").invoke(null);
        } catch (ReflectiveOperationException e) {
            // A reset that is missing or throws stops the test's setup, rather than letting the
            // test run on the last app's state.
            throw new IllegalStateException(e);
        }
    }
}
