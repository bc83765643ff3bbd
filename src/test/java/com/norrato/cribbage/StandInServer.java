/*
 * Launches a Node server script as a child process before a test class runs and ends it
 * afterwards, as a JUnit class rule. before() blocks while it reads the child's merged output
 * until the ready line appears, then hands further reading to a daemon thread. after() destroys
 * the process and waits for it to exit.
 */
package com.norrato.cribbage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in servers (stubs/server) once for a test class and stops them after it:
 * {@code @ClassRule public static StandInServer server = new StandInServer();}
 */
public class StandInServer extends ExternalResource {
    private Process process;

    @Override
    protected void before() throws Throwable {
        // The keystore path comes from a system property. If the property is unset, the argument
        // is null and start() throws NullPointerException.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js",
                System.getProperty("standin.keystore")).redirectErrorStream(true);
        builder.redirectInput(ProcessBuilder.Redirect.PIPE);
        process = builder.directory(new File(System.getProperty("user.dir"))).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = out.readLine()) != null; ) {
            System.out.println("[stand-in] " + line);
            if (line.equals("stand-in ready")) {
                // Output must keep being drained after the ready line, or a full pipe could stall
                // the child. The thread is a daemon so it never keeps the JVM alive.
                Thread echo = new Thread(() -> out.lines().forEach(l -> System.out.println("[stand-in] " + l)));
                echo.setDaemon(true);
                echo.start();
                return;
            }
        }
        // Reached when the output ends, meaning the process exited, without printing the ready
        // line.
        throw new IllegalStateException("stand-in server did not start");
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
