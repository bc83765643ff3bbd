/*
 * Runs the receive loop for an NConnect: each pass blocks on the connection's socket, hands any
 * non-empty datagram to the peer, and repeats until the thread is interrupted.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;

class UdpListenerThread extends Thread
{
    final NConnect connection;


    UdpListenerThread(NConnect connect)
    {
        super();
        this.connection = connect;
    }

    public void run()
    {

        while (!isInterrupted())
        {
            // receive buffer is at least 576 bytes
            int mtu = (connection.peer.m_mtu < 576) ? 576 : connection.peer.m_mtu;
            // An MTU of 1200 gives a 1200-byte buffer and an MTU of 500 gives 576; the whole fresh
            // buffer, zero past the datagram, is passed on.
            byte[] buffer = new byte[mtu];

            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try
            {
                connection.socket.receive(packet);
                if (packet.getLength() > 0)
                {
                    connection.peer.receiveIncomingCommands(buffer);
                }
            }
            catch (InterruptedIOException ie)
            {
                //just restart while loop; allows periodic check of the interrupted flag, see while loop above
            }
            catch (IOException e)
            {
                // Other I/O errors are only logged, and the loop keeps running until interrupted.
                connection.peer.getListener().debugReturn(DebugLevel.ERROR, "UDP I/O Error: " + e.getMessage());

            }
        }
    }
}
