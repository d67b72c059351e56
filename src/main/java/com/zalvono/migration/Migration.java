package com.zalvono.migration;

/**
 * <p> This interface defines a single migration that is run exactly once to convert underlying data or configuration
 * of an application. A migration is run only once and then never again across all instances of an application.
 * </p>
 */
public interface Migration {
    /**
     * Called after the runOnce method to cleanup, release any resources or stop background threads.
     *
     * @throws Exception If the migration is unable to cleanup properly.
     */
    void cleanup() throws Exception;

    /**
     * Runs the code that should be run once and only once. If the code throws an exception, the migration will be
     * run again the next time an instance of the application is launched.
     *
     * @throws Exception If the migration fails for any reason.
     */
    void runOnce() throws Exception;
}
