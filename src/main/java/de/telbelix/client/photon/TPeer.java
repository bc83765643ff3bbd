package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * TCP implementation of PeerBase.
 * 
 */
class TPeer extends PeerBase
{
	/**
	 * Prefix of every operation message: index 1 receives the total message length, index 5 the
	 * channel, index 6 the reliable flag, and the last index the message type.
	 */
	static final byte[] tcpHead = new byte[]{ (byte) 251, 0, 0, 0, 0, 0, 0, (byte) 243, 2};
	
	TConnect rt;
	/**
	 * Holds complete byte arrays in send order. Proxy init and init are added here before any
	 * operation.
	 */
	List outgoingOpList = new LinkedList();
	List incomingList = new LinkedList();

	private int lastPingResult;
	/**
	 * Bytes 1 to 4 receive the local timestamp on each send. The same array is reused for every
	 * ping.
	 */
	private byte[] pingRequest = new byte[]{ (byte) 240, 0, 0, 0, 0 };
	static final byte[] messageHeader = tcpHead;
	
	private byte proxyNodeId = 0;
	
	@Override
	public int getQueuedIncomingCommandsCount() {
		return incomingList.size();
	}


	@Override
	public int getQueuedOutgoingCommandsCount() {
		return outgoingOpList.size();
	}
	public byte getProxyNodeId() {
		return proxyNodeId;
	}
	/**
	 * Initializes state variables of this instance.
	 */
	TPeer() 
	{
		super();
		m_peerCount++;
		initOnce();
	}
	
	/**
	 * Creates a peer that reports to the given listener.
	 */
	TPeer(IPhotonPeerListener listener) 
	{
		this();
		setListener(listener);
	}

	
	/**
	 * Used internally to open the TCP connection and queue the init messages.
	 */
	@Override
	boolean connect(String m_serverAddress, String initString, byte proxyNodeId)
	{
		boolean ok = false;
		
		// Only a fully disconnected peer may connect. In any other state it logs a warning and
		// returns false.
		if (m_peerConnectionState != ConnectionStateValue.Disconnected)
		{
			getListener().debugReturn(DebugLevel.WARNING, "Connect() can't be called if peer is not Disconnected. Not connecting.");
		}
		else
		{
            if (debugOut.value() >= DebugLevel.ALL.value())
			{
				getListener().debugReturn(DebugLevel.ALL, "Connect()");
			}
            
			this.m_serverAddress = m_serverAddress;
			this.proxyNodeId = proxyNodeId;
			initPeerBase();

            if (initString == null)
            {
                initString = "Lite";
            }
			
			// add APP ID
			for (int i = 0; i < 32; i++)
			{
				// Bytes 9 to 40 carry the init string. Longer strings are cut at 32 bytes and
				// shorter ones are padded with zeros.
				INIT_BYTES[i + 9] = i < initString.length() ? initString.getBytes()[i] : 0;
			}
			
            this.rt = new TConnect(this, m_serverAddress);
            // The state is Connecting before startConnection runs. If the start fails, the state
            // goes back to Disconnected.
            m_peerConnectionState = ConnectionStateValue.Connecting;
            
            if (!this.rt.startConnection())
            {
                m_peerConnectionState = ConnectionStateValue.Disconnected;
            }
            else
            {
                this.setConnectionTime(System.currentTimeMillis());
                ok = true;
                if (getTrafficStatsEnabled())
                {
                    TrafficStatsOutgoing.addControlCommandBytes(44); 
                    TrafficStatsOutgoing.increaseControlCommandCount();
                }
                m_peerConnectionState = ConnectionStateValue.Connecting;
                
                // The proxy init is queued before the init, so it is the first message sent when a
                // proxy node is set.
                enqueueProxyInit();
                enqueueInit();
            }
		} 
		return ok; 
	}
	
	private void enqueueProxyInit() {
		// A node id of 0 means no proxy, and then no proxy init is queued.
		if (proxyNodeId != 0) {
			byte[] proxyInit = new byte[] { (byte)0xF1, proxyNodeId };
			outgoingOpList.add(proxyInit);
		}
	}
	
