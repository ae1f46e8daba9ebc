/*
 * A socket view of a tunnel that looks up the tunnel's socket field on every call instead of
 * holding a fixed socket. After LindenbergBackupTunnel.reconnect replaces that field, new readers,
 * writers and state come from the new guacd socket. A reader or writer fetched earlier stays bound
 * to the old one.
 */
package one.lindenberg.guacamole;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.io.GuacamoleReader;
import org.apache.guacamole.io.GuacamoleWriter;
import org.apache.guacamole.net.GuacamoleSocket;

public class LindenbergBackupSocket implements GuacamoleSocket {
    
	LindenbergBackupTunnel tunnel; 
	
	LindenbergBackupSocket(LindenbergBackupTunnel tunnel) {
		this.tunnel = tunnel;
	}
	
    @Override
    public GuacamoleReader getReader() {
		return tunnel.socket.getReader();
	} 

    @Override
    public GuacamoleWriter getWriter()  { 
		return tunnel.socket.getWriter();
	}

    @Override
    public void close() throws GuacamoleException {
		LindenbergBackupAuthenticationProvider.debug("LindenbergBackupSocket.close()");
		tunnel.socket.close();
	}
    
    @Override
    public boolean isOpen()  { 
		LindenbergBackupAuthenticationProvider.debug("LindenbergBackupSocket.isOpen()");
		return tunnel.socket.isOpen();
	} 
}
