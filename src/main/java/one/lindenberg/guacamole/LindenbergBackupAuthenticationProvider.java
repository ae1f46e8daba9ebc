/*
 * Supplies Guacamole with connections fetched from an HTTP service and reacts to tunnel events.
 * getAuthorizedConfigurations takes either a "token" request parameter or the username and
 * password. It sends an authenticated GET built by getConnection and parses the JSON array in the
 * reply into configurations keyed by name, adding RDP parameters from guacamole properties. The
 * map is stored in configs under the credentials, and getUserContext removes it from there, so
 * authorization must run first for the same credentials. handleEvent passes tunnel connect and
 * close events to the tunnel's configuration, which starts or stops its keep-alive timer.
 */
package one.lindenberg.guacamole;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.apache.commons.codec.binary.Base64;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.environment.Environment;
import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.auth.AuthenticatedUser;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.simple.SimpleAuthenticationProvider;
import org.apache.guacamole.net.event.TunnelCloseEvent;
import org.apache.guacamole.net.event.TunnelConnectEvent;
import org.apache.guacamole.net.event.listener.Listener;
import org.apache.guacamole.properties.StringGuacamoleProperty;
import org.apache.guacamole.protocol.GuacamoleConfiguration;

public class LindenbergBackupAuthenticationProvider extends SimpleAuthenticationProvider implements Listener {
    
	/**
	 * Name under which Guacamole registers this provider.
	 */
	public String getIdentifier() {
	    return "GuacamoleLindenbergBackupProvider";
	}
	
	/**
	 * Shared by all instances and by the static helpers. It stays null until
	 * getAuthorizedConfigurations first runs, so getConnection and the def*Parameter helpers
	 * depend on that call having happened.
	 */
	public static Environment environment = null;
	
    /**
     * Takes the member as a string when it is one; otherwise it falls back to the value's JSON
     * text, so a number or boolean arrives as, say, "3389" or "true". When the member is absent,
     * both attempts throw and the parameter is set to null.
     */
    private void copyParameter(GuacamoleConfiguration gc, String name, JsonObject json, String prop) {
        String value = null;
        try {
            value = json.getString(prop);
        } catch (Exception e) { 
            try {
                value = json.get(prop).toString();
            } catch (Exception e1) { }
        }
        gc.setParameter(name, value);
    }    
    
	/**
	 * Names of guacamole.properties entries read through environment. Url is the base address of
	 * the connection service; the others supply RDP parameters in parseJson.
	 */
	public static final StringGuacamoleProperty Url = new StringGuacamoleProperty() {
        @Override
        public String getName() { return "hyperv-url-connections"; }
    };

    public static final StringGuacamoleProperty Domain = new StringGuacamoleProperty() {
        @Override
        public String getName() { return "hyperv-domain"; }
    };
    
    public static final StringGuacamoleProperty User = new StringGuacamoleProperty() {
        @Override
        public String getName() { return "hyperv-user"; }
    };

    public static final StringGuacamoleProperty Password = new StringGuacamoleProperty() {
        @Override
        public String getName() { return "hyperv-password"; }
    };

    public static final StringGuacamoleProperty ServerLayout = new StringGuacamoleProperty() {
        @Override
        public String getName() { return "hyperv-server-layout"; }
    };

    public static final StringGuacamoleProperty Console = new StringGuacamoleProperty() {
        @Override
        public String getName() { return "console"; }
    };
	
    public static final StringGuacamoleProperty ConsoleAudio = new StringGuacamoleProperty() {
        @Override
        public String getName() { return "console-audio"; }
    };

    public static final StringGuacamoleProperty IgnoreCert = new StringGuacamoleProperty() {
        @Override
        public String getName() { return "hyperv-ignore-cert"; }
    };

