/*
 * Holds one connection's parameters together with the login that fetched them, and keeps a machine
 * reported as in use while tunnels are open to it. When a tunnel opens, connect starts a timer for
 * that tunnel that POSTs the machine id to the service every 30 seconds. The reply's
 * X-EnhancedMode header is stored, and when it changes the tunnel reconnects with the client
 * information saved by LindenbergBackupConnection. close cancels that tunnel's timer, so it relies
 * on connect having run first. createVirtualMachine asks the service for a machine built from
 * .image and takes its id, port and name from the reply headers.
 */
package one.lindenberg.guacamole;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.protocol.GuacamoleClientInformation;
import org.apache.guacamole.protocol.GuacamoleConfiguration;

public class LindenbergBackupConfiguration extends GuacamoleConfiguration {
	
	private static final long serialVersionUID = -4095200038178609032L;
	
	private void debug(String s) {
        LindenbergBackupAuthenticationProvider.debug(s + "-" + name);
    }
	
	public boolean logparameters = false;
	
	/**
	 * Key in the provider's map and thread name of every timer this configuration starts.
	 */
	String name;
	private Credentials credentials;
	private String token;
	
	// One keep-alive timer for each open tunnel of this configuration.
	private Map<GuacamoleTunnel, Timer> timers = new ConcurrentHashMap<GuacamoleTunnel, Timer>(); 
	
	/**
	 * Set by LindenbergBackupConnection.connect. The tickle task reconnects with info, and tunnel
	 * holds the latest tunnel opened from this configuration.
	 */
	protected LindenbergBackupConnection connection;
	protected GuacamoleClientInformation info;
	protected GuacamoleTunnel tunnel;
	
	LindenbergBackupConfiguration(String name, Credentials credentials, String token) {
		this.name = name;
		this.credentials = credentials;
		this.token = token;
	}
	
	/**
	 * A missing header counts as false, and the value is lowercased, so "True" matches. The blob
	 * is the id, with ";EnhancedMode=1" added in enhanced mode; id abc gives "abc;EnhancedMode=1".
	 * Returns true when the mode differs from the stored one, including when none was stored yet.
	 */
	public boolean updateEnhancedMode(HttpURLConnection con) {
		String id = getParameter(".id");
        String oldmode = getParameter(".enhancedmode");
        String enhancedMode = con.getHeaderField("X-EnhancedMode");
        if (enhancedMode == null) {
            enhancedMode = "false";
            debug("enhancedMode missing");
        }
        enhancedMode = enhancedMode.toLowerCase();
        setParameter(".enhancedmode", enhancedMode);
        if (enhancedMode.equals("true"))
            setParameter("preconnection-blob", id + ";EnhancedMode=1");
        else
            setParameter("preconnection-blob", id);
		debug(enhancedMode + "," + getParameter("preconnection-blob"));
		return !enhancedMode.equals(oldmode);
	}
	
	/**
	 * Does nothing without .image. Headers missing from the reply set their parameters to null.
	 * Errors are printed and not passed on, so the caller continues with whatever parameters were
	 * set.
	 */
	public void createVirtualMachine()
	{
		String image = getParameter(".image");
		if (image == null)
		    return;
		try
		{
		    HttpURLConnection con = LindenbergBackupAuthenticationProvider.getConnection(credentials, token, "CreateVirtualMachine");
			con.setRequestMethod("POST");
			con.setRequestProperty("X-Image", image);
			debug("CreateVirtualMachine-response:" + con.getResponseCode() + "-" + image);
			String id = con.getHeaderField("X-GUID"); 
			setParameter(".id", id);
			setParameter("port", con.getHeaderField("X-Port"));
			setParameter(".name", con.getHeaderField("X-Name"));
			
			// Runs after .id is stored, because it builds the preconnection blob from that id.
			updateEnhancedMode(con);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public class LindenbergTickleTask extends TimerTask {
		private LindenbergBackupConfiguration configuration;
		private GuacamoleTunnel tunnel;
        private int counter = 0;
		
		public LindenbergTickleTask(LindenbergBackupConfiguration configuration, GuacamoleTunnel tunnel) {
            this.configuration = configuration;
			this.tunnel = tunnel;
		}

		// Periodically notifies the server that the virtual machine is still in use
		@Override
		public void run() {
			String vmid = configuration.getParameter(".id");
			// Machines without an id are not reported.
			if (vmid == null)
			    return;
			try { 
				// connect creates the task with this as configuration, so the outer credentials
				// and configuration.token belong to the same object.
				HttpURLConnection con = LindenbergBackupAuthenticationProvider.getConnection(credentials, configuration.token, "?guacamole");
				con.setRequestMethod("POST");
				con.setRequestProperty("X-VMID", vmid);
				debug("TickleTask-response:" + con.getResponseCode() + "-" + vmid);
				// On a mode change the tunnel replaces its guacd socket, so the new preconnection
				// blob takes effect.
				if (configuration.updateEnhancedMode(con))
					((LindenbergBackupTunnel)tunnel).reconnect(configuration.info);
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * The first run is immediate (delay 0) and then repeats every 30000 ms. Each call starts a new
	 * timer thread named after the configuration.
	 */
	public void connect(GuacamoleTunnel tunnel, Credentials credentials) {
		debug("connect");
		 TimerTask task = new LindenbergTickleTask(this, tunnel);
         Timer timer = new Timer(name);
         timers.put(tunnel, timer);
         timer.scheduleAtFixedRate(task, 0, 30000);
	}
	
	/**
	 * Expects connect to have run first for this tunnel; otherwise its timer is null here.
	 */
	public void close(GuacamoleTunnel tunnel, Credentials credentials) {
		// Cancelling stops later runs; a run already in progress still finishes.
		timers.remove(tunnel).cancel();
	}
	
	public void stateChange(boolean close, GuacamoleTunnel tunnel, Credentials credentials) {
		if (close)
			close(tunnel, credentials);
		else
			connect(tunnel, credentials);
	}
}
