/*
 * Models an in-memory organizational group that records only the identifiers of its child
 * connections and child groups. Adding a child stores its identifier here and sets the child's
 * parent to this group, keeping both directions of the link in step. The group reports no activity
 * and no attributes, and it refuses direct connection.
 */
package one.lindenberg.guacamole;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleSecurityException;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.auth.AbstractConnectionGroup;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.ConnectionGroup;
import org.apache.guacamole.protocol.GuacamoleClientInformation;

/**
 * Organizational ConnectionGroup holding the identifiers of its
 * connections and child connection groups.
 */
public class LindenbergConnectionGroup
    extends AbstractConnectionGroup {

  /**
   * The connection identifiers belonging to this connection group
   */
  private final Set<String> connectionIdentifiers;

  /**
   * The connection group identifiers belonging to this connection group
   */
  private final Set<String> connectionGroupIdentifiers;

    /**
     * Both identifier sets start empty; parent may be null, as it is for the root group.
     */
    public LindenbergConnectionGroup(String name, String identifier, String parent) {
        this.setName(name);
        this.setIdentifier(identifier);
        this.setType(Type.ORGANIZATIONAL);
        this.setParentIdentifier(parent);
        this.connectionIdentifiers = new HashSet<>();
        this.connectionGroupIdentifiers = new HashSet<>();
    }

    public void addConnection(Connection connection) {
        connectionIdentifiers.add(connection.getIdentifier());
        connection.setParentIdentifier(this.getIdentifier());
    }

    public void addConnectionGroup(ConnectionGroup connectionGroup) {
        connectionGroupIdentifiers.add(connectionGroup.getIdentifier());
        connectionGroup.setParentIdentifier(this.getIdentifier());
    }
  @Override
  public int getActiveConnections() {
    return 0;
  }

  @Override
  public Set<String> getConnectionIdentifiers() {
      // Returns the live set, so additions made later through addConnection are visible to anyone
      // already holding it.
      return connectionIdentifiers;
  }

  @Override
  public Set<String> getConnectionGroupIdentifiers() {
      return connectionGroupIdentifiers;
  }

  @Override
  public Map<String, String> getAttributes() {
      return Collections.emptyMap();
  }

  /**
   * Supplied attributes are discarded, which matches the always empty getAttributes.
   */
  @Override
  public void setAttributes(Map<String, String> attributes) {
  }

  @Override
    public GuacamoleTunnel connect(GuacamoleClientInformation info) throws GuacamoleException {
        // Organizational groups are containers only, so connecting to one is always refused.
        throw new GuacamoleSecurityException("Permission denied.");
    }

}
