/*
 * Drives the extension's authentication provider and tunnel listener through the calls the
 * Guacamole web app makes. It runs them against an HTTP backup server stub and a guacd stub, both
 * on loopback ports chosen at start. start() writes a guacamole.properties that points at those
 * ports, and only then creates the provider and listener from guac-manifest.json, so every test
 * shares all four static fields. The stubs record each HTTP request and each guacd connect in
 * queues, which clear() empties before each test so that assertions see only that test's traffic.
 * The tests cover password and token login, the connection tree, relisting, connecting listed and
 * image VMs, keep-alives, enhanced-mode reconnects and parseJson's copying rules.
 */
package one.lindenberg.guacamole;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.json.Json;

import org.apache.guacamole.GuacamoleSecurityException;
import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.net.GuacamoleSocket;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.auth.AuthenticatedUser;
import org.apache.guacamole.net.auth.ConnectionGroup;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.event.TunnelCloseEvent;
import org.apache.guacamole.net.event.TunnelConnectEvent;
import org.apache.guacamole.net.event.listener.Listener;
import org.apache.guacamole.protocol.GuacamoleClientInformation;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.BackupServer;
import stubs.GuacamoleHost;
import stubs.Guacd;

/**
 * The jobs of the extension as Guacamole joins them: provider and listener from guac-manifest.json,
 * the stand-in backup server and guacd on free loopback ports, a GUACAMOLE_HOME written for them.
 */
public class LindenbergBackupTest {

    /**
     * VM id that the backup stub lists for alice-desktop; the preconnection blob asserted later is
     * built from it.
     */
    static final String ALICE_VM = "0b4f6a2e-91c3-4d7a-8e55-3f2c1d9a7b10";
    /**
     * Login token that the backup stub accepts; the provider also uses it as the user identifier.
     */
    static final String TOKEN = "3c9e1f7a-5b2d-4e80-a6c4-0d8b2f9e1a63";
    /**
     * Properties shared by every home written here; on its own, as in
     * missingRequiredPropertyIsNullAndMissingOptionalUnset, it sets neither hyperv-domain nor
     * console.
     */
    static final String RDP = "hyperv-user: rdpuser\nhyperv-password: secret\nhyperv-server-layout: de-de-qwertz\n"
            + "hyperv-security: vmconnect\n";

    static BackupServer backup;
    static Guacd guacd;
    static LindenbergBackupAuthenticationProvider provider;
    static Listener listener;

    /**
     * Writes the given text as guacamole.properties into a new temporary folder and returns that
     * folder; the folder is not deleted afterwards.
     */
    static File home(String properties) throws Exception {
        File dir = Files.createTempDirectory("guacamole-home").toFile();
        Files.write(new File(dir, "guacamole.properties").toPath(), properties.getBytes());
        return dir;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; getPort() then reads the port actually bound,
        // which the properties below need.
        backup = new BackupServer(0, new FileInputStream("stubs/backup.json"));
        guacd = new Guacd(0);
        // Set before the provider is loaded, because the provider's environment field holds a
        // LocalEnvironment, which reads the folder named by guacamole.home when it is constructed.
        System.setProperty("guacamole.home", home(RDP + "hyperv-domain: BACKUP\nconsole: true\n"
                + "hyperv-url-connections: http://127.0.0.1:" + backup.getPort() + "/\n"
                + "guacd-hostname: 127.0.0.1\nguacd-port: " + guacd.getPort() + "\n").getPath());
        // Takes the first authProviders entry of the manifest and casts it, so this provider must
        // be listed first.
        provider = (LindenbergBackupAuthenticationProvider) GuacamoleHost.load("authProviders").get(0);
        listener = GuacamoleHost.<Listener>load("listeners").get(0);
    }

    @Before
    public void clear() {
        backup.requests.clear();
        guacd.connects.clear();
    }

    static Credentials alice() {
        return GuacamoleHost.credentials("alice", "wonderland", null);
    }

    static UserContext login(Credentials credentials) throws Exception {
        return provider.getUserContext(provider.authenticateUser(credentials));
    }

    static GuacamoleTunnel connect(UserContext context, String identifier) throws Exception {
        return context.getConnectionDirectory().get(identifier).connect(new GuacamoleClientInformation());
    }

