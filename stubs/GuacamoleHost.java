/*
 * Stand-in for the Apache Guacamole web app, doing only its part for this extension: it reads
 * guac-manifest.json from the classpath, creates the auth providers and listeners it names, logs
 * in, prints the connection tree, connects one connection with the tunnel events around it, and
 * logs in again. It serves no web page. GUACAMOLE_HOME (or -Dguacamole.home) names the folder of
 * guacamole.properties.
 *
 * Arguments: USER PASSWORD [CONNECTION [SECONDS]], or token=TOKEN [CONNECTION [SECONDS]].
 */
package stubs;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.servlet.http.HttpServletRequest;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.auth.AuthenticatedUser;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.ConnectionGroup;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.event.TunnelCloseEvent;
import org.apache.guacamole.net.event.TunnelConnectEvent;
import org.apache.guacamole.net.event.listener.Listener;
import org.apache.guacamole.protocol.GuacamoleClientInformation;

public class GuacamoleHost {

    /** Creates each class that guac-manifest.json names under the given key. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> load(String key) throws Exception {
        // Reads only the given key from guac-manifest.json on the classpath, whereas the Guacamole
        // web app finds the manifest inside each extension .jar under GUACAMOLE_HOME/extensions
        // and also uses its other fields, such as guacamoleVersion.
        JsonObject manifest = Json.createReader(GuacamoleHost.class.getResourceAsStream("/guac-manifest.json")).readObject();
        List<T> instances = new ArrayList<>();
        for (JsonString name : manifest.getJsonArray(key).getValuesAs(JsonString.class))
            instances.add((T) Class.forName(name.getString()).getDeclaredConstructor().newInstance());
        return instances;
    }

    /** Credentials as the web app makes them, from a request that holds the token parameter. */
    public static Credentials credentials(String username, String password, String token) {
        // Every request method except getParameter("token"), getRemoteAddr and getRemoteHost gives
        // null here, where a real servlet request would supply headers, a session and the other
        // request data.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                GuacamoleHost.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return "token".equals(args[0]) ? token : null;
                        case "getRemoteAddr": return "127.0.0.1";
                        case "getRemoteHost": return "localhost";
                        default: return null;
                    }
                });
        return new Credentials(username, password, request);
    }

    private static void print(UserContext context, ConnectionGroup group, String indent) throws GuacamoleException {
        System.out.println(indent + group.getName() + "/");
        for (String id : group.getConnectionIdentifiers()) {
            Connection connection = context.getConnectionDirectory().get(id);
            System.out.println(indent + "    " + connection.getName() + " [" + id + "] Status="
                    + connection.getAttributes().get("Status"));
        }
        for (String id : group.getConnectionGroupIdentifiers())
            print(context, context.getConnectionGroupDirectory().get(id), indent + "    ");
    }

    public static void main(String[] args) throws Exception {
        AuthenticationProvider provider = GuacamoleHost.<AuthenticationProvider>load("authProviders").get(0);
        List<Listener> listeners = load("listeners");
        int next = args[0].startsWith("token=") ? 1 : 2;
        Credentials credentials = next == 1 ? credentials(null, null, args[0].substring(6))
                : credentials(args[0], args[1], null);

        AuthenticatedUser user = provider.authenticateUser(credentials);
        if (user == null) {
            System.out.println("login refused");
            System.exit(1);
        }
        UserContext context = provider.getUserContext(user);
        print(context, context.getRootConnectionGroup(), "");

        if (args.length > next) {
            Connection connection = context.getConnectionDirectory().get(args[next]);
            if (connection == null) {
                System.out.println("no connection " + args[next]);
                System.exit(1);
            }
            GuacamoleTunnel tunnel = connection.connect(new GuacamoleClientInformation());
            System.out.println("tunnel " + tunnel.getUUID() + ": " + tunnel.acquireReader().readInstruction());
            tunnel.releaseReader();
            for (Listener listener : listeners)
                listener.handleEvent(new TunnelConnectEvent(user, credentials, tunnel));
            Thread.sleep(1000 * (args.length > next + 1 ? Integer.parseInt(args[next + 1]) : 2));
            System.out.println("closing tunnel " + tunnel.getUUID());
            tunnel.close();
            for (Listener listener : listeners)
                listener.handleEvent(new TunnelCloseEvent(user, credentials, tunnel));
        }

        UserContext again = provider.updateUserContext(context, user, credentials);
        System.out.println("updateUserContext: " + again.getConnectionDirectory().getIdentifiers().size() + " connections");
        System.exit(0);
    }
}
