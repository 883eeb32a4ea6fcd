/*
 * Stand-in for the vivo launcher (com.evmerel.launcher2), the start of the widget outside the tests:
 * runs the home screen (HomeScreen, a Robolectric-run class) through JUnitCore, because Robolectric has no
 * other entry point. Arguments: a usage file (see stubs/host/sample-usage.txt) and "on"/"off" for the
 * time-manager function.
 */
package com.evmerel.launcher2;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class LauncherMain {
    public static void main(String[] args) {
        if (args.length < 2 || !("on".equals(args[1]) || "off".equals(args[1]))) {
            System.err.println("usage: LauncherMain <usage file> on|off");
            System.exit(2);
        }
        System.setProperty(HomeScreen.USAGE_FILE, args[0]);
        System.setProperty(HomeScreen.FUNCTION_ON, String.valueOf("on".equals(args[1])));
        Result result = JUnitCore.runClasses(HomeScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
