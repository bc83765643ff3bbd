/*
 * Peer states with byte codes; InitializingApplication is declared third but has code 10, so
 * neither declaration order nor ordinal() follows value().
 */
package de.telbelix.client.photon.enums;

public enum PeerStateValue
{
    Disconnected(0),

    Connecting(1),

    InitializingApplication(10),

    Connected(3),

    Disconnecting(4);

    private byte value;

    private PeerStateValue(int code) {
        this.value = (byte) code;
    }

    public byte value() {
        return value;
    }
}