    static Map<String, String> nextConnect() throws Exception {
        // guacd serves each socket on its own thread, so the connect values can arrive after
        // connect() returns; waiting up to 5 seconds covers that gap.
        Map<String, String> connect = guacd.connects.poll(5, TimeUnit.SECONDS);
        assertNotNull("guacd got no connect", connect);
        return connect;
    }

    @Test
    public void passwordLoginGivesConfigurationsWithRdpSettings() throws Exception {
        // Configurations are keyed by connection name, such as Alice Desktop, not by identifiers
        // such as alice-desktop.
        Map<String, GuacamoleConfiguration> configs = provider.getAuthorizedConfigurations(alice());
        GuacamoleConfiguration vm = configs.get("Alice Desktop");
        assertEquals("rdp", vm.getProtocol());
        assertEquals("hyperv1.backup.test", vm.getParameter("hostname"));
        assertEquals("rdpuser", vm.getParameter("username"));
        assertEquals("BACKUP", vm.getParameter("domain"));
        assertEquals("secret", vm.getParameter("password"));
        assertEquals("vmconnect", vm.getParameter("security"));
        assertEquals("true", vm.getParameter("console"));
        // The RDP login settings are not put on every configuration: Lab Switch has no username.
        assertNull(configs.get("Lab Switch").getParameter("username"));
        // A wrong password gives null from authenticateUser rather than an exception, because the
        // backup stub answers 401.
        assertNull(provider.authenticateUser(GuacamoleHost.credentials("alice", "wrong", null)));
    }

    @Test
    public void tokenLoginSendsTheTokenAndDropsGroups() throws Exception {
        Credentials credentials = GuacamoleHost.credentials(null, null, TOKEN);
        AuthenticatedUser user = provider.authenticateUser(credentials);
        // A token login has no username, so the token itself becomes the identifier.
        assertEquals(TOKEN, user.getIdentifier());
        GuacamoleConfiguration kiosk = provider.getAuthorizedConfigurations(credentials).get("Shared Kiosk");
        // Parameters whose names start with a dot carry listing data rather than guacd settings;
        // for a token login the group, user and backup ones are absent.
        assertNull(kiosk.getParameter(".group"));
        assertNull(kiosk.getParameter(".user"));
        assertNull(kiosk.getParameter(".backup"));
    }

    @Test
    public void treeGroupsByUserThenBackupOrGroup() throws Exception {
        // Two logins at once each get their own list
        AuthenticatedUser first = provider.authenticateUser(alice());
        // The admin login runs before alice's context is built, and alice's tree below must still
        // be her own.
        AuthenticatedUser admin = provider.authenticateUser(GuacamoleHost.credentials("ops-admin", "admin", null));
        UserContext context = provider.getUserContext(first);
        ConnectionGroup root = context.getRootConnectionGroup();
        // Alice's root holds a group named after her user, plus the groups Images and Lab.
        assertEquals(new HashSet<>(Arrays.asList("alice", "Images", "Lab")), root.getConnectionGroupIdentifiers());
        ConnectionGroup alice = context.getConnectionGroupDirectory().get("alice");
        // Under the user group, connections are split by backup into Daily and Weekly.
        assertEquals(new HashSet<>(Arrays.asList("Daily", "Weekly")), alice.getConnectionGroupIdentifiers());
        assertTrue(context.getConnectionGroupDirectory().get("Daily").getConnectionIdentifiers().contains("alice-desktop"));
        assertTrue(context.getConnectionGroupDirectory().get("Lab").getConnectionIdentifiers().contains("lab-switch"));
        // The Status attribute shows the VM state from the listing.
        assertEquals("Off", context.getConnectionDirectory().get("alice-server").getAttributes().get("Status"));

        root = provider.getUserContext(admin).getRootConnectionGroup();
        // For ops-admin the VMs sit directly under the root, with no groups at all.
        assertEquals(new HashSet<>(Arrays.asList("alice-desktop", "bob-desktop")), root.getConnectionIdentifiers());
        assertTrue(root.getConnectionGroupIdentifiers().isEmpty());
    }

