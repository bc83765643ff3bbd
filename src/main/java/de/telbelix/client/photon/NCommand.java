package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionStateValue;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A single protocol command, either built from a type and payload for sending or parsed from a
 * received buffer. m_size is always the full wire size: the type's header plus the payload.
 */
class NCommand implements Comparable
{
    static final byte CT_NONE = 0;
    static final byte CT_ACK = 1;
    static final byte CT_CONNECT = 2;
    static final byte CT_VERIFYCONNECT = 3;
    static final byte CT_DISCONNECT = 4;
    static final byte CT_PING = 5;
    static final byte CT_SENDRELIABLE = 6;
    static final byte CT_SENDUNRELIABLE = 7;
    static final byte CT_SENDFRAGMENT = 8;
    static final byte CT_EG_SERVERTIME = 12;

    /** Flag-bit: 0x01 = reliable command. No flag-bit means unreliable. */
    static final byte FV_RELIABLE = 0x01;
    static final byte FV_UNRELIABLE = 0x00;

    /** Flag-bit: 0x2 = Unreliable delivery and Unsequenced. */
    final byte FV_UNRELIBALE_UNSEQUENCED = 0x02;

    static final int FLAG_RELIABLE = 0x01;
    final int FLAG_UNSEQUENCED = 0x02;

    static final int HEADER_LENGTH = 12;
    static final int HEADER_UDP_PACK_LENGTH = 12;
    static final int HEADER_FRAGMENT_LENGTH = 32;

    /** Command size for acknowledging a command. */
    static final int CmdSizeAck = 20;

    /** Command size for sending a disconnect message. */
    static final int CmdSizeDisconnect = 12;

    /** Command size for sending a connect message */
    static final int CmdSizeConnect = 44;

    /** Command size for verifying a connect message (acknowledge complete connect). Same size as CmdSizeConnect. */
    static final int CmdSizeVerifyConnect = 44;

    /** Command size for sending a ping message. */
    static final int CmdSizePing = 12;

    /** Minimum size of a command in any case. */
    static final int CmdSizeMinimum = 12;

    /** Command size for sending a fragment message. */
    static final int CmdSizeFragmentHeader = 32;

    /** Command size for sending a "reliable" message. */
    static final int CmdSizeReliableHeader = 12;

    /** Command size for sending a "unreliable" message. */
    static final int CmdSizeUnreliableHeader = 16;

    byte m_commandType; // CT_* (above)
    byte m_commandChannelID;
    byte m_commandFlags; // FLAG-Constants (above)
    int m_reliableSequenceNumber;
    int m_commandSentTime;
    byte m_commandSentCount;

    int m_roundTripTimeout;
    int m_timeoutTime;


    byte m_reservedByte;

    /**
     * used only for incoming command instances
     */
    int m_ackReceivedReliableSequenceNumber;

    /**
     * used only for incoming command instances
     */
    int m_ackReceivedSentTime;


    int m_unsequencedGroupNumber;

    /**
     * Helps ordering sequential fragments plus detecting when the last fragment was sent.
     */
    int m_startSequenceNumber;
    int m_fragmentCount;
    int m_fragmentNumber;
    int m_totalLength;
    int m_fragmentOffset;

    /**
     * The value to decrement in each ack for fragmented messages, enabling tracking if all fragments were received.
     */
    int m_fragmentsRemaining;

    int m_unreliableSequenceNumber;

    /**
     * The size in bytes of the command including the serialized payload to send. May be different than payload.Length of the passed-in payload array.
     */
    int m_size;

    /**
     * Is null until the command was serialized.
     */
    private byte[] m_completeCommand;

    /**
     * The actual payload data of this command.
     */
    byte[] m_payload;


