/*
 * Runs one TCP connection for a TPeer. The constructor splits a host:port string, and
 * startConnection builds an unconnected socket with a short read timeout and starts a
 * TcpConnectionThread. That thread connects, optionally reads a two-byte routing reply, then loops
 * reading nine-byte headers and message bodies and passes each message to the peer. sendTcp writes
 * through the same socket on the caller's thread. The volatile obsolete flag is shared by all of
 * them: send failures, stopConnection and read errors set it, the receive loop ends once it is
 * set, and the thread then closes the socket and queues the peer's disconnected callback.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * One instance per peer connection; each startConnection call replaces the socket and thread and
 * resets the obsolete flag.
 */
class TConnect {

    /**
     * A dedicated thread connects and receives the data.
     */
    private TcpConnectionThread tcpConnectionThread;

    /**
     * Set when this connection must no longer be used.
     */
    volatile boolean obsolete;
    
    /**
     * The socket; once connected, used to send.
     */
    Socket socketConnection;	
    
	/**
	 * Receives incoming messages, debug output and status callbacks; its debugOut level gates most
	 * of the logging here.
	 */
	TPeer peer;
    
    /**
     * Set by the constructor from the part before the colon; startConnection rejects it when null
     * or empty.
     */
    private String serverAddress;
    private int serverPort;
    
    /** How many bytes of a TCP-message are header. */
    public static final int TCP_HEADER_BYTES = 7;
    /** Length of a routing response. */
    private static final int MSG_HEADER_BYTES = 2;
    /** Length of the full header read before the message data. */
    private static final int ALL_HEADER_BYTES = 9;
    /**
     * Read timeout in milliseconds. Blocked reads wake this often with a SocketTimeoutException,
     * which lets the header loops recheck obsolete.
     */
    private static final int SOCKET_TIMEOUT = 200;

	/**
	 * Constructs a new TConnect for peer and the given address ("address:port").
	 */
	public TConnect(TPeer peer, String address) {
        String[] ipport = address.split(":");
        this.peer = peer;

        if (ipport.length != 2 && this.peer.debugOut.value() >= DebugLevel.ERROR.value()) {
             this.peer.getListener().debugReturn(DebugLevel.ERROR, "StartConnection() failed. Address must be 'address:port'. Is: " + address);
        }

        // Logging the error does not stop construction: ipport[1] and parseInt still run, and they
        // throw when the port part is missing or not a number.
        this.serverAddress = ipport[0];
        this.serverPort = Integer.parseInt(ipport[1]);
	}
    
	public void sendTcp(byte[] data) throws IOException{
		
		// Data passed after the connection is marked obsolete is dropped and logged only at INFO
		// level.
		if (this.obsolete) {
			if (peer.debugOut.value() >= DebugLevel.INFO.value()) peer.getListener().debugReturn(DebugLevel.INFO, "Sending was skipped because connection is obsolete. " + Thread.currentThread().getStackTrace());
			return;
		}

		try {
		    // Writes the whole array on the caller's thread. Only SocketException is caught here;
		    // other IOExceptions reach the caller.
		    this.socketConnection.getOutputStream().write(data, 0, data.length);
		}
		catch(SocketException e) {
		    // Only the first failure is logged. It also marks the connection obsolete, so the
		    // receive loop stops at its next check.
		    if (this.obsolete == false) {
		        this.obsolete = true;
		        if (this.peer.debugOut.value() >= DebugLevel.ERROR.value()) this.peer.enqueueDebugReturn(DebugLevel.ERROR, "TCP send failed. SocketException: " + e.getMessage());
		    }
		}
	}