    @Test
    public void updateUserContextListsAgain() throws Exception {
        Credentials credentials = alice();
        AuthenticatedUser user = provider.authenticateUser(credentials);
        UserContext context = provider.getUserContext(user);
        // Cleared after login so that only the relisting request remains; the stub records a
        // request before it sends its response, so poll() need not wait once updateUserContext has
        // returned.
        backup.requests.clear();
        UserContext again = provider.updateUserContext(context, user, credentials);
        assertEquals("GET /?guacamole 200", backup.requests.poll());
        // A fresh listing builds a new context rather than returning the old one; alice's listing
        // gives 4 connections.
        assertNotSame(context, again);
        assertEquals(4, again.getConnectionDirectory().getIdentifiers().size());
    }

    @Test
    public void connectingAListedVmSendsItsBlobToGuacd() throws Exception {
        GuacamoleTunnel tunnel = connect(login(alice()), "alice-desktop");
        Map<String, String> connect = nextConnect();
        // For a listed VM, the blob is the VM id followed by ;EnhancedMode=1.
        assertEquals(ALICE_VM + ";EnhancedMode=1", connect.get("preconnection-blob"));
        assertEquals("2179", connect.get("port"));
        assertEquals("rdpuser", connect.get("username"));
        // The first instruction the tunnel yields is the sync that the guacd stub sends after
        // ready, which shows that the handshake finished.
        assertEquals("sync", tunnel.acquireReader().readInstruction().getOpcode());
        tunnel.releaseReader();
        tunnel.close();
    }

    @Test
    public void connectingAnImageCreatesTheVm() throws Exception {
        UserContext context = login(alice());
        // Cleared after login so that the first request polled is the VM creation.
        backup.requests.clear();
        GuacamoleTunnel tunnel = connect(context, "image-win11");
        Map<String, String> connect = nextConnect();
        // The stub records the creation before it answers, and the provider can build the blob
        // only from that answer's X-GUID, so the request is already queued once guacd has its
        // connect.
        String created = backup.requests.poll(5, TimeUnit.SECONDS);
        assertTrue(created, created.startsWith("POST /CreateVirtualMachine win11 -> "));
        assertTrue(created, created.contains(connect.get("preconnection-blob")));
        // A created VM is reached on the port from the creation answer's X-Port, 2201 here, not on
        // the listed VM's 2179.
        assertEquals("2201", connect.get("port"));
        tunnel.close();
        // A token login can also create a VM from an image, and it gets the same port.
        tunnel = connect(login(GuacamoleHost.credentials(null, null, TOKEN)), "image-kiosk");
        assertEquals("2201", nextConnect().get("port"));
        tunnel.close();
    }

