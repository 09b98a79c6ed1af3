/*
 * Runs ExampleSession through JUnit from a plain main method, prints each failure's stack trace to
 * standard error, and exits with status 0 on success or 1 otherwise.
 */
package com.tecnaviaapplication.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the example app under Robolectric, with the stand-ins of stubs/, and hands it the
 * lines of standard input (see README.md).
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
