package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/** Internal class to communicate with the server through ENet on UDP. */
class EnetPeer extends PeerBase


{
    /** Version of messages/package. */
    static final byte[] udpHeader0xF3 = new byte[] { (byte) 0xF3, 0x02 };
    /** Headerbytes every package uses */
    static final byte[] messageHeader = udpHeader0xF3;

    int m_packetLoss;
    int m_packetLossEpoch;
    int m_packetLossVariance;
    int m_packetThrottleEpoch;
    
    /** Local client's challenge sent with outgoing UDP packages.*/
    int m_challenge;
    /** Amount of reliable UDP packages sent. */
    int m_reliableCommandsSent;
    /** Amount of reliable UDP packages sent again. */
    int m_reliableCommandsRepeated;

    /** Channels of this peer by channel number. Used to manage sequence numbers and command queues. */
    private TypedHashMap m_channels = new TypedHashMap(Byte.class, EnetChannel.class);

    /** Window size for reliable command packages. */
    final int m_windowSize = 128;
    NConnect m_rt;
    /** The current UDP package. */
    byte[] m_udpBuffer;
    /** Index in the current UDP package's buffer. */
    int m_udpBufferIndex;
    /** Amount of commands in the current UDP package. */
    byte m_udpCommandCount;
    int[] m_unsequencedWindow;
    /** Amount of outgoing unsequenced commands. */
    int m_outgoingUnsequencedGroupNumber;
    /** Amount of incoming unsequenced commands. */
    int m_incomingUnsequencedGroupNumber;

	/** List of commands already sent but pending a ACK package by the server. */
    private List m_sentReliableCommands = new LinkedList();
    
    /** List of acknowledgements waiting to be sent. */
    private List m_outgoingAcknowledgementsList = new LinkedList();
    int m_commandSize = 12;
    int m_serverSentLastReliable = 0;
    /** Server timestamp taken from the header of the last received package. */
    int m_serverSentTime;
    
    
    /** Gets the number of incoming commands queued for dispatch. A high value indicates that the application's logic spends conusming much time in handling incoming events. */
    @Override
    public int getQueuedIncomingCommandsCount()
    {
        int count = 0;
        for (Object obj : m_channels.values())
        {
            EnetChannel channel = (EnetChannel)obj;
            synchronized (channel)
            {
                count += channel.getIncomingReliableCommandsList().size() + channel.getIncomingUnreliableCommandsList().size();
            }
        }
        return count;
    }

    /** Gets the number of outgoing commands in queue. A high value indicates issues in acknowledgement of incoming commands or a send rate that is too high. */
    @Override
    public int getQueuedOutgoingCommandsCount()
    {
        int count = 0;
        for (Object obj : m_channels.values())
        {
            EnetChannel channel = (EnetChannel)obj;
            synchronized (channel)
            {
                count += channel.getOutgoingReliableCommandsList().size() + channel.getOutgoingUnreliableCommandsList().size();
            }
        }
        return count;
    }

    
    /** Creates an ENet peer to communicate with a server. */
    EnetPeer() {
        m_peerCount++;
        
        initOnce();
        
        trafficPackageHeaderSize = 12;
    }
    
    /** Creates an ENet peer to communicate with a server. */
    EnetPeer(IPhotonPeerListener listener) {
        this();
        setListener(listener);
    }

    /** Init and open the UDP connection. Use DebugLevel ALL to get debug messages with the reason. */
    @Override
    boolean connect(String serverAddress, String applicationName, byte connectionProtocol) {
        boolean started = false;

        if (this.m_peerConnectionState != ConnectionStateValue.Disconnected) {
            getListener().debugReturn(DebugLevel.WARNING, "Connect() can't be called if peer is not Disconnected. Not connecting.");
        } else {
            if (debugOut.atLeast(DebugLevel.ALL)) {
                getListener().debugReturn(DebugLevel.ALL, "Connect()");
            }

            setServerAddress(serverAddress);
            initPeerBase();

            if (applicationName == null) applicationName = "Lite";

            for (int i = 0; i < 32; i++) {
                INIT_BYTES[9+i] = i < applicationName.length() ? applicationName.getBytes()[i] : (byte) 0;
            }

            m_rt = new NConnect(this, getServerAddress());
            started = m_rt.startConnection();
            
            if (started) {
                if (getTrafficStatsEnabled()) {
                    TrafficStatsOutgoing.setControlCommandBytes(44);
                    TrafficStatsOutgoing.increaseControlCommandCount();
                }
    
                setConnectionTime(System.currentTimeMillis());
                m_peerConnectionState = ConnectionStateValue.Connecting;
            }
        }

        return started;
    }

    /**
     * Make a call to the server to estimate the difference between local system.currentTimeMillis and server's tick count.
     */
    @Override
    void fetchServerTimestamp() {
        if (this.m_peerConnectionState != ConnectionStateValue.Connected) {
            if (debugOut.atLeast(DebugLevel.INFO)) this.getListener().debugReturn(DebugLevel.INFO, "FetchServerTimestamp() was skipped, as the client is not connected. Current ConnectionState: " + this.m_peerConnectionState);
            this.getListener().onStatusChanged(StatusCode.SendError);
        } else {
            createAndEnqueueCommand((byte) 12, new byte[0], (byte) -1);
        }
    }

