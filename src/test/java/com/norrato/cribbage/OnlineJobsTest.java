package com.norrato.cribbage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.LoginHandler;
import com.norrato.cribbage.client.NodeClient;
import com.norrato.cribbage.util.CribbageSeedGenerator;
import com.norrato.cribbage.util.RemoteSeedGenerator;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.uncommons.maths.random.SeedException;

/** The app's online jobs against the stand-in servers (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void seedBytesComeFromTheRandomServer() throws Exception {
        CribbageApp app = (CribbageApp) RuntimeEnvironment.getApplication();
        byte[] seed = new RemoteSeedGenerator().generateSeed(app, 600);
        assertEquals(600, seed.length);
        assertEquals(600, RemoteSeedGenerator.getCacheOffset());   // an empty cache is filled by one download of 600 bytes
        String cache = PreferenceManager.getDefaultSharedPreferences(app).getString("rdo_cache", "");
        assertEquals(1200, cache.length());
        assertFalse(cache.matches("0+"));
        // the older generator, asked without a context while its cache is used up, fails as a SeedException
        assertThrows(SeedException.class, () -> new CribbageSeedGenerator().generateSeed(32));
    }

    @Test
    public void loginWithTheRightPasswordOnly() throws Exception {
        // the right password logs in through loggedIn (below), which every lobby and game test uses
        long id = registeredPlayer("ann" + System.nanoTime() % 100000, "pass 1");
        Login login = new Login(id, "pass 2", AuthTokenFetcher.getToken(id, "pass 1", true, 1, 35, false, "d1"));
        assertEquals("loginFailed Login Refused", login.next());   // a hash of another password
        login.connection.disconnect();

        // the oldest token request gives a token for the right password only
        assertEquals(null, AuthTokenUtil.getToken(id, "pass 2"));
        login = new Login(id, "pass 1", AuthTokenUtil.getToken(id, "pass 1"));
        assertEquals("loggedIn", login.next());
        login.connection.disconnect();
    }

    /** LoginTask's steps: the password hashed with the token, then a ConnectionHandler login. */
    static class Login implements LoginHandler {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final ConnectionHandler connection = new ConnectionHandler(2);

        Login(long id, String password, String token) throws Exception {
            connection.setLoginHandler(this);
            connection.setUserName(Long.toString(id));
            connection.setBasePassword(password, false);
            connection.setPassword(AesCrypto.generateSHA1(AesCrypto.generateSHA1(password.getBytes("UTF-8"), true) + token, true));
            connection.setEncToken(token);
            connection.login();
        }

        String next() throws InterruptedException {
            return events.poll(20, TimeUnit.SECONDS);
        }

        public void loggedIn() { events.add("loggedIn"); }
        public void loginFailed(String message) { events.add("loginFailed " + message); }
        public void serverMessage(String version, String message, long games, Date date, long protocol, double gold) {
            events.add("serverMessage " + version + " " + protocol);
        }
        public void disconnected(boolean forced, String message) {}
        public void incomingChat(String message) {}
        public void goldUpdate(double gold, double delta) {}
        public void notifyInvite(long playerId, int level, String name, int id, String host) {}
        public void reconnected() {}
        public void log(String message) {}
        public void notifyPM(long messageId, int playerId, String level, String name, String subject, long date) {}
    }

    /**
     * A new registered player, password "pw " + name, logged in as LoginTask does it on a socket of its own (NodeClient
     * keeps one for the app; here each player has one, the others keep theirs), ready for a lobby.
     */
    static ConnectionHandler loggedIn(String name) throws Exception {
        long id = registeredPlayer(name, "pw " + name);
        ReflectionHelpers.setStaticField(NodeClient.class, "instance", null);
        Login login = new Login(id, "pw " + name, AuthTokenFetcher.getToken(id, "pw " + name, true, 1, 35, false, "d1"));
        assertEquals("loggedIn", login.next());
        assertEquals("serverMessage 2.0.0 2", login.next());   // lowest client version and protocol
        login.connection.sendLoginAck();
        return login.connection;
    }

    /** A new player (m=newPlayer), registered with a name and password (m=registerPlayer). */
    static long registeredPlayer(String name, String password) throws Exception {
        String[] created = post("controller_25.php?v=2.7.18&m=newPlayer", "simSerial=serial" + name + "&avatarId=2").split("\\|");
        String reply = post("controller_25.php?v=2.7.18&m=registerPlayer&playerId=" + created[1], "playerId=" + created[1]
                + "&sig=0&name=" + name + "&password=" + password.replace(' ', '+') + "&email=" + name + "%40mail.example&");
        assertTrue(reply, reply.startsWith("Processed|0"));
        return Long.parseLong(created[1]);
    }

    static String post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.game-server.example/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            return in.readLine();
        }
    }
}
