package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.client.photon.enums.PeerStateValue;

import java.lang.reflect.Method;

/**
* This is the native Peer. Derive from this class.
*/
public abstract class PhotonPeer
{
    static short peerCount;

    /**
     * Guards peerBase.sendOutgoingCommands; connect, disconnect, stopThread and setSendingOnlyAcks
     * also hold it, so they wait for a running send to finish.
     */
    private Object SendOutgoingLockObject = new Object();

    /**
     * Guards peerBase.dispatchIncomingCommands. It is separate from the send lock, so one thread
     * can dispatch while another sends.
     */
    private Object DispatchLockObject = new Object();

    /**
     * Serializes opCustom enqueues only among themselves. It is independent of the send and
     * dispatch locks, so enqueueing does not wait for a send in progress.
     */
    private Object EnqueueLock = new Object();

    // the peer class - this implements the different connection protocols
    PeerBase peerBase;

    protected PhotonPeer(ConnectionProtocol usedProtocol)
    {
        // The protocol picks the peerBase implementation once; every accessor below delegates to
        // it.
        if (usedProtocol == ConnectionProtocol.Tcp)
        {
            this.peerBase = new TPeer();
            this.peerBase.usedProtocol = usedProtocol;
        }
        else if (usedProtocol == ConnectionProtocol.Udp)
        {
            this.peerBase = new EnetPeer();
            this.peerBase.usedProtocol = usedProtocol;
        }
    }

    /**
    * The byte count of the dispatch currently in progress.
    */
    public int getByteCountCurrentDispatch()
    {
        return peerBase.getByteCountCurrentDispatch();

    }

    /**
    * The quantity of outgoing bytes for the last operation sent.
    */
    public int getByteCountLastOperation()
    {
        return peerBase.getByteCountLastOperation();
    }

    /**
    * Gets the debug output detail of the managed PhotonPeer instance.
    */
    public DebugLevel getDebugOut()
    {
        return this.peerBase.debugOut;
    }

    /**
    * Sets the debug output detail of the managed PhotonPeer instance.
    */
    public void setDebugOut(DebugLevel value)
    {
        this.peerBase.debugOut = value;
    }

    public IPhotonPeerListener getListener()
    {
        return this.peerBase.getListener();
    }
    protected void setListener(IPhotonPeerListener value)
    {
        this.peerBase.setListener(value);
    }

    public long getBytesIn()
    {
        return this.peerBase.getBytesIn();
    }
    public long getBytesOut()
    {
        return this.peerBase.getBytesOut();
    }

    /**
    * Returns current TrafficStats.
    */
    public TrafficStatsGameLevel TrafficStatsGameLevel()
    {
        return this.peerBase.TrafficStatsGameLevel;
    }


    /**
    * If true, the PhotonPeer collects a set of statistics that can be helpful to debug an application's networking.
    */
    public Boolean getTrafficStatsEnabled()
    {
        return this.peerBase.getTrafficStatsEnabled();
    }

    public void setTrafficStatsEnabled(Boolean value)
    {
        this.peerBase.setTrafficStatsEnabled(value);
    }

    /**
    * If TrafficStatsEnabled is true this holds the milliSeconds value since start or reset.
    */
    public long TrafficStatsElapsedMs()
    {
        return this.peerBase.TrafficStatsEnabledTime();
    }

    /**
    * Enables TrafficStats and resets those values.
    */
    public void TrafficStatsReset()
    {
        this.peerBase.InitializeTrafficStats();
        // Initialize first and enable second, so collection starts from freshly reset counters.
        this.peerBase.setTrafficStatsEnabled(true);
    }

    /**
    * Returns a summarized traffic counter for all incoming messages.
    */
    public TrafficStats TrafficStatsIncoming()
    {
        return this.peerBase.TrafficStatsIncoming;
    }

    /**
    * Returns a summarized traffic counter for all outgoing messages.
    */
    public TrafficStats TrafficStatsOutgoing()
    {
        return this.peerBase.TrafficStatsOutgoing;
    }