    /** Stops the connection sends the disconnect command if this was not done. */
    @Override
    void disconnect()
    {
        if (this.m_peerConnectionState == ConnectionStateValue.Disconnected || this.m_peerConnectionState == ConnectionStateValue.Disconnecting)
            return;

        if (debugOut.atLeast(DebugLevel.INFO)) this.getListener().debugReturn(DebugLevel.INFO, "Disconnect()");

        // clear all queues
        if (m_outgoingAcknowledgementsList != null) {
            synchronized (m_outgoingAcknowledgementsList) {
                m_outgoingAcknowledgementsList.clear();
            }
        }
        if (m_sentReliableCommands != null) {
            synchronized (m_sentReliableCommands) {
        		m_sentReliableCommands.clear();
        	}
        }
        if (m_channels != null) {
            for (Object obj : m_channels.values()) {
                EnetChannel channel = (EnetChannel)obj;
                synchronized (channel) {
                    channel.clearAll();
                }
            }
        }
        if (m_peerConnectionState == ConnectionStateValue.Connected)
        {
            NCommand cmd = new NCommand(this, (byte) 4, null, (byte) -1);
            queueOutgoingReliableCommand(cmd);
            if (this.getTrafficStatsEnabled()) {
                TrafficStatsOutgoing.CountControlCommand(cmd.m_size);
            }

            // we send a disconnect to the server.
            this.m_peerConnectionState = ConnectionStateValue.Disconnecting;
        }
        else
        {
            m_rt.stopConnection();
        }
    }

    /** Initializes the ENet peer and triggers onStatusChanged. */
    void disconnected() {
        this.initPeerBase();
        this.getListener().onStatusChanged(StatusCode.Disconnect);
    }

    /** Stops the transport layer of the connection */
    @Override
    void stopConnection()
    {
        m_rt.stopConnection();
    }


    /** Creates a command for the given operation and payload, adding it to the outgoing queues. */
    boolean createAndEnqueueCommand(byte commandType, byte[] payload, byte channelNr) {
        boolean created;
        if (payload == null) {
            created = false;
        } else {
            EnetChannel channel = (EnetChannel)m_channels.get(channelNr);
            synchronized (channel) {
                m_byteCountLastOperation = 0;
                NCommand cmd;

                // check if the command will "fit" as it is
                int maxSize = this.m_mtu - 12 - 32;
                if (payload.length > maxSize) {
                    int totalLength = (payload.length + maxSize - 1) / maxSize;
                    int reliableSequenceNumber = channel.getOutgoingReliableSequenceNumber() + 1;
                    int fragmentNumber = 0;

                    int fragmentOffset = 0;
                    // create fragments
                    while (fragmentOffset < payload.length) {
                        if (payload.length - fragmentOffset < maxSize) {
                            maxSize = payload.length - fragmentOffset;
                        }
                        byte[] fragData = new byte[maxSize];
                        System.arraycopy(payload, fragmentOffset, fragData, 0, maxSize);
                        cmd = new NCommand(this, (byte) 8, fragData, channel.getChannelNumber());
                        cmd.m_fragmentNumber = fragmentNumber;
                        cmd.m_startSequenceNumber = reliableSequenceNumber;
                        cmd.m_fragmentCount = totalLength;
                        cmd.m_totalLength = payload.length;
                        cmd.m_fragmentOffset = fragmentOffset;

                        queueOutgoingReliableCommand(cmd);
                        m_byteCountLastOperation += cmd.m_size;

                        if (this.getTrafficStatsEnabled()) {
                            TrafficStatsOutgoing.CountFragmentOpCommand(cmd.m_size);
                            TrafficStatsGameLevel.CountOperation(cmd.m_size);
                        }

                        fragmentNumber++;
                        fragmentOffset += maxSize;
                    }
                } else {
                    cmd = new NCommand(this, commandType, payload, channel.getChannelNumber());

                    if (cmd.m_commandFlags == 1) {
                        queueOutgoingReliableCommand(cmd);
                        m_byteCountLastOperation = cmd.m_size;

                        if (this.getTrafficStatsEnabled()) {
                            TrafficStatsOutgoing.CountReliableOpCommand(cmd.m_size);
                            TrafficStatsGameLevel.CountOperation(cmd.m_size);
                        }
                    } else {
                        queueOutgoingUnreliableCommand(cmd);
                        m_byteCountLastOperation = cmd.m_size;

                        if (this.getTrafficStatsEnabled()) {
                            TrafficStatsOutgoing.CountUnreliableOpCommand(cmd.m_size);
                            TrafficStatsGameLevel.CountOperation(cmd.m_size);
                        }
                    }
                }

                created = true;
            }
        }

        return created;
    }


    /** Enqueues an operation for the server. Will check peer state and channelNr to be valid. */
    @Override
    boolean enqueueOperation(TypedHashMap parameters, byte opc, boolean sendReliable, byte channelNr, boolean encrypt, byte messageType) {
        boolean queued = false;

        // check peerConnectionState and channel
        if (this.m_peerConnectionState != ConnectionStateValue.Connected) {
            if (debugOut.atLeast(DebugLevel.ERROR)) this.getListener().debugReturn(DebugLevel.ERROR, "Cannot send op: Not connected. PeerState: " + this.m_peerConnectionState);
            this.getListener().onStatusChanged(StatusCode.SendError);
        } else if (channelNr >= getChannelCount()) {
            if (debugOut.atLeast(DebugLevel.ERROR)) this.getListener().debugReturn(DebugLevel.ERROR, "Cannot send op: Selected channel ("+channelNr+")>= channelCount ("+getChannelCount()+").");
            this.getListener().onStatusChanged(StatusCode.SendError);
        } else {
            byte commandType = sendReliable ? (byte) 6 : (byte) 7;
            byte[] message = serializeOperationToMessage(parameters, opc, encrypt, messageType);
            queued = createAndEnqueueCommand(commandType, message, channelNr);
        }

        return queued;
    }


