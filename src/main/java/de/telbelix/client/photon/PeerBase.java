/*
 * Abstract base for a client peer that keeps connection state, byte counters, round-trip
 * estimates, key-exchange state and a queue of deferred listener callbacks, while subclasses
 * supply the transport through the abstract connect, send, receive and dispatch methods. Incoming
 * message bytes go to deserializeMessageAndCallback, which reads a two-byte header, decrypts the
 * body when flagged and then either calls the listener at once or queues a Runnable. Debug and
 * status notices are always queued on m_actionQueue rather than delivered directly. Encryption
 * starts with exchangeKeysForEncryption and is completed when the matching response reaches
 * deriveSharedKey, and initPeerBase resets per-connection state before reuse.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public abstract class PeerBase {

	static short m_peerCount;

	public TrafficStats TrafficStatsIncoming;

	public TrafficStats TrafficStatsOutgoing;
	public TrafficStatsGameLevel TrafficStatsGameLevel;

	/**
	 * Boxed flag, so passing null to setTrafficStatsEnabled throws NullPointerException when it is
	 * unboxed in the if test.
	 */
	private Boolean TrafficStatsEnabled = false;

	abstract boolean connect(String ipport, String appName, byte channelCount);

	abstract void disconnect();

	abstract void stopConnection();

	abstract void receiveIncomingCommands(byte[] inPacket);

	abstract boolean sendOutgoingCommands();

	abstract boolean dispatchIncomingCommands();

	abstract byte[] serializeOperationToMessage(TypedHashMap<Byte, Object> parameters, byte operationCode, boolean encrypt,
			byte channelId);

	abstract void fetchServerTimestamp();

	abstract boolean enqueueOperation(TypedHashMap<Byte, Object> parameters, byte operationCode, boolean encrypt, byte channelId,
			boolean reliable, byte messageType);

	int timeInt;
	int timeoutInt;
	int timeBase;
	int timeLastReceive;
	long m_connectionTime;
	boolean m_applicationIsInitialized;

	String m_serverAddress;
	ConnectionProtocol usedProtocol = ConnectionProtocol.Tcp;
	DebugLevel debugOut = DebugLevel.ERROR;
	public int trafficPackageHeaderSize;
	int m_byteCountCurrentDispatch;
	int m_byteCountLastOperation;
	long m_bytesIn;
	long m_bytesOut;
	/**
	 * Raw queue of Runnable callbacks, guarded by synchronizing on the queue itself in every
	 * enqueue method shown here.
	 */
	final Queue m_actionQueue = new LinkedList();
	IPhotonPeerListener m_listener;
	short m_peerID = -1;
	ConnectionStateValue m_peerConnectionState = ConnectionStateValue.Disconnected;
	int m_queuedIncomingCommandsCount;
	int m_queuedOutgoingCommandsCount;
	protected boolean m_sendingOnlyAcks;
	int m_timeBase;
	int m_timestampOfLastReceive;
	int m_serverTimeOffset;
	boolean m_serverTimeOffsetIsAvailable;
	int m_commandBufferSize = 100;
	int m_warningSize = 100;
	int m_sentCountAllowance = 5;
	int m_timePingInterval = 1000;
	byte m_channelCount = 2;
	int m_limitOfUnreliableCommands;

	public Boolean getTrafficStatsEnabled() {
		return TrafficStatsEnabled;
	}

	/**
	 * Returns 0 until traffic stats have been enabled at least once, because the stopwatch is only
	 * created on the first enable.
	 */
	public long TrafficStatsEnabledTime() {
		if(trafficStatsStopwatch!=null) {
			return trafficStatsStopwatch.getElapsedTime();
		}else {
			return 0;
		}
	}

	int m_disconnectTimeout = 10000;
	private StopWatch trafficStatsStopwatch;

	/**
	 * The first enable lazily builds the counters and stopwatch; later enables restart the same
	 * stopwatch, and disabling stops it without discarding the counters.
	 */
	public void setTrafficStatsEnabled(Boolean value) {
		TrafficStatsEnabled = value;
		if(value) {
			if(trafficStatsStopwatch == null) {
				InitializeTrafficStats();
			}
			trafficStatsStopwatch.start();
		}else if(trafficStatsStopwatch != null) {
			trafficStatsStopwatch.stop();
		}
	}
	
	
	/**
	 * Replaces all three counter objects and the stopwatch, so calling it again discards collected
	 * statistics; the header size is read at the moment of creation.
	 */
	public void InitializeTrafficStats() {
		TrafficStatsIncoming = new TrafficStats(getTrafficPackageHeaderSize());
		TrafficStatsOutgoing = new TrafficStats(getTrafficPackageHeaderSize());
		TrafficStatsGameLevel = new TrafficStatsGameLevel();
		trafficStatsStopwatch = new StopWatch();
	}

	public int getTrafficPackageHeaderSize() {
		return trafficPackageHeaderSize;
	}

	public void setTrafficPackageHeaderSize(int trafficPackageHeaderSize) {
	}

	public int getByteCountLastOperation() {
		return m_byteCountLastOperation;
	}

	public int getByteCountCurrentDispatch() {
		return m_byteCountCurrentDispatch;
	}

	public void setByteCountCurrentDispatch(int value) {
		m_byteCountCurrentDispatch = value;
	}

	public String getServerAddress() {
		return m_serverAddress;
	}

	public void setServerAddress(String address) {
		m_serverAddress = address;
	}

	public IPhotonPeerListener getListener() {
		return m_listener;
	}

	public void setListener(IPhotonPeerListener value) {
		m_listener = value;
	}

	public ConnectionStateValue getPeerConnectionState() {
		return m_peerConnectionState;
	}

	public byte getChannelCount() {
		return m_channelCount;
	}

	protected void setConnectionTime(long value) {
		m_connectionTime = value;
	}

	public long getBytesIn() {
		return m_bytesIn;
	}

	public long getBytesOut() {
		return m_bytesOut;
	}

	public int getQueuedIncomingCommandsCount() {
		return m_queuedIncomingCommandsCount;
	}

	public int getQueuedOutgoingCommandsCount() {
		return m_queuedOutgoingCommandsCount;
	}

	public String getPeerIDString() {
		return String.valueOf(this.m_peerID);
	}

	/**
	 * Fills only the first nine of the 41 bytes; the remaining bytes keep their default of zero.
	 */
	void initOnce() {
		INIT_BYTES[0] = -13;
		INIT_BYTES[1] = 0;
		INIT_BYTES[2] = 1;
		INIT_BYTES[3] = 6;
		INIT_BYTES[4] = 1;
		INIT_BYTES[5] = 3;
		INIT_BYTES[6] = 0;
		INIT_BYTES[7] = 1;
		INIT_BYTES[8] = 7;
	}

	byte[] INIT_BYTES = new byte[41];
	final int ENET_PEER_PACKET_LOSS_SCALE = 65536;

	int m_lowestRoundTripTime;
	int m_lastRoundTripTimeVariance;
	int m_packetThrottleInterval;
	int m_roundTripTime;
	int m_lastRoundTripTime;
	int m_highestRoundTripTimeVariance;
	int m_roundTripTimeVariance;
	final int ENET_PEER_DEFAULT_ROUND_TRIP_TIME = 300;
	final int ENET_PEER_PACKET_THROTTLE_INTERVAL = 5000;
	public DiffieHellmanCryptoProvider m_cryptoProvider;
	boolean m_encryptionAvailable;
	final Object m_sendOutgoingLockObject = new Object();

	/**
	 * Convenience overload that forwards its arguments in the order shown and fixes the message
	 * type to 2.
	 */
	boolean enqueueOperation(TypedHashMap<Byte, Object> opParameters, byte operationCode, boolean sendReliable, byte channelId,
			boolean encrypt) {
		return enqueueOperation(opParameters, operationCode, sendReliable, channelId, encrypt, (byte) 2);
	}

	/**
	 * Milliseconds since m_connectionTime, narrowed to int, so the value wraps after roughly 24.8
	 * days of uptime.
	 */
	int getLocalMsTimestamp() {
		return (int) (System.currentTimeMillis() - m_connectionTime);
	}

	/**
	 * Promotes the state only from Connecting, so a call in any other state leaves the state
	 * unchanged but still marks the application initialized and notifies the listener directly,
	 * which must therefore be set.
	 */
	void initCallback() {
		if (m_peerConnectionState == ConnectionStateValue.Connecting) {
			m_peerConnectionState = ConnectionStateValue.Connected;
		}

		m_applicationIsInitialized = true;
		fetchServerTimestamp();
		getListener().onStatusChanged(StatusCode.Connect);
	}

	public boolean isApplicationInitialized() {
		return m_applicationIsInitialized;
	}

	int m_mtu = 1200;

	public boolean isEncryptionAvailable() {
		return m_encryptionAvailable;
	}

	public boolean isSendingOnlyAcks() {
		return m_sendingOnlyAcks;
	}

	public void setSendingOnlyAcks(boolean value) {
		synchronized (m_sendOutgoingLockObject) {
			m_sendingOnlyAcks = value;
		}
	}

	/**
	 * Clears m_encryptionAvailable first so no traffic is treated as encrypted until the server's
	 * reply has been processed; each call creates a fresh key pair.
	 */
	boolean exchangeKeysForEncryption() {
		m_encryptionAvailable = false;
		m_cryptoProvider = new DiffieHellmanCryptoProvider();
		TypedHashMap<Byte, Object> dict = new TypedHashMap<Byte, Object>(Byte.class, Object.class, 1);
		Byte[] clientKey = m_cryptoProvider.publicKeyArray();
		// parameter 1 carries the client's public key
		dict.put((byte) 1, clientKey);

		// operation 0 is the key exchange, sent as message type 6
		return enqueueOperation(dict, (byte) 0, true, (byte) 0, false, (byte) 6);
	}

	/**
	 * Called when a type-7 response carries operation code 0; every path ends in exactly one
	 * queued status callback, either EncryptionFailedToEstablish or EncryptionEstablished.
	 */
	void deriveSharedKey(OperationResponse operationResponse) {
		if (operationResponse.ReturnCode != 0) {
			enqueueDebugReturn(DebugLevel.ERROR,
					"Establishing encryption keys failed. " + operationResponse.ToStringFull());
			enqueueStatusCallback(StatusCode.EncryptionFailedToEstablish);
		} else {
			// parameter 1 carries the server's public key
			Byte[] serverKeyObj = (Byte[]) operationResponse.get((byte) 1);
			if (serverKeyObj == null || serverKeyObj.length == 0) {
				enqueueDebugReturn(DebugLevel.ERROR,
						"Establishing encryption keys failed. Server's public key is null or empty. "
								+ operationResponse.ToStringFull());
				enqueueStatusCallback(StatusCode.EncryptionFailedToEstablish);
			} else {
				// The boxed key array is copied element by element into a primitive array because
				// the crypto provider takes byte[].
				byte[] serverKey = new byte[serverKeyObj.length];
				for (int i = 0; i < serverKey.length; i++)
					serverKey[i] = serverKeyObj[i];
				m_cryptoProvider.deriveSharedKey(serverKey);
				m_encryptionAvailable = true;
				enqueueStatusCallback(StatusCode.EncryptionEstablished);
			}
		}
	}

	void enqueueActionForDispatch(Runnable action) {
		synchronized (m_actionQueue) {
			m_actionQueue.add(action);
		}
	}

	/**
	 * Level and text are captured when queued, but m_listener is read only when the Runnable runs,
	 * so the listener in place at that time receives the call.
	 */
	void enqueueDebugReturn(final DebugLevel level, final String debug) {
		synchronized (m_actionQueue) {
			m_actionQueue.add(new Runnable() {
				@Override
				public void run() {
					m_listener.debugReturn(level, debug);
				}
			});
		}
	}

	void enqueueStatusCallback(final StatusCode statusValue) {
		synchronized (m_actionQueue) {
			m_actionQueue.add(new Runnable() {
				@Override
				public void run() {
					m_listener.onStatusChanged(statusValue);
				}
			});
		}
	}

	/**
	 * Resets per-connection state and creates fresh traffic counters, but leaves the traffic
	 * stopwatch and the enabled flag untouched; m_timeBase is taken relative to whatever
	 * m_connectionTime currently holds.
	 */
	void initPeerBase() {
		TrafficStatsIncoming = new TrafficStats(trafficPackageHeaderSize);
		TrafficStatsOutgoing = new TrafficStats(trafficPackageHeaderSize);
		TrafficStatsGameLevel = new TrafficStatsGameLevel();
		m_byteCountLastOperation = 0;
		m_byteCountCurrentDispatch = 0;
		m_bytesIn = 0L;
		m_bytesOut = 0L;
		m_peerConnectionState = ConnectionStateValue.Disconnected;
		m_timeBase = getLocalMsTimestamp();
		m_encryptionAvailable = false;
		m_applicationIsInitialized = false;
		m_roundTripTime = ENET_PEER_DEFAULT_ROUND_TRIP_TIME;
		m_roundTripTimeVariance = 0;
		m_packetThrottleInterval = ENET_PEER_PACKET_THROTTLE_INTERVAL;
		m_serverTimeOffsetIsAvailable = false;
		m_serverTimeOffset = 0;
	}

	/**
	 * Returns false for input shorter than two bytes, an unknown first byte or a decryption
	 * failure, and true otherwise, even when the message type itself is unexpected.
	 */
	boolean deserializeMessageAndCallback(byte[] inBuff) {
		if (inBuff.length < 2) {
			if (this.debugOut.value() >= DebugLevel.ERROR.value()) {
				this.getListener().debugReturn(DebugLevel.ERROR, "Incoming UDP data too short! " + inBuff.length);
			}

			return false;
		}

		byte type;
		boolean isEncrypted;
		// Header byte 1 packs the message type in its low seven bits and the encryption flag in
		// bit 7; for example 0x83 yields type 3, encrypted.
		if (inBuff[0] == -3) {
			type = (byte) (inBuff[1] & 127);
			isEncrypted = (inBuff[1] & 128) > 0;
			ByteBuffer stream = null;

			// Type 1 carries no body, so the stream stays null and only initCallback runs.
			if (type != 1) {
				try {
					if (isEncrypted) {
						// Decryption covers only the bytes after the two-byte header; an
						// unencrypted message is instead read in place, starting at position 2.
						stream = ByteBuffer.wrap(this.m_cryptoProvider.decrypt(inBuff, 2, inBuff.length - 2));
					} else {
						stream = ByteBuffer.wrap(inBuff);
						stream.position(2);
					}
				} catch (Exception e) {
					if (this.debugOut.value() >= DebugLevel.ERROR.value()) {
						this.getListener().debugReturn(DebugLevel.ERROR, e.toString());
					}

					e.printStackTrace();
					return false;
				}
			}

			int photonTime = 0;
			OperationResponse response;
			if (type == 3) {
				response = Protocol.deserializeOperationResponse(stream);
				// Time is sampled only while stats are enabled, so photonTime stays 0 otherwise
				// and the duration call below is skipped as well.
				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.CountResult(this.m_byteCountCurrentDispatch);
					photonTime = this.getLocalMsTimestamp();
				}

				// Responses and events are delivered to the listener immediately on the calling
				// thread, unlike debug and status notices, which are queued.
				this.getListener().onOperationResponse(response);
				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.TimeForResponseCallback(response.OperationCode,
							this.getLocalMsTimestamp() - photonTime);
				}
			} else if (type == 4) {
				EventData eventData = Protocol.deserializeEventData(stream);
				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.CountEvent(this.m_byteCountCurrentDispatch);
					photonTime = this.getLocalMsTimestamp();
				}

				this.getListener().onEvent(eventData);
				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.TimeForEventCallback(eventData.Code,
							this.getLocalMsTimestamp() - photonTime);
				}
			} else if (type == 1) {
				this.initCallback();
			} else if (type == 7) {
				response = Protocol.deserializeOperationResponse(stream);
				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.CountResult(this.m_byteCountCurrentDispatch);
					photonTime = this.getLocalMsTimestamp();
				}

				// Only operation code 0, the key exchange, is handled for type 7; any other code
				// is reported as a queued error.
				if (response.OperationCode == 0) {
					this.deriveSharedKey(response);
				} else {
					this.enqueueDebugReturn(DebugLevel.ERROR, "Received unknown  operation. " + response.ToStringFull());
				}

				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.TimeForResponseCallback(response.OperationCode,
							this.getLocalMsTimestamp() - photonTime);
				}
			} else {
				this.enqueueDebugReturn(DebugLevel.ERROR, "unexpected msgType " + type);
			}

			return true;
		} else if (inBuff[0] == -13) {
			type = (byte) (inBuff[1] & 127);
			isEncrypted = (inBuff[1] & 128) > 0;
			ByteBuffer stream = null;

			if (type != 1) {
				try {
					if (isEncrypted) {
						stream = ByteBuffer.wrap(this.m_cryptoProvider.decrypt(inBuff, 2, inBuff.length - 2));
					} else {
						stream = ByteBuffer.wrap(inBuff);
						stream.position(2);
					}
				} catch (Exception e) {
					if (this.debugOut.value() >= DebugLevel.ERROR.value()) {
						this.getListener().debugReturn(DebugLevel.ERROR, e.toString());
					}

					e.printStackTrace();
					return false;
				}
			}

			int photonTime = 0;
			OperationResponse response;
			if (type == 3) {
				response = Protocol.deserializeOperationResponse(stream);
				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.CountResult(this.m_byteCountCurrentDispatch);
					photonTime = this.getLocalMsTimestamp();
				}

				this.getListener().onOperationResponse(response);
				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.TimeForResponseCallback(response.OperationCode,
							this.getLocalMsTimestamp() - photonTime);
				}
			} else if (type == 4) {
				EventData eventData = Protocol.deserializeEventData(stream);
				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.CountEvent(this.m_byteCountCurrentDispatch);
					photonTime = this.getLocalMsTimestamp();
				}

				this.getListener().onEvent(eventData);
				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.TimeForEventCallback(eventData.Code,
							this.getLocalMsTimestamp() - photonTime);
				}
			} else if (type == 1) {
				this.initCallback();
			} else if (type == 7) {
				response = Protocol.deserializeOperationResponse(stream);
				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.CountResult(this.m_byteCountCurrentDispatch);
					photonTime = this.getLocalMsTimestamp();
				}

				if (response.OperationCode == 0) {
					this.deriveSharedKey(response);
				} else {
					this.enqueueDebugReturn(DebugLevel.ERROR, "Received unknown  operation. " + response.ToStringFull());
				}

				if (this.TrafficStatsEnabled) {
					this.TrafficStatsGameLevel.TimeForResponseCallback(response.OperationCode,
							this.getLocalMsTimestamp() - photonTime);
				}
			} else {
				this.enqueueDebugReturn(DebugLevel.ERROR, "unexpected msgType " + type);
			}

			return true;
		} else {
			if (this.debugOut.value() >= DebugLevel.ERROR.value()) {
				this.getListener().debugReturn(DebugLevel.ERROR, "No regular operation UDP message: " + inBuff[0]);
			}

			return false;
		}
	}

	/**
	 * Negative samples are ignored; otherwise this is a smoothed estimate that moves the RTT one
	 * eighth toward the sample and the variance one quarter toward the deviation, using integer
	 * division.
	 */
	void updateRoundTripTimeAndVariance(int lastRoundTripTime) {
		if (lastRoundTripTime >= 0) {
			// Decays the variance by a quarter before adding the new deviation; for example, a
			// variance of 20 becomes 15.
			this.m_roundTripTimeVariance -= this.m_roundTripTimeVariance / 4;
			if (lastRoundTripTime >= this.m_roundTripTime) {
				// Example: RTT 300, variance 0 and sample 380 give RTT 300 + 80/8 = 310, then
				// variance 0 + (380 - 310)/4 = 17; the deviation is measured against the already
				// updated RTT.
				this.m_roundTripTime += (lastRoundTripTime - this.m_roundTripTime) / 8;
				this.m_roundTripTimeVariance += (lastRoundTripTime - this.m_roundTripTime) / 4;
			} else {
				// For a sample below the RTT the difference is negative, so subtracting it still
				// increases the variance; for example, RTT 300 and sample 220 give RTT 290 and a
				// variance increase of 70/4 = 17.
				this.m_roundTripTime += (lastRoundTripTime - this.m_roundTripTime) / 8;
				this.m_roundTripTimeVariance -= (lastRoundTripTime - this.m_roundTripTime) / 4;
			}

			// Lowest and highest values are only ever tightened here and are not reset by
			// initPeerBase.
			if (this.m_roundTripTime < this.m_lowestRoundTripTime) {
				this.m_lowestRoundTripTime = this.m_roundTripTime;
			}

			if (this.m_roundTripTimeVariance > this.m_highestRoundTripTimeVariance) {
				this.m_highestRoundTripTimeVariance = this.m_roundTripTimeVariance;
			}

		}
	}
}
