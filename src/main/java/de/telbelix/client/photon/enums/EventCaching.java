/*
 * Caching modes for events, each with a byte code from value().
 */
package de.telbelix.client.photon.enums;

public enum EventCaching
{

    DoNotCache(0),
    MergeCache(1),
    ReplaceCache(2),
    RemoveCache(3);

    private byte value;

    private EventCaching(int code) {
        // Masking keeps only the low eight bits, so codes 0 to 3 pass through unchanged.
        value = (byte) (code & 0xFF);
    }

    public byte value() {
        return this.value;
    }
}
