/*
 * A tunnel whose guacd socket can be swapped while the tunnel stays open. The socket is wrapped in
 * a FilteredGuacamoleSocket that uses one filter for both directions. getSocket returns a
 * LindenbergBackupSocket that reads the current socket on each call. reconnect closes the old
 * socket and opens a new one through the connection with the given client information.
 */
package one.lindenberg.guacamole;

import java.util.UUID;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.AbstractGuacamoleTunnel;
import org.apache.guacamole.net.GuacamoleSocket;
import org.apache.guacamole.protocol.FilteredGuacamoleSocket;
import org.apache.guacamole.protocol.GuacamoleClientInformation;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.apache.guacamole.protocol.GuacamoleFilter;
import org.apache.guacamole.protocol.GuacamoleInstruction;

public class LindenbergBackupTunnel extends AbstractGuacamoleTunnel {

	LindenbergBackupConnection connection;
	GuacamoleConfiguration config;
	GuacamoleSocket socket;
    
    /**
     * Passes instructions through unchanged. While discardinstruction is set, it returns null
     * instead, which drops the instruction.
     */
    class LindenbergBackupFilter implements GuacamoleFilter { 
        protected boolean discardinstruction = false;
        /**
         * Counts down past zero; logging stops once it goes negative, so three instructions are
         * logged.
         */
        private int counter = 3;
        
        public GuacamoleInstruction filter(GuacamoleInstruction input) throws GuacamoleException {
            if (discardinstruction) {
				LindenbergBackupAuthenticationProvider.debug("discarding instruction");
                return null;
			}
            // Only the first few passed instructions are logged
            if (--counter >= 0)
                LindenbergBackupAuthenticationProvider.debug("processing instruction");
            return input;
        }
    }
	
	public UUID getUUID() {
		return uuid;
	}
	
	public GuacamoleSocket getSocket() {
		LindenbergBackupAuthenticationProvider.debug("LindenbergBackupTunnel.getSocket()");
		return new LindenbergBackupSocket(this);
	}
	
	LindenbergBackupFilter filter = new LindenbergBackupFilter();
	UUID uuid;
	
	/**
	 * The field is cleared before the old socket is closed, and it stays null if opening the new
	 * one fails. A new filter replaces the old one, so its log count starts again at three.
	 */
	public void reconnect(GuacamoleClientInformation info) {
	    LindenbergBackupAuthenticationProvider.debug("LindenbergBackupTunnel.reconnect()");
        GuacamoleSocket gcsocket = socket; 
		socket = null;
		try {
			gcsocket.close();
		} catch (Exception ex) { ex.printStackTrace(System.out); }
        try {
            filter = new LindenbergBackupFilter();
            filter.discardinstruction = true;
            socket = new FilteredGuacamoleSocket(connection.getsocket(info), filter, filter);
            filter.discardinstruction = false;
		} catch (Exception ex) {ex.printStackTrace(System.out); }
	}
	
    /**
     * The socket is wrapped at once, so every instruction passes through filter from the start.
     * Each tunnel gets a random UUID.
     */
    public LindenbergBackupTunnel(GuacamoleSocket socket, GuacamoleConfiguration config, LindenbergBackupConnection connection) {
		this.connection = connection;
		this.config = config;
        uuid = UUID.randomUUID();
		this.socket = new FilteredGuacamoleSocket(socket, filter, filter);
	}
}