    public PeerStateValue getPeerState()
    {
        // A connection that is up but whose application is not yet initialized reports
        // InitializingApplication before the generic mapping below is tried.
        if (this.peerBase.getPeerConnectionState() == ConnectionStateValue.Connected && !this.peerBase.isApplicationInitialized())
        {
            return PeerStateValue.InitializingApplication;
        }

        // Maps by numeric value(), not by name, so the two enums must keep matching numbers for
        // shared states.
        for (PeerStateValue value : PeerStateValue.values())
        {
            if (this.peerBase.getPeerConnectionState().value() == value.value())
            {
                return value;
            }
        }

        try
        {
            throw new Exception("Found ConnectionStateValue that doesn't contained in PeerStateValue!");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public String getPeerID()
    {
        return this.peerBase.getPeerIDString();
    }

    public int getCommandBufferSize()
    {
        return this.peerBase.m_commandBufferSize;
    }

    public void setCommandBufferSize(int value)
    {

    }

    public int getLimitOfUnreliableCommands()
    {
        return this.peerBase.m_limitOfUnreliableCommands;
    }

    public void setLimitOfUnreliableCommands(int value)
    {
        this.peerBase.m_limitOfUnreliableCommands = value;
    }

    /**
    * Count of enqueued incoming commands in the payload queue.
    */
    public int getQueuedIncomingCommands()
    {
        return this.peerBase.m_queuedIncomingCommandsCount;
    }

    /**
    * Gets the count of enqueued outgoing commands from the payload queue.
    */
    public int getQueuedOutgoingCommands()
    {
        return this.peerBase.m_queuedOutgoingCommandsCount;
    }

    /**
    * Count of channels, which there can be.
    */
    public byte getChannelCount()
    {
        return this.peerBase.m_channelCount;
    }
    public void setChannelCount(byte value)
    {
        if (value == 0 || getPeerState() != PeerStateValue.Disconnected)
        {
            try
            {
                throw new Exception("ChannelCount can only be set while disconnected and must be > 0.");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return;
        }

        this.peerBase.m_channelCount = value;
    }

    public int getWarningSize()
    {
        return this.peerBase.m_warningSize;
    }
    public void setWarningSize(int value)
    {
        this.peerBase.m_warningSize = value;
    }

    public int getSentCountAllowance()
    {
        return this.peerBase.m_sentCountAllowance;
    }
    public void setSentCountAllowance(int value)
    {
        this.peerBase.m_sentCountAllowance = value;
    }

    /**
    * Interval between pings in milliseconds.
    */
    public int getTimePingInterval()
    {
        return this.peerBase.m_timePingInterval;
    }
    public void setTimePingInterval(int value)
    {
        this.peerBase.m_timePingInterval = value;
    }

    /**
    * Disconnect timeout in milliseconds.
    */
    public int getDisconnectTimeout()
    {
        return this.peerBase.m_disconnectTimeout;
    }
    public void setDisconnectTimeout(int value)
    {
        this.peerBase.m_disconnectTimeout = value;
    }

    /**
    * Server time in milliseconds, calculated from the local time and the server time offset. 0 while no offset is available.
    */
    public int getServerTimeInMilliSeconds()
    {
        // Server time is the local timestamp plus the fetched offset, in int arithmetic. For
        // example, offset 5000 and local 1200 give 6200. Before fetchServerTimestamp has produced
        // an offset, the result is 0.
        return this.peerBase.m_serverTimeOffsetIsAvailable ? this.peerBase.m_serverTimeOffset + this.getLocalTimeInMilliSeconds() : 0;
    }

    /**
    * Returns current local time in milliseconds. Useful to sync up outgoing and incoming values.
    */
    public int getLocalTimeInMilliSeconds()
    {
        return this.peerBase.getLocalMsTimestamp();
    }

    /**
    * Gets the round trip time
    * in milliseconds specifing the number of milliseconds between send an acknowledge for a reliable command.
    */
    public int getRoundTripTime()
    {
        return this.peerBase.m_roundTripTime;
    }

    /**
    * Gets the round trip time variance
    * in milliseconds specifing RTT Variance.
    */
    public int getRoundTripTimeVariance()
    {
        return this.peerBase.m_roundTripTimeVariance;
    }

    /**
    * Gets the timestamp of last receive
    * in milliseconds.
    */
    public int getTimestampOfLastSocketReceive()
    {
        return this.peerBase.m_timestampOfLastReceive;
    }

    public String getServerAddress()
    {
        return this.peerBase.getServerAddress();
    }

    public ConnectionProtocol getUsedProtocol()
    {
        return this.peerBase.usedProtocol;
    }

    /**
    * Maximum transfer unit. Can only be set while disconnected; values below 520 are raised to 520.
    */
    public int getMaximumTransferUnit()
    {
        return this.peerBase.m_mtu;
    }

    public void setMaximumTransferUnit(int value)
    {
        if (getPeerState() != PeerStateValue.Disconnected)
        {
            try
            {
                throw new Exception("MaximumTransferUnit is only settable while disconnected. State: " + this.getPeerState());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return;
        }

        // The clamp applies only when the state check above has passed.
        if (value < 520)
        {
            value = 520;  // send buffer min is 520
        }
        this.peerBase.m_mtu = value;
    }

    public PhotonPeer(IPhotonPeerListener listener, ConnectionProtocol usedProtocol)
    {
        // Java requires this(...) to be the first statement, so peerBase is already built when the
        // null check throws.
        this(usedProtocol);
        if (listener == null)
        {
            throw new RuntimeException("listener cannot be null");
        }

        this.setListener(listener);
    }

    /**
    * Initializes a new instance of the PhotonPeer class using UDP. Uses given listener to dispatch events.
    */
    public PhotonPeer(IPhotonPeerListener listener)
    {
        // Protocol defaults to Udp, which builds an EnetPeer.
        this(listener, ConnectionProtocol.Udp);
    }

    public PhotonPeer(IPhotonPeerListener listener, boolean useTcp)
    {
        // true selects Tcp (TPeer), false selects Udp (EnetPeer).
        this(listener, useTcp ? ConnectionProtocol.Tcp : ConnectionProtocol.Udp);
    }

    /**
    * Opens a connection to the server specified in address.
    *
    * @param address
    * The address to connect to.
    *
    * @param clientID
    * This string is send to the server for identification.
    *
    * @return
    * False could mean invalid arguments (server address and or app name).
    * True means that the connection will be attempted.
    */
    public boolean connect(String address, String clientID)
    {
        // Both locks are always taken in the same order, Dispatch then SendOutgoing, here and in
        // the other connect, disconnect and stopThread. Any new method that needs both must keep
        // this order, or it can deadlock against these.
        synchronized (this.DispatchLockObject)
        {
            synchronized (this.SendOutgoingLockObject)
            {
                // Delegates with connect flags 0; use the three-argument overload for other flags.
                return this.peerBase.connect(address, clientID, (byte)0);
            }
        }
    }

    public boolean connect(String address, String clientID, byte connectFlags)
    {
        synchronized (this.DispatchLockObject)
        {
            synchronized (this.SendOutgoingLockObject)
            {
                return this.peerBase.connect(address, clientID, connectFlags);
            }
        }
    }

    /**
    * Close the connection to the server.
    */
    public void disconnect()
    {
        synchronized (this.DispatchLockObject)
        {
            synchronized (this.SendOutgoingLockObject)
            {
                this.peerBase.disconnect();
            }
        }
    }

    /**
    * Stops the client's active connection.
    */
    public void stopThread()
    {
        synchronized (this.DispatchLockObject)
        {
            synchronized (this.SendOutgoingLockObject)
            {
                this.peerBase.stopConnection();
            }
        }
    }

    /**
    * Requests the server timestamp, which is used to calculate server time from the client's local timestamp.
    */
    public void fetchServerTimestamp()
    {
        this.peerBase.fetchServerTimestamp();
    }

    public boolean isEncryptionAvailable()
    {
        return this.peerBase.isEncryptionAvailable();
    }

    public boolean isSendingOnlyAcks()
    {
        return this.peerBase.isSendingOnlyAcks();
    }

    public void setSendingOnlyAcks(boolean value)
    {
        // Holding the send lock means the flag never flips in the middle of a sendOutgoingCommands
        // call.
        synchronized (SendOutgoingLockObject)
        {
            this.peerBase.setSendingOnlyAcks(value);
        }
    }

    /**
    * Exchanges keys with server to establish an encrypted connection to the server.
    */
    public boolean establishEncryption()
    {
        return this.peerBase.exchangeKeysForEncryption();
    }

    /**
    * Executes incoming commands that are dispatched. Transmit everything outgoing. Must be called regularly.
    * It is also possible to loop over Dispatch or SendOutgoing only to do both various times.
    */
    public void service()
    {
        // Dispatches until peerBase reports nothing left, then sends once. Many incoming commands
        // therefore cost one send per service call.
        while (this.dispatchIncomingCommands()) // Dispatch all available incoming commands.
        {
        }

        this.sendOutgoingCommands(); // Send outgoing commands
    }

    /**
    * Sends outgoing commands. Needs to be called regularly (as often as possible).
    */
    public boolean sendOutgoingCommands()
    {
        // The stats call happens outside the lock, so it is counted even while another thread
        // holds the send lock.
        if (this.getTrafficStatsEnabled())
        {
            this.TrafficStatsGameLevel().SendOutgoingCommandsCalled();
        }

        synchronized (SendOutgoingLockObject)
        {
            return this.peerBase.sendOutgoingCommands();
        }
    }

    /**
    * Dispatches incoming commands. Needs to be called regularly (as often as possible).
    */
    public boolean dispatchIncomingCommands()
    {
        // Reset before dispatching, so getByteCountCurrentDispatch reports only what this call
        // dispatches, never a sum over earlier calls.
        this.peerBase.setByteCountCurrentDispatch(0);
        if (this.getTrafficStatsEnabled())
        {
            this.TrafficStatsGameLevel().DispatchIncomingCommandsCalled();
        }

        synchronized (DispatchLockObject)
        {
            return this.peerBase.dispatchIncomingCommands();
        }
    }

    public String VitalStatsToString(Boolean all)
    {
        // Returns a fixed hint instead of stats when no game-level stats object exists.
        if (TrafficStatsGameLevel() == null)
        {
            return "Stats not available. Use PhotonPeer.TrafficStatsEnabled.";
        }

        String stats;
        // all is a Boolean; passing null throws NullPointerException on unboxing.
        if (!all)
        {
            // Ms since last receive is local now minus last receive time, e.g. 10500 - 10200 =
            // 300. Elapsed seconds use integer division, so 2999 ms prints as 2sec.
            stats = "Rtt(variance): " + this.getRoundTripTime() + "(" + this.getRoundTripTimeVariance() + ").\n Ms since last receive: " + (this.peerBase.getLocalMsTimestamp() - this.getTimestampOfLastSocketReceive()) + ".\n Stats elapsed: " + this.TrafficStatsElapsedMs() / 1000 + "sec.\n" + TrafficStatsGameLevel().ToStringVitalStats();
        }
        else
        {
            stats = "Rtt(variance): " + this.getRoundTripTime() + "(" + this.getRoundTripTimeVariance() + ").\nMs since last receive:" + (this.peerBase.getLocalMsTimestamp() - this.getTimestampOfLastSocketReceive()) + ".\nStats elapsed:\n" + this.TrafficStatsGameLevel().ToStringVitalStats() + "\n" + this.TrafficStatsIncoming().ToString() + "\n" + this.TrafficStatsOutgoing().ToString() + "\nTrafficStats active: " + this.TrafficStatsElapsedMs() / 1000 + "sec. ";
        }

        return stats;
    }

    /**
    * Enqueues a custom operation with the given parameters on channel 0, unencrypted.
    */
    public boolean opCustom(byte operationCode, TypedHashMap parameters, boolean sendReliable)
    {
        return this.opCustom(operationCode, parameters, sendReliable, (byte)0);
    }

    /**
    * Enqueues a custom operation with the given parameters on the given channel, unencrypted.
    */
    public boolean opCustom(byte operationCode, TypedHashMap parameters, boolean sendReliable, byte channelID)
    {
        // Passes encrypt as false, so this overload needs no encryption check.
        synchronized (EnqueueLock)
        {
            return this.peerBase.enqueueOperation(parameters, operationCode, sendReliable, channelID, false);
        }

    }
    /**
    * Enqueues a custom operation with the given parameters. Encryption requires an established key exchange.
    */
    public boolean opCustom(byte operationCode, TypedHashMap parameters, boolean sendReliable, byte channelID, boolean encrypt)
    {
        // Checked before taking the lock, so a rejected encrypted request never reaches the queue.
        if (encrypt && !isEncryptionAvailable())
        {
            throw new IllegalArgumentException("Can't use encryption yet. Exchange keys first.");
        }

        synchronized (EnqueueLock)
        {
            return this.peerBase.enqueueOperation(parameters, operationCode, sendReliable, channelID, encrypt);
        }
    }

    public boolean opCustom(OperationRequest operationRequest, boolean sendReliable, byte channelID, boolean encrypt)
    {
        // Same precondition as the overload above: encryption needs a finished key exchange,
        // otherwise the call throws and nothing is enqueued.
        if (encrypt && !isEncryptionAvailable())
        {
            throw new IllegalArgumentException("Can't use encryption yet. Exchange keys first.");
        }

        synchronized (EnqueueLock)
        {
            // operationRequest is read inside the lock; a null request throws NullPointerException
            // there.
            return this.peerBase.enqueueOperation(operationRequest.Parameters, operationRequest.OperationCode, sendReliable, channelID, encrypt);
        }

    }
    public static boolean registerType(Class customType, byte typedCode, Method delgate, Method instance)
    {
        return Protocol.tryRegisterType(customType, typedCode, delgate, instance);
    }
}
