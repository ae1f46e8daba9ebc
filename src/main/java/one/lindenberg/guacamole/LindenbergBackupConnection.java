/*
 * A connection that Guacamole lists for a user and that opens tunnels to guacd. For service
 * configurations, connect logs the parameters with the password masked, sets the preconnection
 * blob from .id and .enhancedmode, and records itself and the client info on the configuration.
 * When .vm is "false" it creates a machine first. getsocket opens the guacd socket described in
 * guacamole.properties; LindenbergBackupTunnel also calls it to reconnect. The status string is
 * exposed as the Status attribute.
 */
package one.lindenberg.guacamole;

import java.util.HashMap;
import java.util.Map;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleServerException;
import org.apache.guacamole.environment.Environment;
import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.net.GuacamoleSocket;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.InetGuacamoleSocket;
import org.apache.guacamole.net.SSLGuacamoleSocket;
import org.apache.guacamole.net.auth.GuacamoleProxyConfiguration;
import org.apache.guacamole.net.auth.simple.SimpleConnection;
import org.apache.guacamole.protocol.ConfiguredGuacamoleSocket;
import org.apache.guacamole.protocol.GuacamoleClientInformation;
import org.apache.guacamole.protocol.GuacamoleConfiguration;

public class LindenbergBackupConnection extends SimpleConnection {
	
	/**
	 * getsocket uses this field, so parameter changes made on the configuration reach every new
	 * socket.
	 */
	private GuacamoleConfiguration config;
	private String status;
    
    public LindenbergBackupConnection() { }
	
	public LindenbergBackupConnection(String name, String identifier, LindenbergBackupConfiguration config, String status) 
	{
		setName(name);
	    setIdentifier(identifier);
	    setConfiguration(config);
		this.config = config;
		this.status = status;
	}

	public Map<String, String> getAttributes() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Status", status);
		return map;
	}
	
	/**
	 * Masks only the parameter named exactly password, and the output ends with a comma, for
	 * example "connect:hostname=h,password=****,".
	 */
	private void displayConfig(String name, GuacamoleConfiguration gc)
	{
		StringBuilder sb = new StringBuilder().append(name).append(":");
		for(String prop: gc.getParameterNames())
		{
			sb.append(prop)
	        .append("=")
	        .append("password".equals(prop) ? "****" : gc.getParameter(prop))
			.append(",");
		}
		LindenbergBackupAuthenticationProvider.debug(sb.toString());
	}
	
	/**
	 * Reads guacd's host, port and encryption from a new LocalEnvironment on each call.
	 * ConfiguredGuacamoleSocket does the handshake with the configuration as it is built; if that
	 * fails, the raw socket is closed before the exception is rethrown. If the raw socket itself
	 * cannot be opened, guacd stays null and there is nothing to close.
	 */
	public GuacamoleSocket getsocket(GuacamoleClientInformation info) throws GuacamoleException
	{
		Environment environment = new LocalEnvironment();	    
        GuacamoleProxyConfiguration proxyConfig =
            environment.getDefaultGuacamoleProxyConfiguration();
            
        String hostname = proxyConfig.getHostname();
        int port = proxyConfig.getPort();
        ConfiguredGuacamoleSocket socket;
        // The network socket to guacd, closed again if the handshake over it fails.
        GuacamoleSocket guacd = null;
        try {
        switch (proxyConfig.getEncryptionMethod()) {
            case SSL:
                socket = new ConfiguredGuacamoleSocket(
                        guacd = new SSLGuacamoleSocket(hostname, port), config, info);
                break;
            case NONE:
                socket = new ConfiguredGuacamoleSocket(
                        guacd = new InetGuacamoleSocket(hostname, port), config, info);
                break;
            default:
                throw new GuacamoleServerException("Unimplemented encryption method.");
        }
        } catch (GuacamoleException e) {
            if (guacd != null)
                guacd.close();
            throw e;
        }
		return socket;
	}
	
	/**
	 * Throws NullPointerException when no configuration is set. Service configurations need
	 * non-null .enhancedmode and .vm parameters here.
	 */
	public GuacamoleTunnel connect(GuacamoleClientInformation info)
	        throws GuacamoleException {
			    
		GuacamoleConfiguration config = getConfiguration();
        LindenbergBackupConfiguration lconfig = null;
        if (config  == null)
            throw new NullPointerException("configuration null");
		
        displayConfig("connect", config);
		if (config instanceof LindenbergBackupConfiguration) {
		    String id = config.getParameter(".id");
            if (config.getParameter(".enhancedmode").equals("true"))
                config.setParameter("preconnection-blob", id + ";EnhancedMode=1");
            else
		        config.setParameter("preconnection-blob", id);
		    lconfig = (LindenbergBackupConfiguration)config;
            lconfig.connection = this;
            lconfig.info = info;
			
			// When vm is false, a machine is created first, which sets .id, port and the blob
			// before getsocket reads them.
			String vm = config.getParameter(".vm");
			if (vm.equals("false")) {
			    lconfig.createVirtualMachine();
			}
        }
	    // getsocket runs before the tunnel exists, so a failed handshake throws here and no tunnel
	    // is recorded on lconfig.
	    GuacamoleTunnel tunnel = new LindenbergBackupTunnel(getsocket(info), config, this);
        if (lconfig != null)        
            lconfig.tunnel = tunnel;
        return tunnel;
	}
}
