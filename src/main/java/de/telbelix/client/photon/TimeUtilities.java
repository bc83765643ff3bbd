package de.telbelix.client.photon;

class TimeUtilities
{
    /** The wall clock in milliseconds. */
    static long GetCurrentMilliseconds()
    {
        return System.currentTimeMillis();
    }
}
