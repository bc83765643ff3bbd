package de.telbelix.client.photon.example;

import de.telbelix.client.photon.EventData;
import de.telbelix.client.photon.IPhotonPeerListener;
import de.telbelix.client.photon.LitePeer;
import de.telbelix.client.photon.OperationResponse;
import de.telbelix.client.photon.StatusCode;
import de.telbelix.client.photon.enums.DebugLevel;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Connects two LitePeers to a server over UDP and then over TCP, joins both to a room, raises an
 * event from the first and prints the responses, events and status changes they get.
 * Usage: PhotonExample udpHost:port tcpHost:port
 */
public class PhotonExample implements IPhotonPeerListener
{
    private final String name;
    private final LitePeer peer;
    private volatile boolean connected, joined, gotEvent;

    private PhotonExample(String name, boolean useTcp)
    {
        this.name = name;
        this.peer = new LitePeer(this, useTcp);
    }

    public void debugReturn(DebugLevel level, String message)
    {
        // the peers also report details at levels INFO and ALL; only problems are shown here
        if (level.value() <= DebugLevel.WARNING.value())
            System.out.println(name + " debug " + level + ": " + message);
    }

    public void onOperationResponse(OperationResponse operationResponse)
    {
        System.out.println(name + " response: " + operationResponse.ToStringFull());
        joined |= operationResponse.OperationCode == -1 && operationResponse.ReturnCode == 0;
    }

    public void onStatusChanged(StatusCode statusCode)
    {
        System.out.println(name + " status: " + statusCode);
        connected = statusCode == StatusCode.Connect;
    }

    public void onEvent(EventData eventData)
    {
        System.out.println(name + " event " + eventData.Code + ": " + eventData.Parameters);
        gotEvent = true;
    }

    public static void main(String[] args) throws InterruptedException
    {
        if (args.length != 2)
        {
            System.out.println("Usage: PhotonExample udpHost:port tcpHost:port");
            return;
        }
        run(args[0], false);
        run(args[1], true);
    }

    private static void run(String address, boolean useTcp) throws InterruptedException
    {
        String transport = useTcp ? "tcp" : "udp";
        PhotonExample a = new PhotonExample(transport + " a", useTcp), b = new PhotonExample(transport + " b", useTcp);
        a.peer.connect(address, "Lite");
        b.peer.connect(address, "Lite");
        serviceUntil(a, b, () -> a.connected && b.connected);
        a.peer.opJoin("example room");
        b.peer.opJoin("example room");
        serviceUntil(a, b, () -> a.joined && b.joined);
        HashMap<String, Object> content = new HashMap<String, Object>();
        content.put("text", "hello from " + a.name);
        a.peer.opRaiseEvent((byte) 1, content, true);
        serviceUntil(a, b, () -> b.gotEvent);
        a.peer.disconnect();
        b.peer.disconnect();
        serviceUntil(a, b, () -> !a.connected && !b.connected);
    }

    /** Calls service() on both peers until the condition holds, for at most 5 seconds. */
    private static void serviceUntil(PhotonExample a, PhotonExample b, BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            a.peer.service();
            b.peer.service();
            Thread.sleep(50);
        }
    }
}