    /** Prepares this class for reconnecting. */
    @Override
    void initPeerBase() {
        super.initPeerBase();

        m_peerID = -1;
        m_challenge = SupportClass.ThreadSafeRandom.next();
        m_reliableCommandsSent = 0;
        m_reliableCommandsRepeated = 0;
        m_packetLoss = 0;
        m_channels = new TypedHashMap(Byte.class, EnetChannel.class);

        // init the channels
        m_channels.put((byte) -1, new EnetChannel((byte) -1, this.m_commandBufferSize));
        for (byte index = 0; index < this.getChannelCount(); index++) {
            m_channels.put(index, new EnetChannel(index, this.m_commandBufferSize));
        }


        synchronized (m_sentReliableCommands) {
        	m_sentReliableCommands.clear();
        }

        //init m_outgoingAcknowledgementsList
        synchronized(m_outgoingAcknowledgementsList) {
        	m_outgoingAcknowledgementsList.clear();
        }
    }


    /**
     * Sends acknowledgements and queued commands, resends reliable commands whose ACK is overdue
     * and queues a ping if nothing was received for a while.
     * Checks for time-outs (timeoutInt in ms).
     *
     * @return true if commands are left in the queues after sending a package.
     */
    @Override
    boolean sendOutgoingCommands() {
        boolean pendingCommands = false;

        if (m_peerConnectionState == ConnectionStateValue.Disconnected || !m_rt.isRunning()) {
            return pendingCommands;
        }

        synchronized(m_sendOutgoingLockObject) {
        	m_udpBuffer = new byte[m_mtu];
        	m_udpBufferIndex = 12;
        	m_udpCommandCount = 0;

        	timeInt = getLocalMsTimestamp() - timeBase;

            int remainingCommands;
            // READ OUT AND prepare acknowledgements
        	synchronized(m_outgoingAcknowledgementsList) {
        		if (m_outgoingAcknowledgementsList.size() > 0) {
        			remainingCommands = serializeToBuffer(m_outgoingAcknowledgementsList);// acknowledgements get serialized and put into udpBuffer
        		} else {
        			remainingCommands = 0;
        		}
        	}

            if (!this.isSendingOnlyAcks()) {
                // check if "now" is in roundtripTimeout
            	if (timeInt > timeoutInt) { // add command to udpCommandBuffer when ACK got lost
            		if (m_sentReliableCommands.size() > 0) {
            			synchronized(m_sentReliableCommands) {
            				NCommand[] sentCmds = (NCommand[]) m_sentReliableCommands.toArray(new NCommand[0]);
            				for(NCommand command : sentCmds)
            				{
            					if (command == null) {
            						continue;
            					}
            					// check if roundtriptimeout is reached
            					if (timeInt - command.m_commandSentTime > command.m_roundTripTimeout) {
            						if (command.m_commandSentCount > m_sentCountAllowance || timeInt > command.m_timeoutTime) {
            							if (debugOut.atLeast(DebugLevel.INFO)) this.getListener().debugReturn(DebugLevel.INFO, "Timeout-disconnect! Command: " + command + " now: " + timeInt + " challenge: " + Integer.toHexString(m_challenge));
            							this.getListener().onStatusChanged(StatusCode.TimeoutDisconnect);
            							disconnected();
            							return pendingCommands;
            						}

            						// re-send 
            						queueOutgoingReliableCommand(command);
            						m_sentReliableCommands.remove(command);
            						m_reliableCommandsRepeated++;

            						if (debugOut.atLeast(DebugLevel.INFO)) this.getListener().debugReturn(DebugLevel.INFO, "resending command! " + command + " Now=" + timeInt + " Rtt/RttV=" + m_roundTripTime + "/" + m_roundTripTimeVariance + "  command.roundTriptimeOut = " + command.m_roundTripTimeout + "  lastRoundTripTime=" + m_lastRoundTripTime);
            					}
            				}
            			}
            		} // end of sentReliableCommands list check
            	}


                // Check to see if I need to send a "ping" (to keep server connection alive)
                if (m_peerConnectionState == ConnectionStateValue.Connected && m_sentReliableCommands.size() == 0 && m_timePingInterval > 0)
                {
                    if ((timeInt - this.timeLastReceive) > this.m_timePingInterval)
                    {
                        //nothing happened for a while, a ping is looked for
                        if (m_udpBufferIndex + 12 < m_udpBuffer.length)
                        {
                            NCommand cmd = new NCommand(this, (byte) 5, null, (byte) -1);
                            queueOutgoingReliableCommand(cmd);
                            if (this.getTrafficStatsEnabled()) {
                                TrafficStatsOutgoing.CountControlCommand(cmd.m_size);
                            }
                        }
                    }
                }


                // READ OUT AND prepare commands
                for (Object obj : m_channels.values()) {
                    EnetChannel channel = (EnetChannel)obj;
                    synchronized (channel) {
                        remainingCommands = remainingCommands + serializeToBuffer(channel.getOutgoingReliableCommandsList()) + serializeToBuffer(channel.getOutgoingUnreliableCommandsList());
                    }
                }
            }


            if (m_udpCommandCount > 0) // Let's check if we actually have something to send
            {
                if (this.getTrafficStatsEnabled()) {
                    TrafficStatsOutgoing.increaseTotalPacketCount();
                    TrafficStatsOutgoing.addTotalCommandsInPackets(m_udpCommandCount);
                }

                sendData(m_udpBuffer, m_udpBufferIndex);
                pendingCommands = remainingCommands > 0;
            }
        }

        return pendingCommands;
    }