	private void enqueueInit()
	{
		ByteArrayOutputStream initStream = new ByteArrayOutputStream(0);
		// The 7-byte head is followed by INIT_BYTES. enqueueMessageAsPayload later writes index 5
		// (channel 0) and index 6 (reliable).
		byte[] head = new byte[] { (byte) 251, 0, 0, 0, 0, 0, (byte) 1 };
		
		// total length of the init message
		SupportClass.NumberToByteArray(head, 1, head.length + INIT_BYTES.length);

		try
		{
			initStream.write( head );
			initStream.write( INIT_BYTES );
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
		}

		byte[] message = initStream.toByteArray();
		
		if (getTrafficStatsEnabled())
			TrafficStatsOutgoing.CountControlCommand(message.length);
		
		enqueueMessageAsPayload(true, message, (byte) 0);
	}

	
	/**
	 * Sets the state to Disconnecting, drops queued outgoing messages and stops the connection.
	 */
	@Override
	void disconnect() 
	{

		// Setting Disconnecting makes repeated calls do nothing until disconnected() resets the
		// state.
		if ((m_peerConnectionState != ConnectionStateValue.Disconnected) && (m_peerConnectionState != ConnectionStateValue.Disconnecting))
		{
	        if (debugOut.value() >= DebugLevel.ALL.value())
	        {
	        	getListener().debugReturn(DebugLevel.ALL, "Disconnect()");
	        }
	        
            m_peerConnectionState = ConnectionStateValue.Disconnecting; 
            
            // Messages not yet sent are dropped, not flushed, before the connection stops.
            outgoingOpList.clear();
            rt.stopConnection();
		}
	}

	void disconnected() 
	{
		// This replaces both queues with new lists, so anything still queued is discarded.
		initPeerBase();
        getListener().onStatusChanged(StatusCode.Disconnect);
	}

	@Override
	void stopConnection()
	{
        rt.stopConnection();
	}
	
	/**
     *  Creates a message to send out to PhotonServer by serializing an operation request.
     * 
     *  @param parameters Parameters of the operation to serialize.
     *  @param operationCode Code for operation to send to the server.
     *  @param encrypt Should the message be encrypted or not (this uses the type of encryption that was selected when you first connected to the server).
     *  @param messageType The QoS to use for this message.
     * 
     *  @see PeerBase#serializeOperationToMessage
     */
	@Override
    byte[] serializeOperationToMessage(TypedHashMap parameters, byte operationCode, boolean encrypt, byte messageType)
    {
        byte[] message;

        byte[] payload = Protocol.serializeOperationRequest(parameters, operationCode);
        if (payload != null)
        {
        	if (encrypt)
                payload = m_cryptoProvider.encrypt(payload);
        	
        	// Example: a 20-byte payload gives a 29-byte message, and 29 is written at index 1
        	// below.
        	message = new byte[messageHeader.length + payload.length];
        	System.arraycopy(messageHeader, 0, message, 0, messageHeader.length);
        	System.arraycopy(payload, 0, message, messageHeader.length, payload.length);
        	
            // tcpHead already ends in 2, so only other types need to be written.
            if (messageType != 2)
                message[messageHeader.length-1] = (byte)messageType;

            // The high bit marks encryption. Type 3 encrypted gives 3 | 0x80 = 0x83.
            if (encrypt)
                message[messageHeader.length-1] |= 1<<7;
            
            //write size in message
            SupportClass.NumberToByteArray(message, 1, message.length);
        }
        else
        {
        	getListener().debugReturn(DebugLevel.ERROR, String.format("Error serializing operation! OpCode: %s Parameters: %s", operationCode, SupportClass.HashMapToString(parameters)));
        	message = null;
        }
        
        return message;
    }
	

	/**
	 * Sets channel and reliability flag in the message header and queues the message for sending.
	 */
	boolean enqueueMessageAsPayload(boolean reliable, byte[] message, byte channelNumber)
	{
		boolean processImmediately = false;

		if (message != null)
		{
			// This overwrites header bytes, so the message must be at least 7 bytes long.
			message[5] = channelNumber;
			message[6] = (byte)(reliable ? 1 : 0);

			outgoingOpList.add(message);

			// The warning fires at every multiple of m_warningSize, for example 100, 200 and so
			// on. m_warningSize must not be 0.
			if (outgoingOpList.size() % m_warningSize == 0)
			{
				getListener().onStatusChanged(StatusCode.QueueOutgoingReliableWarning);
			}
			
			// This is true only when a message was queued. A null message from failed
			// serialization gives false.
			processImmediately = true;
        	m_byteCountLastOperation = message.length;
        	
        	if (getTrafficStatsEnabled())
            {	
        		if (reliable)
        			TrafficStatsOutgoing.CountReliableOpCommand(message.length);
        		else
        			TrafficStatsOutgoing.CountUnreliableOpCommand(message.length);

        		TrafficStatsGameLevel.CountOperation(message.length);
            }
		}

		return processImmediately;
	}

