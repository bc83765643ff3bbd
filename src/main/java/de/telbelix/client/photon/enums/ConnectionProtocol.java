/*
 * Maps each transport protocol to the byte code that value() returns: Udp is 0 and Tcp is 1.
 */
package de.telbelix.client.photon.enums;

public enum ConnectionProtocol
{
    Udp(0),
    Tcp(1);

    private byte value;

    private ConnectionProtocol(int code) {
        value = (byte) code;
    }

    public byte value() {
        return this.value;
    }
}
