/*
 * Connection states, each with a byte code from value(); no state uses code 2, so from Connected
 * onward ordinal() is one less than value().
 */
package de.telbelix.client.photon.enums;

public enum ConnectionStateValue
{

    Disconnected(0),

    Connecting(1),

    Connected(3),

    Disconnecting(4),

    AcknowledgingDisconnect(5),

    Zombie(6);

    private byte value;

    private ConnectionStateValue(int code) {
        this.value = (byte) code;
    }

    public byte value() {
        return value;
    }
}
