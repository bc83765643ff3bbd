/*
 * Runs pairs of LitePeer clients against the Node server over UDP and TCP. Each Client records
 * every callback its peer delivers, and serviceUntil pumps service() on all clients until each has
 * recorded a matching item; the tests assert on the first such item. The join test connects two
 * peers, puts both in one room, has one raise an event that the other receives, then disconnects
 * them. The last test connects to freshly freed ports and checks the exact status sequence
 * reported.
 */
package de.telbelix.client.photon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrato.cribbage.StandInServer;
import de.telbelix.client.photon.enums.DebugLevel;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;
import org.junit.ClassRule;
import org.junit.Test;

/** LitePeers against the Photon stand-in (stubs/server/photon.js) over both transports. */
public class LitePeerTest {
    @ClassRule public static StandInServer server = new StandInServer();

    /** A peer that records what its listener gets. */
    static class Client implements IPhotonPeerListener {
        final LitePeer peer;
        final List<Object> got = new ArrayList<>();

        Client(boolean useTcp) {
            peer = new LitePeer(this, useTcp);
        }

        public void debugReturn(DebugLevel level, String message) {}
        /**
         * The callbacks and first() share the client's monitor, so a search never sees the list in
         * the middle of an add.
         */
        public synchronized void onOperationResponse(OperationResponse response) { got.add(response); }
        public synchronized void onStatusChanged(StatusCode statusCode) { got.add(statusCode); }
        public synchronized void onEvent(EventData event) { got.add(event); }

        synchronized Object first(Predicate<Object> wanted) {
            return got.stream().filter(wanted).findFirst().orElse(null);
        }
    }

    /** Services the clients until each has got something wanted; gives the first such of each. */
    static List<Object> serviceUntil(Predicate<Object> wanted, Client... clients) throws InterruptedException {
        // The check runs before each round. After 200 rounds of at least 20 ms the loop gives up,
        // and a client that never got a match yields null, so the caller's assertion fails instead
        // of the test hanging.
        for (int i = 0; i < 200 && Arrays.stream(clients).anyMatch(c -> c.first(wanted) == null); i++) {
            for (Client c : clients) c.peer.service();
            Thread.sleep(20);
        }
        List<Object> firsts = new ArrayList<>();
        for (Client c : clients) firsts.add(c.first(wanted));
        return firsts;
    }

    @Test(timeout = 10000)
    public void udpPeersJoinARoomAndGetEachOthersEvents() throws Exception {
        joinAndRaiseEvent("127.0.0.1:5055", false);
    }

    @Test(timeout = 10000)
    public void tcpPeersJoinARoomAndGetEachOthersEvents() throws Exception {
        joinAndRaiseEvent("127.0.0.1:4530", true);
    }

    private void joinAndRaiseEvent(String address, boolean useTcp) throws Exception {
        Client a = new Client(useTcp), b = new Client(useTcp);
        assertTrue(a.peer.connect(address, "Lite") && b.peer.connect(address, "Lite"));
        // Only each client's first status is compared, so Connect must be the first status either
        // client receives.
        assertEquals(Arrays.asList(StatusCode.Connect, StatusCode.Connect), serviceUntil(StatusCode.class::isInstance, a, b));
        // Putting the address in the room name keeps the UDP and TCP tests in separate rooms.
        String room = "room " + address;
        a.peer.opJoin(room);
        b.peer.opJoin(room);
        List<Object> joined = serviceUntil(OperationResponse.class::isInstance, a, b);
        for (Object response : joined) {
            assertEquals(-1, ((OperationResponse) response).OperationCode);
            assertEquals(0, ((OperationResponse) response).ReturnCode);
            assertEquals(room, ((OperationResponse) response).get((byte) -1));
        }
        // The two join responses carry different values under key -2. Peer a's value is kept so it
        // can be compared with the event below.
        Object actorA = ((OperationResponse) joined.get(0)).get((byte) -2);
        assertNotEquals(actorA, ((OperationResponse) joined.get(1)).get((byte) -2));

        HashMap<Object, Object> content = new HashMap<>();
        content.put("card", 7);
        a.peer.opRaiseEvent((byte) 5, content, true);
        // serviceUntil below services only b, so a's outgoing commands are sent explicitly here.
        a.peer.sendOutgoingCommands();
        EventData event = (EventData) serviceUntil(EventData.class::isInstance, b).get(0);
        assertEquals(Byte.valueOf((byte) 5), event.Code);
        assertEquals(content, event.get((byte) -11));
        assertEquals(actorA, event.get((byte) -2));
        // the raiser gets its answer after any event meant for it, and none is: it goes to the others
        assertNotNull(serviceUntil(o -> o instanceof OperationResponse && ((OperationResponse) o).OperationCode == -3, a).get(0));
        assertNull(a.first(EventData.class::isInstance));

        a.peer.disconnect();
        b.peer.disconnect();
        assertEquals(Arrays.asList(StatusCode.Disconnect, StatusCode.Disconnect), serviceUntil(StatusCode.Disconnect::equals, a, b));
    }

    @Test
    public void connectingToAPortWithNothingBehindItReportsTheFailure() throws Exception {
        int port;
        // Binding to port 0 takes a free port, and closing the socket leaves nothing listening on
        // it.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        Client udp = new Client(false);
        // Shortens the disconnect timeout so the failure arrives within serviceUntil's rounds.
        udp.peer.setDisconnectTimeout(500);
        assertTrue(udp.peer.connect("127.0.0.1:" + port, "Lite"));
        serviceUntil(StatusCode.Disconnect::equals, udp);
        // The whole record is compared, so no other callback may come before or between these two.
        assertEquals(Arrays.asList(StatusCode.TimeoutDisconnect, StatusCode.Disconnect), udp.got);
        udp.peer.stopThread();

        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Client tcp = new Client(true);
        // connect returns true even though nothing listens; the refusal arrives later as a status.
        assertTrue(tcp.peer.connect("127.0.0.1:" + port, "Lite"));
        serviceUntil(StatusCode.Disconnect::equals, tcp);
        assertEquals(Arrays.asList(StatusCode.ExceptionOnConnect, StatusCode.Disconnect), tcp.got);
    }
}