    /**
     * Types not handled below keep the 12-byte header and the reliable flag.
     */
    NCommand(EnetPeer peer, byte commandType, byte[] payload, byte commandChannelID)
    {
        m_commandType = commandType;
        m_commandFlags = FV_RELIABLE; // is in most cases
        m_commandChannelID = commandChannelID;

        m_payload = payload; // reference by default. overwrite for "connect"

        m_size = HEADER_LENGTH; // calculate below at some commandTypes
        switch (m_commandType)
        {
            // The caller's payload is ignored and replaced by a new 32-byte block, so m_size is 12
            // + 32 = 44, matching CmdSizeConnect. Bytes not set here stay zero.
            case CT_CONNECT:
                // the connect command contains a serialized connect-payload
                m_size = HEADER_LENGTH + 32; // header + CONNECT specifics (first 32 bytes) = 44 bytes >> serialize all
                m_payload = new byte[32];

                m_payload[0] = 0;
                m_payload[1] = 0;
                // The MTU is cast to short, so only values up to 32767 keep their sign.
                SupportClass.NumberToByteArray(m_payload, 2, (short)peer.m_mtu); // setup outgoing mtu

                m_payload[4] = 0;
                m_payload[5] = 0;
                m_payload[6] = (byte)0x80;
                m_payload[7] = 0;

                m_payload[11] = peer.getChannelCount();    // number of channels
                m_payload[15] = 0;
                m_payload[19] = 0;

                m_payload[22] = 0x13;
                m_payload[23] = (byte)0x88;

                m_payload[27] = 2;
                m_payload[31] = 2;

                break;

            case CT_DISCONNECT:
                m_size = CmdSizeDisconnect;

                if (peer.m_peerConnectionState != ConnectionStateValue.Connected)
                {
                    m_commandFlags = FV_UNRELIBALE_UNSEQUENCED; // a disconnect while not connected is sent unsequenced
                }
                break;

            // payload.length is read here and in the next two cases, so fragment, reliable and
            // unreliable commands need a non-null payload. For example, a 100-byte reliable
            // payload gives 12 + 100 = 112.
            case CT_SENDFRAGMENT:
                // fragment header = 32 byte
                m_size = HEADER_FRAGMENT_LENGTH + payload.length;
                break;

            case CT_SENDRELIABLE:
                m_size = HEADER_LENGTH + payload.length;
                break;

            // The unreliable header adds a 4-byte unreliable sequence number (12 + 4 = 16), and
            // the reliable flag is cleared.
            case CT_SENDUNRELIABLE:
                m_size = CmdSizeUnreliableHeader + payload.length;
                m_commandFlags = FV_UNRELIABLE;
                break;
            // An ack carries two ints after the 12-byte header, so 12 + 8 = 20.
            case CT_ACK:
                m_size = CmdSizeAck;
                m_commandFlags = FV_UNRELIABLE;
                break;
        }
    }

    /**
     * Constructs a Command instance from an incoming buffer of commands.
     */
    NCommand(EnetPeer peer, ByteBuffer incomingStream)
    {
        // Reads the 12-byte common header in wire order. Too few bytes throws
        // BufferUnderflowException. On success the position ends after this command, so the caller
        // can parse the next one.
        m_commandType = incomingStream.get();
        m_commandChannelID = incomingStream.get();
        m_commandFlags = incomingStream.get();
        m_reservedByte = incomingStream.get();

        m_size = incomingStream.getInt();
        m_reliableSequenceNumber = incomingStream.getInt();
        // Counts the declared size before the body is checked.
        peer.m_bytesIn += m_size;

        switch (m_commandType)
        {
            case CT_ACK:
                m_ackReceivedReliableSequenceNumber = incomingStream.getInt();
                m_ackReceivedSentTime = incomingStream.getInt();
                break;
            case CT_VERIFYCONNECT:
                short _peerId =  incomingStream.getShort();
                // Skip the rest of the verify-connect body so the next command starts at the right offset.
                incomingStream.get(new byte[CmdSizeVerifyConnect - HEADER_LENGTH - 2]);
                // The server respond with a new peerId (the real peerID).
                if (peer.m_peerID == -1)  // only if not set up already
                {
                    peer.m_peerID = _peerId;
                }
                break;
            case CT_SENDUNRELIABLE:
                m_unreliableSequenceNumber = incomingStream.getInt();
                // The payload length is the declared size minus this type's header. For example,
                // size 40 gives a 24-byte payload.
                m_payload = allocatePayload(incomingStream, m_size - CmdSizeUnreliableHeader);
                break;
            case CT_SENDFRAGMENT:
                m_startSequenceNumber = incomingStream.getInt();
                m_fragmentCount = incomingStream.getInt();
                m_fragmentNumber = incomingStream.getInt();
                m_totalLength = incomingStream.getInt();
                m_fragmentOffset = incomingStream.getInt();
                m_payload = allocatePayload(incomingStream, m_size - CmdSizeFragmentHeader);
                // Starts at the total count, so an ack can decrement it until it reaches zero.
                m_fragmentsRemaining = m_fragmentCount;
                break;
            case CT_SENDRELIABLE:
                m_payload = allocatePayload(incomingStream, m_size - CmdSizeReliableHeader);
                break;
        }

        // Only data commands allocate a payload. allocatePayload just checks the length, so the
        // bytes are read here after all header fields.
        if (m_payload != null)
        {
            incomingStream.get(m_payload, 0, m_payload.length);
        }
    }

