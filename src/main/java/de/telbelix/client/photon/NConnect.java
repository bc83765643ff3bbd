/*
 * Manages the UDP side of a peer's connection. The constructor splits an "address:port" string
 * into host and port. startConnection opens a DatagramSocket with a short receive timeout, starts
 * a UdpListenerThread that passes received datagrams to the peer, and queues the peer's connect
 * command. sendUdpPackage sends outgoing bytes to the stored server address. stopConnection undoes
 * a start in reverse order, then resets the peer and reports Disconnect.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

class NConnect
{
    /**
     * Created in startConnection and read by the listener thread, so it must exist before that
     * thread starts.
     */
    DatagramSocket socket;

    EnetPeer peer;

    private String serverAddress;
    private int serverPort;

    private Thread udpListenerThread;

    /**
     * Receive timeout in milliseconds; it bounds how long the listener blocks in receive, and so
     * how long stopConnection's join waits for the thread to notice its interrupt.
     */
    private static final int SOCKET_TIMEOUT = 100;

    public static final int LOCAL_MTU = 1400;

    private Object syncer = new Object();

    boolean obsolete;

    private short invocId = 0;
    private short readInvocId = 0;


    public NConnect(EnetPeer peer, String address)
    {
        // For example "host:5055" gives ["host", "5055"]; the second part must be a decimal
        // integer or parseInt throws NumberFormatException.
        String[] address_port = address.split(":");
        this.peer = peer;

        if (address_port.length != 2)
        {
            if (this.peer.debugOut.value() >= DebugLevel.ERROR.value())
            {
                this.peer.getListener().debugReturn(DebugLevel.ERROR, "StartConnection() failed. Address must be 'address:port'. Is: " + address);
            }
        }
        // without a port, leave the address unset so startConnection() reports it as invalid
        if (address_port.length < 2)
        {
            return;
        }
        this.serverAddress = address_port[0];
        this.serverPort = Integer.parseInt(address_port[1]);
    }


    public boolean isRunning()
    {
        // A non-null listener thread marks a running connection; stopConnection clears it, which
        // lets startConnection be called again.
        return udpListenerThread != null;
    }


    /**
     * Send UDP Packet
     */
    public void sendUdpPackage(byte[] data, int length) throws IOException
    {
        // The host name is resolved again on every send, and only the first length bytes of data
        // are sent.
        InetAddress IpAddress = InetAddress.getByName(serverAddress);
        DatagramPacket packet = new DatagramPacket(data, length, IpAddress, serverPort);
        socket.send(packet);
    }


    /**
     * Opens the UDP socket, starts the thread receiving incoming UDP and queues the connect command.
     *
     * @return If the connect could be started or not.
     */
    public boolean startConnection()
    {
        if (this.isRunning())
        {

            if (this.peer.debugOut.value() >= DebugLevel.ERROR.value())
            {
                this.peer.getListener().debugReturn(DebugLevel.ERROR, "StartConnection() failed: connection still open.");
            }
            return false;           // error!
        }


        // Catches an address the constructor left unset because no port was given, and a port of
        // zero or less.
        if (this.serverAddress == null || this.serverAddress.length() == 0 || this.serverPort <= 0)
        {
            peer.getListener().debugReturn(DebugLevel.ERROR, "Invalid address or port for UDP connection!");
            return false;
        }

        try
        {
            socket = new DatagramSocket();
            socket.setSoTimeout(SOCKET_TIMEOUT);

            // The socket is created before the thread because the thread reads it at once; the
            // connect command is queued last, when replies can already be received.
            udpListenerThread = new UdpListenerThread(this);
            udpListenerThread.start();

            processConnect();
        }
        catch (SocketException e)
        {
            peer.getListener().debugReturn(DebugLevel.ERROR, e.getMessage());
            peer.getListener().onStatusChanged(StatusCode.ExceptionOnConnect);
            // Calling stopConnection here reports Disconnect right after ExceptionOnConnect and
            // leaves the peer reset.
            this.stopConnection();

            return false;
        }

        return true;
    }


    /**
     * Stops the connection immediately without any action on server instance.
     * <p></p>
     * Stops the listener thread, closes the socket, resets the peer
     * and reports Disconnect.
     */
    public void stopConnection()
    {
        if (udpListenerThread != null)
        {
            // Interrupt and join wait until the receive loop exits, which can take up to one
            // socket timeout; the socket is closed only after that, so the thread is no longer
            // reading from it.
            udpListenerThread.interrupt();
            try
            {
                udpListenerThread.join();
            }
            catch (InterruptedException e)
            {
                peer.getListener().debugReturn(DebugLevel.WARNING, "UDP listener thread stopping was interrupted");
            }
            udpListenerThread = null;
        }
        if (socket != null)
        {
            synchronized (syncer)
            {
                obsolete = false;
                socket.close();
            }
        }

        peer.initPeerBase();
        peer.getListener().onStatusChanged(StatusCode.Disconnect);
    }


    /** Queues the connect command for sending. */
    private void processConnect()
    {
        if (this.peer.debugOut.value() >= DebugLevel.ALL.value())
        {
            this.peer.enqueueDebugReturn(DebugLevel.ALL, "ProcessConnect()");
        }

        // NCommand builds the 44-byte connect command from the peer's MTU and channel count.
        NCommand connectCommand = new NCommand(this.peer, NCommand.CT_CONNECT, null, (byte)0xFF);
        peer.queueOutgoingReliableCommand(connectCommand);
    }
}
