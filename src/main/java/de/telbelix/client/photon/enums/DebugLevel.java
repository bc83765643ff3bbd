package de.telbelix.client.photon.enums;

public enum DebugLevel
{

    OFF(0),
    ERROR(1),
    WARNING(2),
    INFO(3),
    ALL(5);

    private byte value;

    DebugLevel(int code) {
        this.value = (byte) code;
    }

    public byte value() {
        return this.value;
    }

    /// <summary>
    /// Checks if this level's value is greater than that of thatLevel.
    /// </summary>
    public boolean atLeast(DebugLevel thatLevel) {
        // The comparison is strict: WARNING.atLeast(WARNING) is false, while
        // WARNING.atLeast(ERROR) is true.
        return this.value > thatLevel.value();
    }
}