    /**
     * Creates the payload array for an incoming command, if the stated length fits into the remaining buffer.
     */
    private static byte[] allocatePayload(ByteBuffer incomingStream, int length)
    {
        // Rejects a declared size smaller than the header (negative length) or larger than the
        // bytes left, so a bad size field cannot force an allocation beyond the buffer.
        if (length < 0 || length > incomingStream.remaining())
        {
            throw new BufferUnderflowException();
        }
        return new byte[length];
    }


    /** Make an ACK-Command */
    static NCommand createAck(EnetPeer peer, NCommand cmdInstance, int reliableSequenceNumber)
    {
        // The ack body is 20 - 12 = 8 bytes: the acked command's reliable sequence number at
        // offset 0, then the given value at offset 4. The receiving side reads them as
        // m_ackReceivedReliableSequenceNumber and m_ackReceivedSentTime. The ack goes out on the
        // acked command's channel.
        byte[] acknowledgedConnect = new byte[CmdSizeAck - CmdSizeMinimum];
        SupportClass.NumberToByteArray(acknowledgedConnect, 0, cmdInstance.m_reliableSequenceNumber);
        SupportClass.NumberToByteArray(acknowledgedConnect, 4, reliableSequenceNumber);
        return new NCommand(peer, CT_ACK, acknowledgedConnect, cmdInstance.m_commandChannelID);
    }


    /**
     * Serializes the command (header and payload).
     * The serialized value will be identical regardless how often this method is called for the same command instance.
     */
    byte[] serialize()
    {
        // The first result is cached. After that call m_payload is null, so later changes to
        // fields are not reflected in the bytes.
        if (m_completeCommand != null)	return m_completeCommand;

        int payloadLengt = (m_payload == null) ? 0 : m_payload.length;
        int headerLength = HEADER_LENGTH;
        if (m_commandType == CT_SENDUNRELIABLE)
        {
            headerLength = CmdSizeUnreliableHeader;
        }
        else if (m_commandType == CT_SENDFRAGMENT)
        {
            headerLength = CmdSizeFragmentHeader;
        }


        // The header length per type (12, 16 or 32) must match the one used for m_size in the
        // constructor.
        m_completeCommand = new byte[headerLength + payloadLengt];

        m_completeCommand[0] = m_commandType;
        m_completeCommand[1] = m_commandChannelID;
        m_completeCommand[2] = m_commandFlags;
        m_completeCommand[3] = 4;//reserved

        // this is the size of the whole command, which is header +payload
        SupportClass.NumberToByteArray(m_completeCommand, 4, m_completeCommand.length);
        SupportClass.NumberToByteArray(m_completeCommand, 8, m_reliableSequenceNumber);

        // start with the Command specific additional header
        if (m_commandType == CT_SENDUNRELIABLE)
        {
            SupportClass.NumberToByteArray(m_completeCommand, 12, m_unreliableSequenceNumber);
        }
        else if (m_commandType == CT_SENDFRAGMENT)
        {
            SupportClass.NumberToByteArray(m_completeCommand, 12, m_startSequenceNumber);
            SupportClass.NumberToByteArray(m_completeCommand, 16, m_fragmentCount);
            SupportClass.NumberToByteArray(m_completeCommand, 20, m_fragmentNumber);
            SupportClass.NumberToByteArray(m_completeCommand, 24, m_totalLength);
            SupportClass.NumberToByteArray(m_completeCommand, 28, m_fragmentOffset);
        }


        if (payloadLengt > 0)
        {
            System.arraycopy(m_payload, 0, m_completeCommand, headerLength, payloadLengt);
        }
        // After copying, only the serialized array keeps the payload.
        m_payload = null;

        return m_completeCommand;
    }

    @Override
    public int compareTo(Object that)
    {
        // Reliable commands are ordered by reliable sequence number, all others by unreliable
        // sequence number. The argument must be an NCommand, otherwise ClassCastException.
        if ((m_commandFlags & FLAG_RELIABLE) != 0)
        {
            return this.m_reliableSequenceNumber - ((NCommand)that).m_reliableSequenceNumber;
        }
        else
        {
            return this.m_unreliableSequenceNumber - ((NCommand)that).m_unreliableSequenceNumber;
        }
    }


    @Override
    public String toString()
    {
        return String.format("NC(%d|%d r/u: %d/%d st/r#/rt:%d/%d/%d)", m_commandChannelID, m_commandType, m_reliableSequenceNumber, m_unreliableSequenceNumber, m_commandSentTime, m_commandSentCount, m_timeoutTime);
    }
}