    /**
     * Writes the package header into the buffer and sends it.
     *
     * @param szoutBuff the package buffer
     * @param len the number of bytes to send
     */
    void sendData(byte[] szoutBuff, int len) {
        try {
            SupportClass.NumberToByteArray(szoutBuff, 0, m_peerID);

            szoutBuff[2] = (byte) 0;
            szoutBuff[3] = m_udpCommandCount;

            int timeint = timeInt;
            SupportClass.NumberToByteArray(szoutBuff, 4, timeint);

            int challengeint = m_challenge;
            SupportClass.NumberToByteArray(szoutBuff, 8, challengeint);

            m_bytesOut += len;
            m_rt.sendUdpPackage(szoutBuff, len);

        } catch (IOException e) {
        	if (debugOut.atLeast(DebugLevel.ERROR)) this.getListener().debugReturn(DebugLevel.ERROR, e.toString());
        	SupportClass.WriteStackTrace(e, System.err);
        }
    }


    /** Writes as much commands to buffer as possible and returns the number of commands left in the list. */
    int serializeToBuffer(List commandList) {
        while(commandList.size() > 0)
        {
            if (commandList.toArray()[0] == null) {
                commandList.remove(0);
                continue;
            }

            NCommand command = (NCommand)commandList.toArray()[0];
            if (m_udpBufferIndex + command.m_size <= m_udpBuffer.length)
            {
                System.arraycopy(command.serialize(), 0, m_udpBuffer, m_udpBufferIndex, command.m_size);
                m_udpBufferIndex += command.m_size;
                m_udpCommandCount++;

                // when the command was sent, add it to "instance outgoing reliable" list to wait for the commands ACK
                if ((command.m_commandFlags & 0x1) > 0)
                {
                    queueSentCommand(command);
                }
                commandList.remove(0);
            } else {
                if (debugOut.atLeast(DebugLevel.INFO)) {
                    this.getListener().debugReturn(DebugLevel.INFO, "UDP package is full. Commands in Package: " + m_udpCommandCount + ". Commands left in queue: " + commandList.size());
                }
                break;
            }
        }

        return commandList.size();
    }

    /** Adds the command to the list of sent commands that have not been ACKd yet */
    void queueSentCommand(NCommand command) {
        command.m_commandSentTime = timeInt;
        command.m_commandSentCount++;

        if (command.m_roundTripTimeout == 0) {
            // set timeout times for the newly added command. The timeoutTime does not get adjusted after a resend
            command.m_roundTripTimeout = m_roundTripTime + 4 * m_roundTripTimeVariance;
            command.m_timeoutTime = timeInt + m_disconnectTimeout;
        } else {
            command.m_roundTripTimeout *= 2;
        }

        synchronized (m_sentReliableCommands) {
            if (m_sentReliableCommands.size() == 0) {
                timeoutInt = command.m_commandSentTime + command.m_roundTripTimeout;
            }

            m_reliableCommandsSent++;
            m_sentReliableCommands.add(command);
        }

        if ((m_sentReliableCommands.size() >= m_warningSize) && (m_sentReliableCommands.size() % m_warningSize == 0)) {
            this.getListener().onStatusChanged(StatusCode.QueueSentWarning);
        }
    }


    /** Adds the command to the outgoing reliable command queue */
    void queueOutgoingReliableCommand(NCommand command) {
        EnetChannel channel = (EnetChannel)m_channels.get(command.m_commandChannelID);
        synchronized (channel) {
            List outgoingReliableCommandsList = channel.getOutgoingReliableCommandsList();

            if ((outgoingReliableCommandsList.size() >= m_warningSize) && (outgoingReliableCommandsList.size() % m_warningSize == 0)) {
            	this.getListener().onStatusChanged(StatusCode.QueueOutgoingReliableWarning);
            }
            if (command.m_reliableSequenceNumber == 0) {
                // doesn't have a reliable sequence number
                command.m_reliableSequenceNumber = channel.nextOutgoingReliableSequenceNumber();
            }
            // add the reliable command to the channel!
            outgoingReliableCommandsList.add(command);
        }
    }

    void queueOutgoingUnreliableCommand(NCommand command) {
        EnetChannel channel = (EnetChannel)m_channels.get(command.m_commandChannelID);
        synchronized (channel) {
            List outgoingUnreliableCommandsList = channel.getOutgoingUnreliableCommandsList();

            if ((outgoingUnreliableCommandsList.size() >= m_warningSize) && (outgoingUnreliableCommandsList.size() % m_warningSize == 0)) {
            	this.getListener().onStatusChanged(StatusCode.QueueOutgoingUnreliableWarning);
            }

            command.m_reliableSequenceNumber = channel.getOutgoingReliableSequenceNumber();
            command.m_unreliableSequenceNumber = channel.nextOutgoingUnreliableSequenceNumber();

            // add the unreliable command to the channel!
            outgoingUnreliableCommandsList.add(command);
        }
    }

    void queueOutgoingAcknowledgement(NCommand ack) {
        synchronized (this.m_outgoingAcknowledgementsList) {
            if ((m_outgoingAcknowledgementsList.size() >= m_warningSize) && (m_outgoingAcknowledgementsList.size() % m_warningSize == 0)) {
                this.getListener().onStatusChanged(StatusCode.QueueOutgoingAcksWarning);
            }
            m_outgoingAcknowledgementsList.add(ack);
        }
    }


