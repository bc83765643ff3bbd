/*
 * Receiver groups, each with a byte code from value(): Others is 0, All is 1 and MasterClient is
 * 2.
 */
package de.telbelix.client.photon.enums;

public enum ReceiverGroup
{
    Others(0),
    All(1),
    MasterClient(2);

    private byte value;

    private ReceiverGroup(int code) {
        value = (byte) (code & 0xFF);
    }

    public byte value() {
        return value;
    }
}