  /**
  *  Creates a message to send out to PhotonServer by serializing an operation request and queues it.
  *  The Enqueue in the name is actually "send later": queued messages go out in sendOutgoingCommands().
  * 
  *  @param customOpParameters Parameters of the operation to serialize.
  *  @param operationCode Code for operation to send to the server.
  *  @param reliable If this operation has to arrive or if it doesn't matter (plus this determines how it gets send).
  *  @param channelNumber Aka channel. Also limited by server and client.
  *  @param encrypt Does this operation go out encrypted or plain?
  *  @param messageType The QoS to use for this message.
  * 
  *  @see PeerBase#serializeOperationToMessage
  */
  @Override
  boolean enqueueOperation(TypedHashMap customOpParameters, byte operationCode, boolean reliable, byte channelNumber, boolean encrypt, byte messageType)
  {
	  boolean processImmediately = false;
	  // Operations are only queued while Connected and for a channel below m_channelCount.
	  // Otherwise the listener gets SendError.
	  if (m_peerConnectionState != ConnectionStateValue.Connected)
      {
          if (debugOut.value() >= DebugLevel.ERROR.value())
          {
              getListener().debugReturn(DebugLevel.ERROR, "Cannot send op: " + (operationCode & 0xff) + ". Not connected. PeerState: " + m_peerConnectionState);
          }

          getListener().onStatusChanged(StatusCode.SendError);
      }
      else if (channelNumber >= m_channelCount)
      {
          if (debugOut.value() >= DebugLevel.ERROR.value())
          {
              getListener().debugReturn(DebugLevel.ERROR, "Cannot send op: Selected channel (" + channelNumber + ")>= channelCount (" + m_channelCount + ").");
          }

          getListener().onStatusChanged(StatusCode.SendError);
      }
      else
      {
          //Serialize
          byte[] message = serializeOperationToMessage(customOpParameters, operationCode, encrypt, messageType);

          //enqueue
          processImmediately = this.enqueueMessageAsPayload(reliable, message, channelNumber);
      }
      
      return processImmediately;
  }
  
    @Override
    void initPeerBase()
    {
        super.initPeerBase();
        outgoingOpList = new LinkedList();
        incomingList = new LinkedList();
    }

	/**
	 * Sends outgoing commands.
	 */
	@Override
	boolean sendOutgoingCommands() 
	{
        // only send while not disconnected and the connection is running
        if (m_peerConnectionState != ConnectionStateValue.Disconnected && rt.isRunning())
        {
            //send ping
            if (m_peerConnectionState == ConnectionStateValue.Connected && (getLocalMsTimestamp() - lastPingResult > m_timePingInterval))
            {
                sendPing();
            }

            if (outgoingOpList.size() > 0)
            {
                // The queue is swapped before sending, so messages queued during the loop go out
                // on the next call.
                List currentOpList = outgoingOpList;
                outgoingOpList = new LinkedList();
                for (int j = 0; j < currentOpList.size(); j++)
                {
                    // send operations
                    sendData(((byte[]) currentOpList.toArray()[j]));
                }
            }
        }

		// always false: all queued operations were sent
		return false;
	}

	/**
	 * Sends a ping so the server time offset gets calculated anew.
     * Reports SendError if the peer is not connected.
	 */
	@Override
	void fetchServerTimestamp()
	{
		if (m_peerConnectionState != ConnectionStateValue.Connected)
		{
		    if (debugOut.value() >= DebugLevel.INFO.value())
            {
			    getListener().debugReturn(DebugLevel.INFO, "FetchServerTimestamp() was skipped, as the client is not connected. Current ConnectionState: " + m_peerConnectionState);
            }

            getListener().onStatusChanged(StatusCode.SendError);
		}
		else
		{
			// Clearing the flag after the ping lets the next ping result in readPingResult
			// recompute the offset.
			sendPing();

            // m_serverTimeOffsetIsAvailable is only true after a "SendPing() result" is received
            m_serverTimeOffsetIsAvailable = false;
		}
	}
	private void sendPing()
	{
        SupportClass.NumberToByteArray(pingRequest, 1, getLocalMsTimestamp());
        // Despite the name, this holds the time the last ping was sent. The ping interval in
        // sendOutgoingCommands is measured from it.
        lastPingResult = getLocalMsTimestamp();
    if(getTrafficStatsEnabled()) TrafficStatsOutgoing.CountControlCommand(pingRequest.length);
		sendData(pingRequest);
	}