    /**
     * Runs queued actions, then takes the next received command from the channel lists and dispatches it.
     */
    @Override
    boolean dispatchIncomingCommands() {
        // action-runnables are used for internal disconnects/disconnected calls and need to be called first
        synchronized (m_actionQueue) {
        	if (m_actionQueue.size() > 0) {
        		Runnable[] actions = (Runnable[]) m_actionQueue.toArray(new Runnable[0]);
        		for (Runnable r : actions)
        			r.run();
        		m_actionQueue.clear();
        	}
        }


        NCommand nextCommand = null; // the next command we will dispatch
        // find the command with the lowest unreliable sequence number for ANY channel
        for (Object obj : m_channels.values()) {
            EnetChannel channel = (EnetChannel)obj;
            synchronized (channel) {
                channel.sortIfNeeded(m_limitOfUnreliableCommands);

                if (channel.getIncomingUnreliableCommandsList().size() > 0) {
                    nextCommand = (NCommand)channel.getIncomingUnreliableCommandsList().toArray()[0];
                    if (nextCommand != null && nextCommand.m_unreliableSequenceNumber > 0)	// special case: lastinUnreliableSequenceNumber = 0; would block all messages
                    {
                        // check if its the next expected command
                        if (nextCommand.m_reliableSequenceNumber <= channel.getIncomingReliableSequenceNumber())
                        {
                            // setting incoming unreliable sequence number here, to handle posible disconnects on callback
                            channel.setIncomingUnreliableSequenceNumber(nextCommand.m_unreliableSequenceNumber);
                            channel.getIncomingUnreliableCommandsList().remove(0);
                            break;
                        }
                        nextCommand = null;
                    }
                }

                // check if we have one (like above but reliable)
                if (nextCommand == null && channel.getIncomingReliableCommandsList().size() > 0)
                {
                    do {
                        nextCommand = (NCommand)channel.getIncomingReliableCommandsList().toArray()[0];
                        if (nextCommand == null) {
                            break;
                        }
                        // not the next one; return
                        if (nextCommand.m_reliableSequenceNumber > channel.getIncomingReliableSequenceNumber() + 1)
                        {
                            nextCommand = null;
                            break;
                        }
                        // as we come from below, its lower than the incomingReliableSeqNumber. thats old news we already have.
                        else if (nextCommand.m_reliableSequenceNumber <= channel.getIncomingReliableSequenceNumber())
                        {
                            channel.getIncomingReliableCommandsList().remove(0);
                            if (debugOut.atLeast(DebugLevel.INFO)) this.getListener().debugReturn(DebugLevel.INFO, "Info: skipped Dispatch of old command " + nextCommand + ". IncomingReliableSeqNr: " + channel.getIncomingReliableSequenceNumber());
                            nextCommand = null;
                        }
                    } while (nextCommand == null && channel.getIncomingReliableCommandsList().size() > 0);

                    if (nextCommand != null) {
                        if (nextCommand.m_commandType == 8) {
                            if (nextCommand.m_fragmentsRemaining > 0) {
                                nextCommand = null;
                            } else {
                                // combine the payloads of all fragments into the first fragment's command
                                List fragments = new LinkedList();
                                long assembledLength = 0;
                                for(int i = nextCommand.m_startSequenceNumber; i < nextCommand.m_startSequenceNumber+nextCommand.m_fragmentCount; i++) {
                                    if(channel.containsReliableSequenceNumber(i)) {
                                        NCommand fragment = channel.fetchReliableSequenceNumber(i);
                                        fragments.add(fragment);
                                        assembledLength += fragment.m_payload.length;
                                    } else {
                                        try {
                                            throw new Exception("command.fragmentsRemaining was 0, but not all fragments are found to be combined!");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (assembledLength != nextCommand.m_totalLength) {
                                    if (debugOut.atLeast(DebugLevel.ERROR)) this.getListener().debugReturn(DebugLevel.ERROR, "Fragments of " + nextCommand + " do not add up to the total length. Received bytes: " + assembledLength);
                                    for (Object obj2 : fragments) {
                                        channel.getIncomingReliableCommandsList().remove(obj2);
                                    }
                                    channel.setIncomingReliableSequenceNumber(nextCommand.m_reliableSequenceNumber + nextCommand.m_fragmentCount - 1);
                                    nextCommand = null;
                                } else {
                                    byte[] fullPayload = new byte[nextCommand.m_totalLength];
                                    for (Object obj2 : fragments) {
                                        NCommand fragment = (NCommand) obj2;
                                        System.arraycopy(fragment.m_payload, 0, fullPayload, fragment.m_fragmentOffset, fragment.m_payload.length);
                                        channel.getIncomingReliableCommandsList().remove(fragment);
                                    }
                                    if (debugOut.atLeast(DebugLevel.ALL)) this.getListener().debugReturn(DebugLevel.ALL, "assembled fragmented payload from "+nextCommand.m_fragmentCount+" parts. Dispatching now.");
                                    nextCommand.m_payload = fullPayload;
                                    channel.setIncomingReliableSequenceNumber(nextCommand.m_reliableSequenceNumber + nextCommand.m_fragmentCount - 1);
                                }
                            }
                        } else {
                            // set incoming reliable sequence number here, to handle disconnects in callback
                            channel.setIncomingReliableSequenceNumber(nextCommand.m_reliableSequenceNumber);
                            channel.getIncomingReliableCommandsList().remove(0);
                        }
                        break;
                    }
                }
            }
        }

        // WE FOUND a command (reliable or very old unreliable) in above sections, so lets dispatch
        if (nextCommand != null && nextCommand.m_payload != null) {
            m_byteCountCurrentDispatch = nextCommand.m_size;	// statistics to measure how many bytes this operation uses in total when serialized
            if (this.deserializeMessageAndCallback(nextCommand.m_payload)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Analyzes incoming UDP packages and their commands. Executes ACKs directly, enqueues other commands for dispatch and ACKs reliable ones.
     */
    @Override
    void receiveIncomingCommands(byte[] inBuff)
    {
        // start of package receiving
        m_timestampOfLastReceive = this.getLocalMsTimestamp();

    	ByteBuffer inBuffer   = ByteBuffer.wrap(inBuff);
    	inBuffer.getShort(); // skip this
    	inBuffer.get(); // skip this
    	
    	int nrOfCommandsInPackage = inBuffer.get();

        int serverSentTime = inBuffer.getInt(); // 4 bytes
        int challenge = inBuffer.getInt(); // 4 bytes

        // size of the package header
        m_bytesIn += 12;

        if (this.getTrafficStatsEnabled()) {
            TrafficStatsIncoming.increaseTotalPacketCount();
            TrafficStatsIncoming.addTotalCommandsInPackets(nrOfCommandsInPackage);
        }

        m_serverSentTime = serverSentTime;

        if (nrOfCommandsInPackage > m_commandBufferSize) {
            enqueueDebugReturn(DebugLevel.ALL, "too many incoming commands in packet: "+nrOfCommandsInPackage+" > "+m_commandBufferSize);
        }
        
        if (challenge != this.m_challenge)
        {
            // packages with a wrong challenge are ignored
            if (this.m_peerConnectionState != ConnectionStateValue.Disconnected) {
                if (debugOut.atLeast(DebugLevel.ALL)) {
                	enqueueDebugReturn(DebugLevel.ALL, "Info: received package with wrong challenge. challenge in/out:" + challenge + "!=" + m_challenge + " Commands in it: " + nrOfCommandsInPackage);
                }
            }
        }
        else
        {

        	// update the last-received times for supervising that the server is connected
            timeInt = this.getLocalMsTimestamp() - timeBase;

            // LOOP, reading commands in package
            for (int index = 0; index < nrOfCommandsInPackage; index++)
            {
                final NCommand command = new NCommand(this, inBuffer);

                if(command.m_commandType != 1)
                {
                    enqueueActionForDispatch(new Runnable() { public void run() { executeCommand(command);	} } );
                }
                else
                {
                	executeCommand(command); // ACKs are executed right away
                }

                // save ACK in outgoing buffer, if needed.
                if ((command.m_commandFlags & 0x1) > 0)
                {
                    NCommand ack = NCommand.createAck(this, command, serverSentTime);
                    queueOutgoingAcknowledgement(ack);
                    if (this.getTrafficStatsEnabled()) {
                        TrafficStatsOutgoing.CountControlCommand(ack.m_size);
                    }
                }
            }
        }
    }


    /**
     * Executes incoming commands or sorts them according to their channel.
     */
    boolean executeCommand(NCommand command)
    {
        switch (command.m_commandType)
        {
            case 1:
                // acknowledgement (removes sent reliable commands from out-list)
                if (this.getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountControlCommand(command.m_size);
                }

                this.timeLastReceive = this.timeInt;
                m_lastRoundTripTime = timeInt - command.m_ackReceivedSentTime;

                NCommand sentCommand = removeSentReliableCommand(command.m_ackReceivedReliableSequenceNumber, command.m_commandChannelID);
                if (sentCommand != null) {
                    // the returned command is used to set the correct RTT
                    if (sentCommand.m_commandType == 12) {
                        if (m_lastRoundTripTime <= m_roundTripTime) {
                            // calculate initial serverTimeOffset
                            m_serverTimeOffset = m_serverSentTime + (m_lastRoundTripTime >> 1) - getLocalMsTimestamp();
                            m_serverTimeOffsetIsAvailable = true;
                        } else {
                            // the roundtrip was higher than expected: request the server time again.
                            this.fetchServerTimestamp();
                        }
                    } else {
                        updateRoundTripTimeAndVariance(m_lastRoundTripTime);

                        if (sentCommand.m_commandType == 4) {
                            // Disconnect was ACKed by the server
                            if (m_peerConnectionState == ConnectionStateValue.Disconnecting) {
                                if (debugOut.atLeast(DebugLevel.INFO)) enqueueDebugReturn(DebugLevel.INFO, "Received disconnect ACK by server");
                                enqueueActionForDispatch(new Runnable() { public void run() { m_rt.stopConnection(); } } );
                                break;
                            }
                        } else if (sentCommand.m_commandType == 2) {
                            m_roundTripTime = m_lastRoundTripTime;
                        }
                    }
                }
                break;

            case 2:
                if (this.getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountControlCommand(command.m_size);
                }
                break;

            case 3:
                // initialization response
                if (this.getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountControlCommand(command.m_size);
                }
                if (this.m_peerConnectionState == ConnectionStateValue.Connecting)
                {
                    NCommand nCmd = new NCommand(this, (byte) 6, INIT_BYTES, (byte) 0);
                    queueOutgoingReliableCommand(nCmd);
                    if (this.getTrafficStatsEnabled()) {
                        TrafficStatsOutgoing.CountControlCommand(nCmd.m_size);
                    }

                    this.m_peerConnectionState = ConnectionStateValue.Connected;
                }
                break;

            case 4:
                // disconnect
            	if (this.getTrafficStatsEnabled()) {
            		TrafficStatsIncoming.CountControlCommand(command.m_size);
            	}

            	StatusCode disReason = StatusCode.DisconnectByServer;
            	if (command.m_reservedByte == 1) {
            		disReason = StatusCode.DisconnectByServerLogic;
            	} else if (command.m_reservedByte == 3) {
            		disReason = StatusCode.DisconnectByServerUserLimit;
            	}

            	if (debugOut.atLeast(DebugLevel.INFO)) {
                    getListener().debugReturn(DebugLevel.INFO, "Server sent disconnect. PeerId: " + m_peerID + " RTT/Variance:" + m_roundTripTime + "/" + m_roundTripTimeVariance);
                }

            	getListener().onStatusChanged(disReason);
                m_rt.stopConnection();

            	return true;

            case 5:
                if (this.getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountControlCommand(command.m_size);
                }
                break;

            case 6:
                // reliable operation
            	if (this.getTrafficStatsEnabled()) {
            		TrafficStatsIncoming.CountReliableOpCommand(command.m_size);
            	}

                if (this.m_peerConnectionState == ConnectionStateValue.Connected) {
                    return queueIncomingCommand(command);
                }
                break;

            case 7:
                // unreliable operation
                if (this.getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountUnreliableOpCommand(command.m_size);
                }
                if (this.m_peerConnectionState == ConnectionStateValue.Connected) {
                    return queueIncomingCommand(command);
                }
                break;

            case 8:
                // fragment of a reliable operation
            	if (this.getTrafficStatsEnabled()) {
            		TrafficStatsIncoming.CountFragmentOpCommand(command.m_size);
            	}
                if (this.m_peerConnectionState == ConnectionStateValue.Connected) {
                    if (command.m_fragmentNumber > command.m_fragmentCount || command.m_fragmentOffset >= command.m_totalLength || command.m_fragmentOffset + command.m_payload.length > command.m_totalLength) {
                        if (debugOut.atLeast(DebugLevel.ERROR)) {
                            getListener().debugReturn(DebugLevel.ERROR, "Received fragment has bad size: "+ command);
                        }
                    } else {
                        boolean res = queueIncomingCommand(command);
                        if (res) {
                            EnetChannel channel = (EnetChannel)m_channels.get(command.m_commandChannelID);
                            synchronized (channel)
                            {
                                if (command.m_reliableSequenceNumber == command.m_startSequenceNumber)
                                {
                                    command.m_fragmentsRemaining--;
                                    for (Object queued : channel.getIncomingReliableCommandsList()) {
                                        if (command.m_fragmentsRemaining <= 0) {
                                            break;
                                        }
                                        NCommand other = (NCommand) queued;
                                        if (other != null
                                                && other.m_reliableSequenceNumber > command.m_startSequenceNumber
                                                && other.m_reliableSequenceNumber < command.m_startSequenceNumber + command.m_fragmentCount) {
                                            command.m_fragmentsRemaining--;
                                        }
                                    }
                                }
                                else {
                                    if (channel.containsReliableSequenceNumber(command.m_startSequenceNumber)) {
                                        channel.fetchReliableSequenceNumber(command.m_startSequenceNumber).m_fragmentsRemaining--;
                                    }
                                }
                            }
                        }
                        return res;
                    }
                }
                break;
        }

        return true;
    }


    /**
     * Put the incoming command into the reliable-commands queue
     * according to their channel. Is called from ExecuteCommand.
     */
    boolean queueIncomingCommand(NCommand command) {
        boolean commandIsInSequence = false;
        EnetChannel channel = (EnetChannel)m_channels.get(command.m_commandChannelID);
        if (channel == null) {
            if (debugOut.atLeast(DebugLevel.ERROR)) {
                this.getListener().debugReturn(DebugLevel.ERROR, "Received command for non-existing channel: " + command.m_commandChannelID);
            }
            commandIsInSequence = false;
        } else {
            synchronized (channel) {
                if (debugOut.atLeast(DebugLevel.ALL)) {
                    getListener().debugReturn(DebugLevel.ALL, "queueIncomingCommand( " + command + " )  -  incomingReliableSequenceNumber: " + channel.getIncomingReliableSequenceNumber());
                }
                // check/split by reliable or unreliable commands.
                if (command.m_commandFlags == 0x1) {
                    if (command.m_reliableSequenceNumber <= channel.getIncomingReliableSequenceNumber()) {
                        // command received is already done/past, discard.
                    	if (debugOut.atLeast(DebugLevel.INFO)) {
                    		getListener().debugReturn(DebugLevel.INFO, "incoming command " + command.toString() + " is old (not saving it). Dispatched incomingReliableSequenceNumber: " + channel.getIncomingReliableSequenceNumber());
                    	}
                        commandIsInSequence = false;
                    } else if (channel.containsReliableSequenceNumber(command.m_reliableSequenceNumber)) {
                        // m_incomingReliableCommandsList already contains one with that sequence number; discard
	                	if (debugOut.atLeast(DebugLevel.INFO)) {
	                		getListener().debugReturn(DebugLevel.INFO, "Info: command was received before! Old/New: "+channel.fetchReliableSequenceNumber(command.m_reliableSequenceNumber)+"/"+command + " inReliableSeq#: "+channel.getIncomingReliableSequenceNumber()+" first in queue: "+channel.getIncomingReliableCommandsList().toArray()[0]);
	                	}
	                    commandIsInSequence = false;
	                } else { // add to m_incomingReliableCommandsList
	                    if ((channel.getIncomingReliableCommandsList().size() >= m_warningSize) && (channel.getIncomingReliableCommandsList().size() % m_warningSize == 0)) {
	                        this.getListener().onStatusChanged(StatusCode.QueueIncomingReliableWarning);
	                    }
	                    channel.getIncomingReliableCommandsList().add(command);
	                    channel.m_incomingReliableCommandsListNeedsSort = true;
	                    commandIsInSequence = true;
	                }
	            } else if (command.m_commandFlags == 0x0) {
	                // unreliable
	                if (debugOut.atLeast(DebugLevel.ALL)) {
	                    getListener().debugReturn(DebugLevel.ALL, "unreliable. local: " + channel.getIncomingReliableSequenceNumber() + "/" + channel.getIncomingUnreliableSequenceNumber() + " incoming: " + command.m_reliableSequenceNumber + "/" + command.m_unreliableSequenceNumber);
	                }
	                if (command.m_reliableSequenceNumber < channel.getIncomingReliableSequenceNumber()) {
	                    if (debugOut.atLeast(DebugLevel.INFO)) {
	                    	this.getListener().debugReturn(DebugLevel.INFO, "incoming reliable-seq# < Dispatched-rel-seq#. not saved.");
	                    }
	                    commandIsInSequence = true;
	                } else if (command.m_unreliableSequenceNumber <= channel.getIncomingUnreliableSequenceNumber()) {
	                    if (debugOut.atLeast(DebugLevel.INFO)) {
	                        this.getListener().debugReturn(DebugLevel.INFO, "incoming unreliable-seq# < Dispatched-unrel-seq#. not saved.");
	                    }
	                    commandIsInSequence = true;
	                } else if (channel.containsUnreliableSequenceNumber(command.m_unreliableSequenceNumber)) {
	                    // the list already contains one with that sequence number; discard.
	                    if (debugOut.atLeast(DebugLevel.INFO)) {
	                        this.getListener().debugReturn(DebugLevel.INFO, "command was received before! Old/New: " + channel.fetchUnreliableSequenceNumber(command.m_unreliableSequenceNumber) + "/" + command);
	                    }
	                    commandIsInSequence = false;
	                } else {
	                    // add to m_incomingUnreliableCommandsList
	                    if ((channel.getIncomingUnreliableCommandsList().size() >= m_warningSize) && (channel.getIncomingUnreliableCommandsList().size() % m_warningSize == 0)) {
	                        this.getListener().onStatusChanged(StatusCode.QueueIncomingUnreliableWarning);
	                    }
	                    channel.getIncomingUnreliableCommandsList().add(command);
	                    channel.m_incomingUnreliableCommandsListNeedSort = true;
	                    commandIsInSequence = true;
	                }
	            } else { // was not 0 or 1 for unreliable/reliable
	                commandIsInSequence = false;
	            }
	        }
        }

        return commandIsInSequence;
    }

    /** Looks up the ACKd command in list of unacknowledged commands. */
    NCommand removeSentReliableCommand(int ackReceivedReliableSequenceNumber, int ackReceivedChannel) {
        NCommand command = null;

        synchronized (m_sentReliableCommands) {
            for(Object outstandingCommand : m_sentReliableCommands) {
                NCommand tmp = (NCommand)outstandingCommand;
                if (tmp != null && tmp.m_reliableSequenceNumber == ackReceivedReliableSequenceNumber && tmp.m_commandChannelID == ackReceivedChannel) {
                    command = tmp;
                    break;
                }
            }

            if (command != null) {
                m_sentReliableCommands.remove(command);
                if (m_sentReliableCommands.size() > 0) {
                    int timeSent = ((NCommand)m_sentReliableCommands.toArray()[0]).m_commandSentTime;
                    // the next point in time at which the oldest sent command times out
                    timeoutInt = timeSent + ((NCommand)m_sentReliableCommands.toArray()[0]).m_roundTripTimeout;
                }
            } else if (debugOut.value() >= DebugLevel.ALL.value()) {
                if (m_peerConnectionState != ConnectionStateValue.Connected && m_peerConnectionState != ConnectionStateValue.Disconnecting) {
                    this.getListener().debugReturn(DebugLevel.ALL, String.format("No sent command for ACK (Ch: %d Sq#: %d). PeerState: %s.", ackReceivedChannel, ackReceivedReliableSequenceNumber, m_peerConnectionState));
                }
            }
        }

        return command;
    }


    @Override
    byte[] serializeOperationToMessage(TypedHashMap parameters, byte operationCode, boolean encrypription, byte messageType) {
        byte[] ret = Protocol.serializeOperationRequest(parameters, operationCode);

        if (ret != null) {
            if (encrypription) {
                ret = m_cryptoProvider.encrypt(ret);
            }
            byte[] retMsg = new byte[messageHeader.length + ret.length];
            System.arraycopy(messageHeader, 0, retMsg, 0, messageHeader.length);
            System.arraycopy(ret, 0, retMsg, messageHeader.length, ret.length);

            // overwriting the initial header, when it is not the default byte (2).
            if (messageType != 2) {
                retMsg[messageHeader.length - 1] = messageType;
            }

            if (encrypription) {
                retMsg[messageHeader.length - 1] = (byte) (retMsg[messageHeader.length - 1] | 0x80);
            }

            ret = retMsg;
        } else {
            this.getListener().debugReturn(DebugLevel.ERROR, String.format("Error serializing operation! OpCode: %d Parameters: %s", operationCode, SupportClass.HashMapToString(parameters)));
        }

        return ret;
    }


    // toString debug util
    String commandListToString(NCommand[] NCommandArray)
    {
		String retV;
        if (debugOut.value() >= DebugLevel.ALL.value()) {
            StringBuilder sb = new StringBuilder();
            for (int index = 0; index < NCommandArray.length; index++) {
                sb.append (index + "=");
                sb.append (NCommandArray[index]);
                sb.append (" # " );
            }
            retV =  sb.toString();
        } else {
            retV = new String();
        }
        return retV;
    }
}
