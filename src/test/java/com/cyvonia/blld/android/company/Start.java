package com.cyvonia.blld.android.company;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * main() of README's start command: runs {@link StartScreen} under Robolectric, which is the app's Android host
 * here. Optional arguments: a user name and password to log in with. Ends with System.exit, because
 * Robolectric's main thread is not a daemon.
 */
public final class Start {
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        if (args.length >= 2) {
            System.setProperty("start.user", args[0]);
            System.setProperty("start.pwd", args[1]);
        }
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