    @Test
    public void tunnelEventsStartAndStopKeepAlives() throws Exception {
        Credentials credentials = alice();
        AuthenticatedUser user = provider.authenticateUser(credentials);
        UserContext context = provider.getUserContext(user);
        // The same connection open twice: each tunnel has its keep-alive until it closes
        GuacamoleTunnel tunnel = connect(context, "alice-server");
        // Both tunnels are opened before the queue is cleared, so the two keep-alives are the only
        // requests left.
        GuacamoleTunnel second = connect(context, "alice-server");
        backup.requests.clear();
        // Each connect event makes the listener post one keep-alive that carries the VM id in
        // X-VMID.
        listener.handleEvent(new TunnelConnectEvent(user, credentials, tunnel));
        listener.handleEvent(new TunnelConnectEvent(user, credentials, second));
        // alice-server's listed mode is false and stays false, so both answers carry
        // X-EnhancedMode=false.
        for (int i = 0; i < 2; i++)
            assertEquals("POST /?guacamole keep-alive 6d21c8f0-3b7e-4a19-b2d4-8c0e5f7a1e32 X-EnhancedMode=false 200",
                    backup.requests.poll(5, TimeUnit.SECONDS));
        for (GuacamoleTunnel open : Arrays.asList(tunnel, second)) {
            open.close();
            listener.handleEvent(new TunnelCloseEvent(user, credentials, open));
        }
        // The keep-alive timer runs in a thread named after the connection; each such thread must
        // end within 5 seconds of the close events.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Alice Server")) {
                thread.join(5000);
                assertFalse("keep-alive timer still runs", thread.isAlive());
            }
        // The two connects from opening the tunnels are still queued, because clear() ran before
        // the test.
        nextConnect();
        nextConnect();
        assertNull("no reconnect without a mode change", guacd.connects.poll());
    }

    @Test
    public void changedEnhancedModeReconnectsTheSameTunnel() throws Exception {
        Credentials credentials = alice();
        AuthenticatedUser user = provider.authenticateUser(credentials);
        // An image connection, so the stub creates the VM with X-EnhancedMode false and marks it
        // booting.
        LindenbergBackupTunnel tunnel = (LindenbergBackupTunnel) connect(provider.getUserContext(user), "image-win11");
        String id = nextConnect().get("preconnection-blob");
        GuacamoleSocket first = tunnel.socket;
        UUID uuid = tunnel.getUUID();
        // The keep-alive from the connect event turns the stub's booting mode into true, so the
        // tunnel reconnects with the mode added to the blob.
        listener.handleEvent(new TunnelConnectEvent(user, credentials, tunnel));
        assertEquals(id + ";EnhancedMode=1", nextConnect().get("preconnection-blob"));
        // guacd has the connect before the new socket has its ready
        for (int i = 0; i < 50 && (tunnel.socket == null || tunnel.socket == first); i++)
            Thread.sleep(100);
        assertNotNull(tunnel.socket);
        assertNotSame(first, tunnel.socket);
        // The socket is replaced but the tunnel keeps its UUID, so the client sees the same
        // tunnel.
        assertEquals(uuid, tunnel.getUUID());
        assertEquals("sync", tunnel.acquireReader().readInstruction().getOpcode());
        tunnel.releaseReader();
        tunnel.close();
        // The close event is sent too, so that the keep-alive thread started by the connect event
        // ends.
        listener.handleEvent(new TunnelCloseEvent(user, credentials, tunnel));
    }

    @Test(expected = GuacamoleSecurityException.class)
    public void groupsRefuseConnect() throws Exception {
        // A connection group refuses to connect; only the expected GuacamoleSecurityException lets
        // the test pass.
        login(alice()).getRootConnectionGroup().connect(new GuacamoleClientInformation());
    }

    // The rules that parseJson rests on.

    @Test
    public void copyParameterKeepsJsonTextAndAbsentKeysNull() throws Exception {
        // JSON values are copied as their text, so the number 5901 becomes "5901" and booleans
        // become "true" or "false". Keys such as vm and enhancedmode are stored under a leading
        // dot, and a parameter missing from the JSON, such as hostname, stays null.
        GuacamoleConfiguration gc = provider.parseJson(Json.createReader(new StringReader(
                "{\"name\":\"n\",\"protocol\":\"vnc\",\"port\":5901,\"id\":\"x\",\"state\":\"Off\",\"vm\":false,"
                + "\"enhancedmode\":true}")).readObject(), null, null);
        assertEquals("5901", gc.getParameter("port"));
        assertEquals("true", gc.getParameter(".enhancedmode"));
        assertEquals("false", gc.getParameter(".vm"));
        assertNull(gc.getParameter("hostname"));
    }

    @Test
    public void missingRequiredPropertyIsNullAndMissingOptionalUnset() throws Exception {
        // The home is swapped only while a new LocalEnvironment is built, since LocalEnvironment
        // reads guacamole.home at construction; restoring it at once keeps the RDP-only home from
        // anything else.
        String home = System.getProperty("guacamole.home");
        System.setProperty("guacamole.home", home(RDP).getPath());
        try {
            LindenbergBackupAuthenticationProvider.environment = new LocalEnvironment();
        } finally {
            System.setProperty("guacamole.home", home);
        }
        try {
            GuacamoleConfiguration gc = provider.parseJson(Json.createReader(new StringReader(
                    "{\"name\":\"n\",\"protocol\":\"rdp\"}")).readObject(), null, null);
            // Both hyperv-domain and console are missing from this home, yet domain is still set,
            // with a null value, while console is not set at all.
            assertTrue(gc.getParameters().containsKey("domain"));
            assertNull(gc.getParameter("domain"));
            assertFalse(gc.getParameters().containsKey("console"));
        } finally {
            // A fresh LocalEnvironment on the restored home gives the later tests the full
            // properties again.
            LindenbergBackupAuthenticationProvider.environment = new LocalEnvironment();
        }
    }
}
