/*
 * Starts StandInServer, hands its url to LaunchApp through a system property in the same JVM, runs
 * LaunchApp with JUnitCore, prints failures, and exits with 0 or 1.
 */
package com.ixbevan.star.chat.token.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import standin.StandInServer;

/** main(): starts the stand-in server, then runs LaunchApp under Robolectric (exec:exec@launch). */
public final class Launcher {
    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, so url() must be read after the server starts.
        StandInServer server = StandInServer.start(0);
        System.setProperty("server.url", server.url());
        System.out.println("Stand-in server at " + server.url());
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