    public static final StringGuacamoleProperty Security = new StringGuacamoleProperty() {
        @Override
        public String getName() { return "hyperv-security"; }
    };
    
    
    /** The last fetched map of each login's credentials, until getUserContext takes it. */
    private Map<Credentials, Map<String, GuacamoleConfiguration>> configs =
            Collections.synchronizedMap(new HashMap<Credentials, Map<String, GuacamoleConfiguration>>());
    /**
     * A missing property makes getRequiredProperty throw. The stack trace is printed, the setting
     * stays null and the parameter is still set to null, so parsing of the remaining parameters
     * carries on.
     */
    private void defRequiredParameter(GuacamoleConfiguration gc, String name, StringGuacamoleProperty property) {
        String setting = null;
        try {
            setting =  environment.getRequiredProperty(property);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (setting == null)
           debug("undefined property: " + property.getName());
        gc.setParameter(name, setting);
    }  
    
    /**
     * Unlike the required variant, this leaves the parameter untouched when the property is absent
     * or cannot be read.
     */
    private void defOptionalParameter(GuacamoleConfiguration gc, String name, StringGuacamoleProperty property) {
        String setting = null;
        try {
            setting =  environment.getProperty(property);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        if (setting == null) return;
        gc.setParameter(name, setting);
    }      
    
    /**
     * Writes a timestamped line to standard output. Each call creates its own SimpleDateFormat, so
     * concurrent callers share no formatter.
     */
    public static void debug(String s) {
        System.out.println("LindenbergBackup - " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + ":" + s);
    }
    
	/**
	 * Builds the request without sending it: a GET to the configured base URL plus suffix. With a
	 * token the header is "XVMToken " plus the Base64 of the token; otherwise it is "Basic " plus
	 * the Base64 of user:password, so user a with password b gives "Basic YTpi". Returns null when
	 * there is neither a token nor both a username and a password.
	 */
	public static HttpURLConnection getConnection(Credentials credentials, String token, String suffix) throws GuacamoleException, IOException    
	{
		URL url = new URL(environment.getRequiredProperty(Url) + suffix);
		debug(url.toString());
		if (token == null && (credentials == null || credentials.getUsername() == null 
		        || credentials.getPassword() == null))
		    return null;
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		String authString = token != null ? token : credentials.getUsername() + ":" + credentials.getPassword();                     
        byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
        String authStringEnc = new String(authEncBytes);
        con.setRequestProperty("Authorization", (token != null ? "XVMToken " : "Basic ") + authStringEnc);
        con.setRequestMethod("GET");
        con.setUseCaches(false);
        return con;		    
	}
	
    /**
     * Only tunnels made by LindenbergBackupConnection carry a LindenbergBackupConfiguration; any
     * other tunnel is ignored. close true stops that configuration's timer for this tunnel, and
     * false starts one.
     */
    private void requestChange(boolean close, GuacamoleTunnel tunnel, Credentials credentials) throws IOException, GuacamoleException {
        if (tunnel instanceof LindenbergBackupTunnel) {
            GuacamoleConfiguration configuration = ((LindenbergBackupTunnel)tunnel).config;
			if (!(configuration instanceof LindenbergBackupConfiguration))	
                    return;
			((LindenbergBackupConfiguration)configuration).stateChange(close, tunnel, credentials);
        }
    }
	
	/**
	 * Because the map is removed rather than read, a second call with the same credentials finds
	 * nothing and returns null.
	 */
	public UserContext getUserContext(AuthenticatedUser authenticatedUser) throws GuacamoleException {
		debug("getUserContext");
		// Null unless a successful getAuthorizedConfigurations has stored a map for these credentials.
		Map<String, GuacamoleConfiguration> map = configs.remove(authenticatedUser.getCredentials());
		if (map == null) return null;
		return new LindenbergBackupUserContext(this, authenticatedUser.getIdentifier(), map);
	}
	
	/**
	 * The list is fetched anew from the credentials of authorizedUser on each update, so new
	 * machine states and entries show up; the separate credentials argument is not read.
	 */
	public UserContext updateUserContext(UserContext context, 
            AuthenticatedUser authorizedUser,
            Credentials credentials) throws GuacamoleException {
		debug("updateUserContext");
		Map<String, GuacamoleConfiguration> map = getAuthorizedConfigurations(authorizedUser.getCredentials());
		// Used here at once, so not kept for getUserContext.
		configs.remove(authorizedUser.getCredentials());
		return new LindenbergBackupUserContext(this, authorizedUser.getIdentifier(), map);
	}
    
    /**
     * name and protocol are required, since getString throws when either is missing. For rdp
     * entries the username, domain, password, layout and security come from properties, so every
     * RDP entry gets the same values. Parameters whose names begin with a dot hold service data,
     * such as id, state, vm and image, that LindenbergBackupConfiguration and
     * LindenbergBackupConnection read later.
     */
    public LindenbergBackupConfiguration parseJson(JsonObject result, Credentials credentials, String token) {
        String name = result.getString("name");    
        LindenbergBackupConfiguration gc = new LindenbergBackupConfiguration(name, credentials, token);
        gc.setProtocol(result.getString("protocol"));
		copyParameter(gc, "hostname", result, "host");
        copyParameter(gc, "port",  result, "port");
        if (gc.getProtocol().equals("rdp")) {
            defRequiredParameter(gc, "username", User);
            defRequiredParameter(gc, "domain", Domain);
            defRequiredParameter(gc, "password", Password);
            defRequiredParameter(gc, "server-layout", ServerLayout);
            defOptionalParameter(gc, "console", Console); 
            defOptionalParameter(gc, "console-audio", ConsoleAudio); 
            defOptionalParameter(gc, "ignore-cert", IgnoreCert); 
            defRequiredParameter(gc, "security", Security);  
        }
        // An entry with an id is a known machine: its id and state are copied as well.
        String id = result.get("id") != null ? result.getString("id") : null;
        copyParameter(gc,  ".enhancedmode",  result, "enhancedmode");
        if (id != null) {
            copyParameter(gc, ".id", result, "id");
			copyParameter(gc, ".state", result, "state");
			if (result.getBoolean("vm")) {
			    name = name + " (" + result.getString("state") + ")";
			}
        }
        copyParameter(gc, ".name", result, "name");
        copyParameter(gc, ".identifier", result, "identifier");
        // Group, user and backup are kept only for username-and-password logins, not for token
        // logins.
        if (token == null) {         
            copyParameter(gc, ".group", result, "group");
            copyParameter(gc, ".user", result, "user");
            copyParameter(gc, ".backup", result, "backup");
        }
        copyParameter(gc, ".vm", result, "vm");
        copyParameter(gc, ".image", result, "image");
        return gc;
    }
    
	/**
	 * The body must be a JSON array of objects; readArray throws on anything else, and
	 * getAuthorizedConfigurations rethrows that as a GuacamoleException. An entry with a name seen
	 * before replaces the earlier one in the map.
	 */
	public Map<String, GuacamoleConfiguration> parseJson(InputStream input, Credentials credentials, String token)	    
	{		 	    
        debug("before json parsing");		 
		Map<String, GuacamoleConfiguration> map = new HashMap<String, GuacamoleConfiguration>();
		JsonReader rdr = Json.createReader(input);
		JsonArray array = rdr.readArray();	
		rdr.close();
        debug("after json parsing");		
        for ( JsonObject result : array.getValuesAs( JsonObject.class ) ) {
            LindenbergBackupConfiguration gc = parseJson(result, credentials, token);
            map.put(gc.name, gc);
        }
        debug("before return");
		configs.put(credentials, map);
		return map; 
	}
	
    /**
     * A token parameter on the login request takes precedence: it becomes the username and the
     * password is not checked. Without a token, a missing username or password returns null. A
     * reply other than 200 also returns null; any other failure, network errors included, is
     * printed and rethrown as a GuacamoleException.
     */
    public Map<String, GuacamoleConfiguration> getAuthorizedConfigurations(Credentials credentials)
	throws GuacamoleException
    {
		try {
		    debug("begin getAuthorizedConfigurations");
		    if (environment == null)
		        environment = new LocalEnvironment();
		    String token = credentials.getRequest() != null ? credentials.getRequest().getParameter("token") : null;
			if (token != null)  {
			    credentials.setUsername(token);
			} else {
		        if (credentials == null || credentials.getUsername() == null 
		            || credentials.getPassword() == null)
		            return null;
		    }
		    HttpURLConnection con = getConnection(credentials, token, "?guacamole");
		    debug("before getResponseCode");
            // getResponseCode is what sends the request and waits for the reply.
            int status = con.getResponseCode();
            debug("after getResponseCode");
            if (status != HttpURLConnection.HTTP_OK) return null;
            Map<String, GuacamoleConfiguration> map = parseJson(con.getInputStream(), credentials, token);
			configs.put(credentials, map);
			return map;
		} catch(Throwable ex) {
			debug("exception");
            ex.printStackTrace();
            throw new GuacamoleException(ex);
        }
	}
	
	/**
	 * Called for every Guacamole event; only tunnel connect and close events are acted on.
	 * Failures are printed and not passed on to the caller.
	 */
	public void handleEvent(Object event) throws GuacamoleException {		
		try {
		if (event instanceof TunnelCloseEvent) {
			TunnelCloseEvent closeevent = (TunnelCloseEvent) event;
			requestChange(true,  closeevent.getTunnel(), closeevent.getCredentials());
		} else if (event instanceof TunnelConnectEvent) {
			TunnelConnectEvent connectevent = (TunnelConnectEvent) event;
			requestChange(false,  connectevent.getTunnel(), connectevent.getCredentials());
		}
		} catch (Exception ex) { ex.printStackTrace(); }
	}
}