    /**
     * 
     * Sends raw data over the TCP connection.
     * 
     * @param data The data to send
     */
	void sendData(byte[] data)
	{
		try 
		{
	        m_bytesOut+=data.length;
            
            if (getTrafficStatsEnabled())
            {
                TrafficStatsOutgoing.increaseTotalPacketCount();
                TrafficStatsOutgoing.addTotalCommandsInPackets(1);
            }
            
			rt.sendTcp(data);
		} 
		catch (IOException e) 
		{
			if(debugOut.value() >= DebugLevel.ERROR.value()) 
			{
                getListener().debugReturn(DebugLevel.ERROR, e.toString());
			}
			SupportClass.WriteStackTrace(e, System.err );
		}
		
	}

	
	/**
     * 
     * Runs queued internal actions, then dispatches one received message.
     * 
	 * @return false if no message was waiting, else the result of the dispatch
     */
	@Override
	boolean dispatchIncomingCommands() 
	{
		// execute internal actionQueue before dispatching to client
        synchronized (this.m_actionQueue)
        {
            Runnable action;
            // Queued actions run before any message is dispatched, so callbacks queued on receipt
            // reach the listener first.
            while ((action = (Runnable)m_actionQueue.poll()) != null)
            {
                action.run();
            }        	
        }
        
		byte[] message;
        // The receive path adds to incomingList under the same lock.
        synchronized(incomingList) // Synchronize
        {
        	if (incomingList.size() > 0)
        	{
                message = (byte[]) incomingList.remove(0);
        	}
    		else
    		{
        		return false;
    		}
        }
        m_byteCountCurrentDispatch = 3+message.length;

		return deserializeMessageAndCallback(message); 
	}

	/**
	 * receive the packet
	 * 
	 * @param inBuff the received message
	 */
	@Override
	void receiveIncomingCommands(byte[] inBuff)
	{
		if (inBuff == null)
		{
		    if (debugOut.value() >= DebugLevel.ERROR.value())
            {
			    enqueueDebugReturn(DebugLevel.ERROR, "checkAndQueueIncomingCommands() inBuff: null");
            }

			return;
		}
		
        m_timestampOfLastReceive = getLocalMsTimestamp();

        m_bytesIn+=inBuff.length+7; 
		
		if(getTrafficStatsEnabled()) 
		{
            TrafficStatsIncoming.increaseTotalPacketCount();
            TrafficStatsIncoming.increaseTotalCommandsInPackets();
		}
		
		// Only first bytes 243 and 244 are queued for dispatch. 240 is handled at once as a ping
		// result, and anything else is only logged.
		if (inBuff[0] == (byte) 243 || inBuff[0] == (byte) 244) 
		{ 
			synchronized(incomingList) 
			{
				incomingList.add(inBuff);
				if ((incomingList.size() % m_warningSize) == 0) {
					enqueueStatusCallback(StatusCode.QueueIncomingReliableWarning);
				}
			}
		}
		else 
		{
			if (inBuff[0] == (byte) 240) 
			{
                readPingResult(inBuff);
			}
			else 
			{
				if (debugOut.value() >= DebugLevel.ERROR.value())
				{
					enqueueDebugReturn(DebugLevel.ERROR, "receiveIncomingCommands() MagicNumber should be 0xF0, 0xF3 or 0xF4. Is: " +  inBuff[0]);
				}
			}
		}
	}
	
	void receiveProxyResponse(byte response) {
		// Only response 0 keeps the connection. Every other value reports a status and then resets
		// the peer through disconnected().
		switch (response) {
			case 0:
		        getListener().onStatusChanged(StatusCode.TcpRouterResponseOk);
		        break;
		    case 1:
		        getListener().onStatusChanged(StatusCode.TcpRouterResponseNodeIdUnknown);
		        disconnected();
		        break;
		    case 2:
		        getListener().onStatusChanged(StatusCode.TcpRouterResponseEndpointUnknown);
		        disconnected();
		        break;
		    case 16:
		        getListener().onStatusChanged(StatusCode.TcpRouterResponseNodeNotReady);
		        disconnected();
		        break;
		    default:
		        getListener().debugReturn(DebugLevel.ERROR, String.format("ERROR: Unknown Proxy-Response: %s", response));
		        disconnected();
		        break;
		}
	}


    /**
     * calculates the round-trip time based on a received ping result
     * 
     * @param inBuff the ping result message
     */
	private void readPingResult(byte[] inBuff)
	{
		// This reads bytes 1 to 8: the server timestamp, then the local timestamp that the ping
		// carried.
		ByteBuffer b = ByteBuffer.wrap(inBuff, 1, 8);
		int serverTimestamp = b.getInt();
		int localTimestamp = b.getInt();
		// Example: sent at 1000 and received at 1080 gives a round-trip time of 80.
		m_lastRoundTripTime = getLocalMsTimestamp() - localTimestamp;
		
		if (!m_serverTimeOffsetIsAvailable)
		{
			// The first sample after a reset seeds the average before the variance update.
			m_roundTripTime = m_lastRoundTripTime;
		}
		
		updateRoundTripTimeAndVariance(m_lastRoundTripTime);

		if (!m_serverTimeOffsetIsAvailable)
		{
			// Half the round-trip time is added to the server time. Example: 40 + 5040 - 1080 =
			// 4000.
			m_serverTimeOffset = (m_lastRoundTripTime >> 1) + serverTimestamp - getLocalMsTimestamp();
			m_serverTimeOffsetIsAvailable = true;
		}
	}




}
