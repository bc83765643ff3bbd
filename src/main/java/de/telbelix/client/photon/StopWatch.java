package de.telbelix.client.photon;

/**
 * Measures running time in milliseconds. Stopping keeps the time measured so far, and a later
 * start adds to it.
 */
class StopWatch
{
    private long elapsed;
    private long startedAt = -1;

    void start()
    {
        if (startedAt < 0)
            startedAt = TimeUtilities.GetCurrentMilliseconds();
    }

    void stop()
    {
        elapsed = getElapsedTime();
        startedAt = -1;
    }

    long getElapsedTime()
    {
        return startedAt < 0 ? elapsed : elapsed + TimeUtilities.GetCurrentMilliseconds() - startedAt;
    }
}