	/**
	 * 
	 * @return true if the connection thread was started, false otherwise.
	 */
	public boolean startConnection() {
        boolean result = false;
        InetSocketAddress socketAddress;

        // isRunning is true only once the thread has connected and opened its input stream, so
        // this refuses a second start while a live connection exists.
        if (this.isRunning()) {
             if (this.peer.debugOut.value() >= DebugLevel.ERROR.value()) peer.getListener().debugReturn(DebugLevel.ERROR, "StartConnection() failed: connection still open.");
             return false;
        }

        // An empty host, or a port of zero or below, is rejected before any socket is created.
        if ((this.serverAddress == null) || (this.serverAddress.length() == 0) || (this.serverPort <= 0)) {
             peer.getListener().debugReturn(DebugLevel.ERROR, "Invalid address or port for TCP connection!");
             return false;
        }

        try {
			// Creating the address tries to resolve the host but does not throw for an unknown
			// one; connect then fails later in the thread.
			socketAddress = new InetSocketAddress(this.serverAddress, this.serverPort);
			this.socketConnection = new Socket();
			// Every read on this socket times out after SOCKET_TIMEOUT ms, and no-delay sends each
			// write without Nagle batching.
			this.socketConnection.setSoTimeout(TConnect.SOCKET_TIMEOUT);
			this.socketConnection.setTcpNoDelay(true);
		} catch (IOException e) {
			// The listener sees ExceptionOnConnect and then Disconnect in that order, and
			// stopConnection clears any leftover thread.
			peer.getListener().debugReturn(DebugLevel.ERROR, e.getMessage());
			peer.getListener().onStatusChanged(StatusCode.ExceptionOnConnect);
			peer.getListener().onStatusChanged(StatusCode.Disconnect);
			stopConnection();
			return result;
		}


        // Cleared before the thread starts, because a value left true by an earlier stop would end
        // the new thread's receive loop at once.
        this.obsolete = false;
        this.tcpConnectionThread = new TcpConnectionThread(this);
        // Must be assigned before start(), since run() reads it to connect.
        this.tcpConnectionThread.socketAddress = socketAddress;
        this.tcpConnectionThread.start(); // starts its own thread
        // True means only that the thread started. Connecting happens on that thread, and a
        // failure is reported through the queued status callback.
        result = true;
        return result;
	}

	public void stopConnection() {
	    System.out.println("stopConnection()");
        if (this.tcpConnectionThread != null) {
            // Set before join so the header loops exit at their next read or timeout. join then
            // blocks until run() returns.
            this.obsolete = true;
            this.tcpConnectionThread.interrupt();
            try {
                this.tcpConnectionThread.join();
            } catch (InterruptedException e) {
                this.peer.getListener().debugReturn(DebugLevel.WARNING, "TCP connection thread stopping was interrupted");
            }
            finally {
                // Cleared even when the join is interrupted, so the next startConnection creates a
                // fresh thread.
                this.tcpConnectionThread = null;
            }
        }
	}
	
	/**
	 * 
	 * @return true if already connected to server
	 */
	public boolean isRunning() {
		// False while the thread is still connecting and again once its receive loop ends.
		return  (this.tcpConnectionThread != null) && this.tcpConnectionThread.socketConnected;
	}

    /**
     * A thread to connect and receive the socket connection.
     */
    static class TcpConnectionThread extends Thread {

        /**
         * Set by startConnection before the thread is started.
         */
        public SocketAddress socketAddress;

        /**
         * True from when the input stream is obtained until the receive loop exits; isRunning
         * reads it from other threads.
         */
        public boolean socketConnected = false;
        final TConnect connection;

        TcpConnectionThread(TConnect connection) {
            super();
            this.connection = connection;
        }

        @Override
        public void run() {
            try {
                 // Blocks for up to 3000 ms. After success, the 200 ms read timeout set earlier
                 // applies to every read below.
                 connection.socketConnection.connect(this.socketAddress, 3000);
            }
            catch (final IOException e) {
                if (connection.socketConnection != null) {
                    try {
                        connection.socketConnection.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    connection.socketConnection = null;
                }

                // The status change and the disconnected call are queued on the peer, not run on
                // this thread. Every IOException from connect takes this path, not only a timeout.
                connection.peer.enqueueActionForDispatch(new Runnable() {

                    @Override
                    public void run() {
                        connection.peer.enqueueDebugReturn(DebugLevel.INFO, "Socket connect timed out. Message: " + e.getMessage());
                        connection.peer.getListener().onStatusChanged(StatusCode.ExceptionOnConnect);
                        connection.peer.disconnected();
                    }
                    
                });
                return;
            }

            byte[] buffer = null;
            InputStream inputStream;
            try {
                inputStream = connection.socketConnection.getInputStream();
            } catch (IOException e1) {
                connection.peer.getListener().debugReturn(DebugLevel.ERROR, "Failed to get TCP input stream" + e1.getMessage());
                return;
            }

            socketConnected = true;
            // Routing: Read routing response. A routing response is just like a normal photon header - just 0xF1 and the id byte.

            if (connection.peer.getProxyNodeId() > 0) {
                final int length = TConnect.MSG_HEADER_BYTES;
                int currentOffset = 0;
                buffer = new byte[length];
                // Collects exactly two bytes, retrying after each read timeout. End of stream or
                // an IOException stops early and leaves the unread bytes zero.
                while (currentOffset < length && !connection.obsolete) {
                    int readNow;
                    try {
                        readNow = inputStream.read(buffer, currentOffset, length - currentOffset);
                        if (readNow >= 0) {
                            currentOffset += readNow;
                        }
                        else {
                            break;
                        }
                    }
                    catch (SocketTimeoutException e) {
                        continue;
                    }
                    catch (IOException e) {
                        if (connection.obsolete == false) {
                            connection.obsolete = true;
                            if (connection.peer.debugOut.value() >= DebugLevel.ERROR.value()) connection.peer.enqueueDebugReturn(DebugLevel.ERROR, "Receiving failed. SocketException: " + e.getMessage());
                        }
                        break;
                    }
                }
                // -15 is 0xF1 as a signed byte. On a match, the id byte goes to the peer and
                // buffer is cleared. Otherwise buffer is kept, and its two bytes become the first
                // two header bytes of the first message below.
                if (buffer[0] == -15) { // 0xF1
                    connection.peer.receiveProxyResponse(buffer[1]);
                    buffer = null;
                }
                else
                    if (connection.peer.debugOut.value() >= DebugLevel.ERROR.value()) connection.peer.enqueueDebugReturn(DebugLevel.ERROR, String.format("Routing response did not start with: %x but with: %x", 0xF1, buffer[0] & 0xFF));
            }

            // routing: ended

            receiving: while (connection.obsolete == false) {
                try {
                    // TCP cares for fragmentation; read() tells us how many bytes arrived at a time
                    int offset = 0;

                    // Nine bytes: the seven-byte TCP header plus two bytes that are also the start
                    // of the message passed to the peer.
                    final byte[] header = new byte[TConnect.ALL_HEADER_BYTES];

                    // bytes left over from the routing response start the header
                    if (buffer != null) {
                        offset = 2;
                        header[0] = buffer[0];
                        header[1] = buffer[1];

                        buffer = null;
                    }

                    // read full header:
                    while (offset < TConnect.ALL_HEADER_BYTES && !connection.obsolete) {
                        int read = 0;
                        final int toRead = TConnect.ALL_HEADER_BYTES - offset;

                        try {
                            // A timeout leaves read at zero, so offset is unchanged and the loop
                            // simply tries again.
                            read = inputStream.read(header, offset, toRead); // may return less than toRead
                        } catch (SocketTimeoutException e) {
                            if (connection.peer.debugOut.value() >= DebugLevel.ALL.value()) connection.peer.enqueueDebugReturn(DebugLevel.ALL, "TCP Receive timeout - HEADER length:" + TConnect.ALL_HEADER_BYTES + " read:" + offset
                                    + ". All ok, just keep waiting for it...");
                        }

                        // End of stream: marking obsolete makes the labeled loop fail its
                        // condition on continue, which leads to cleanup.
                        if (read < 0) {
                            connection.obsolete = true;
                            continue receiving;
                        }

                        offset += read;
                    }

                    // incomplete header: start over
                    if (offset < TConnect.ALL_HEADER_BYTES) continue receiving;

                    // got header, now read data:
                    ByteArrayOutputStream newStream = new ByteArrayOutputStream(256);
                    
                    
                    // control commands (0xF0) have no message length
                    if (header[0] == (byte) 0xF0) {

                        // Control commands are counted as the nine header bytes and handed over
                        // whole, with no body read.
                        if(connection.peer.getTrafficStatsEnabled())connection.peer.TrafficStatsIncoming.CountControlCommand(header.length);

                        connection.peer.receiveIncomingCommands(header);
                        // The receiving loop is the innermost loop here, so this starts the next
                        // header.
                        continue;
                    }

                    // Bytes 1 to 4 form a big-endian length that includes the header: 00 00 00 20
                    // gives 32, which leaves 23 body bytes.
                    int opLength = (header[1] & 0xFF) << 24 | (header[2] & 0xFF) << 16 | (header[3] & 0xFF) << 8 | header[4] & 0xFF;

                    // a message can't be shorter than its header: the stream can no longer be read in order
                    if (opLength < TConnect.ALL_HEADER_BYTES) {
                        // Lengths with the top bit set read as negative and are caught by this
                        // check too. Only the first such error is logged.
                        if (connection.obsolete == false) {
                            connection.obsolete = true;
                            if (connection.peer.debugOut.value() >= DebugLevel.ERROR.value()) connection.peer.enqueueDebugReturn(DebugLevel.ERROR, "Receiving failed. Invalid message length: " + opLength);
                        }
                        continue receiving;
                    }

                    if(connection.peer.getTrafficStatsEnabled()) {
                    	// A zero in byte 5 is counted as reliable; any other value is counted as
                    	// unreliable.
                    	if (Boolean.valueOf(header[5] == 0)) {
                        	connection.peer.TrafficStatsIncoming.CountReliableOpCommand(opLength);
                        } else {
                            connection.peer.TrafficStatsIncoming.CountUnreliableOpCommand(opLength);
                        }
                    }

                    if (connection.peer.debugOut.value() >= DebugLevel.ALL.value()) {
                        connection.peer.enqueueDebugReturn(DebugLevel.ALL, "message length: " + opLength);
                    }

                    // offset is nine here, so this copies header bytes 7 and 8. For a length of 32
                    // the peer receives those 2 bytes plus the 23 body bytes, 25 in all.
                    newStream.write(header, 7, offset - 7);

                    // read rest of data
                    int dataLength = opLength - TConnect.ALL_HEADER_BYTES;

                    // The chunk buffer is no larger than the socket's receive buffer, so a large
                    // message is read in several passes and each pass is appended to newStream.
                    byte[] data = new byte[Math.min(dataLength, connection.socketConnection.getReceiveBufferSize())];
                    offset = 0;

                    while (offset < dataLength) {
                        int read = 0;
                    	// Each pass reads into the start of data, so only newStream holds the full
                    	// body.
                    	final int toRead = Math.min(dataLength - offset, data.length);

                        try {
                            // This loop does not check obsolete; it leaves only when the body is
                            // complete or the stream ends.
                            read = inputStream.read(data, 0, toRead); // may return less than toRead
                        } catch (SocketTimeoutException e2) {
                            if (connection.peer.debugOut.value() >= DebugLevel.ALL.value()) connection.peer.enqueueDebugReturn(DebugLevel.ALL, "TCP Receive timeout - data length:" + dataLength + " read:" + offset
                                    + ". All ok, just keep waiting for it...");
                        }

                        // At end of stream the connection ends and the partial message is dropped.
                        if (read < 0) {
                            connection.obsolete = true;
                            continue receiving;
                        }
                        newStream.write(data, 0, read);
                        offset += read;
                    }

                    // newStream holds at least the two copied header bytes, so each complete
                    // message is delivered here.
                    if (newStream.size() > 0) {
                         connection.peer.enqueueDebugReturn(DebugLevel.ALL, "Total message read: " + newStream.size());
                         connection.peer.receiveIncomingCommands(newStream.toByteArray());
                    }

                    if(connection.peer.debugOut.value() >= DebugLevel.ALL.value())
                    	connection.peer.enqueueDebugReturn(DebugLevel.ALL, "TCP < " + newStream.size());
                }
                catch(SocketException e) {
                    // A socket error ends the loop through obsolete, and any bytes already read
                    // for the current message are dropped.
                    if (connection.obsolete == false) {
                        connection.obsolete = true;
                        if (connection.peer.debugOut.value() >= DebugLevel.ERROR.value()) connection.peer.enqueueDebugReturn(DebugLevel.ERROR, "Receiving failed. SocketException: " + e.getMessage());
                    }
                }
                catch(SocketTimeoutException e) {
                    // A timeout or any other exception only logs, and the loop restarts with a
                    // fresh header. Bytes already read for the current message are discarded.
                    if (connection.obsolete == false && connection.peer.debugOut.value() >= DebugLevel.ALL.value()) connection.peer.enqueueDebugReturn(DebugLevel.ALL, "TCP Receive timeout. All ok, just wait again.");
                }
                catch (Exception e) {
                    if (connection.obsolete == false && connection.peer.debugOut.value() >= DebugLevel.ERROR.value()) connection.peer.enqueueDebugReturn(DebugLevel.ERROR, "Receiving failed. Exception: " + e.toString());
                }
            }

            // Cleared before the socket is closed, so isRunning reports false while cleanup runs.
            socketConnected = false;
            if (connection.socketConnection != null) {
                try {
                    connection.socketConnection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Nulled after close; startConnection assigns a new socket before the next
                // connection.
                connection.socketConnection = null;
            }

            // As on the connect-failure path, disconnected is queued through the peer rather than
            // called directly from this thread.
            connection.peer.enqueueActionForDispatch(new Runnable(){

                @Override
                public void run() {
                    // the receive loop has ended: the connection is closed
                    connection.peer.disconnected();
                }    
            });
        }
    }

}
