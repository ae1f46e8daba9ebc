/*
 * Builds a per-login Guacamole user context whose connections come from a map of backup
 * configurations, arranged into an in-memory tree of organizational groups. The constructor does
 * all the work. Each configuration becomes a connection and is filed under a group derived from
 * its hidden parameters. The finished connections, the groups and a single user are then wrapped
 * in simple directories. Every getter afterwards just returns those fixed objects or empty
 * collections, so the tree never changes after construction.
 */
package one.lindenberg.guacamole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.form.Form;
import org.apache.guacamole.net.auth.ActiveConnection;
import org.apache.guacamole.net.auth.ActivityRecord;
import org.apache.guacamole.net.auth.ActivityRecordSet;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.ConnectionGroup;
import org.apache.guacamole.net.auth.ConnectionRecord;
import org.apache.guacamole.net.auth.Directory;
import org.apache.guacamole.net.auth.SharingProfile;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.UserGroup;
import org.apache.guacamole.net.auth.simple.SimpleActivityRecordSet;
import org.apache.guacamole.net.auth.simple.SimpleConnectionDirectory;
import org.apache.guacamole.net.auth.simple.SimpleConnectionGroupDirectory;
import org.apache.guacamole.net.auth.simple.SimpleDirectory;
import org.apache.guacamole.net.auth.simple.SimpleUser;
import org.apache.guacamole.net.auth.simple.SimpleUserDirectory;
import org.apache.guacamole.protocol.GuacamoleConfiguration;

public class LindenbergBackupUserContext implements UserContext {
  /**
   * Identifier and name of the top group; every created group that is not nested under a user
   * group points here as its parent.
   */
  private static final String ROOT_IDENTIFIER = "ROOT";
  private static final String VM_IDENTIFIER = "(Virtual Machines)";

  private final AuthenticationProvider authProvider;
  private final User self;

  private final Directory<User> userDirectory;
  /**
   * These are public as well as final, so callers may read the directories directly as well as
   * through the getters.
   */
  public final Directory<ConnectionGroup> connectionGroupDirectory;
  public final Directory<Connection> connectionDirectory;

  private LindenbergConnectionGroup rootGroup;
  private LindenbergConnectionGroup vmGroup;

  public LindenbergBackupUserContext(AuthenticationProvider authProvider, Map<String,GuacamoleConfiguration> configs) {
    // A random UUID string always contains dashes, so a context built without a username lists
    // every connection straight under the root group.
    this(authProvider, UUID.randomUUID().toString(), configs);
  }

  public LindenbergBackupUserContext(AuthenticationProvider authProvider, String username, Map<String,GuacamoleConfiguration> configs) {
    System.out.println("LindenbergBackupUserContext("+username+")");

    // Usernames containing a dash get all connections directly below the root group
    boolean nogroups = username.contains("-");

    // Build collection of all connection identifiers
    Collection<String> connectionIdentifiers = new ArrayList<>(configs.size());
    // Groups created so far, keyed by name. Backup groups and user groups share this map, so a
    // backup named like a user resolves to the same group.
    Map<String, LindenbergConnectionGroup> connectionGroups = new HashMap<>();

    rootGroup = new LindenbergConnectionGroup(ROOT_IDENTIFIER, ROOT_IDENTIFIER, null);
    connectionGroups.put(ROOT_IDENTIFIER, rootGroup);

    // Build as many connections as there are configurations
    Collection<Connection> connections = new ArrayList<>(configs.size());
    for (Map.Entry<String, GuacamoleConfiguration> configEntry : configs.entrySet()) {

        // Every value must be a LindenbergBackupConfiguration, otherwise the cast throws
        // ClassCastException and construction fails.
        LindenbergBackupConfiguration config = (LindenbergBackupConfiguration) configEntry.getValue();

        // Build corresponding connection
        String identifier = config.getParameter(".identifier");
        LindenbergBackupConnection connection = new LindenbergBackupConnection(
            config.getParameter(".name"),
            identifier,
            config,
            config.getParameter(".state")
        );

        String group = config.getParameter(".group");
        String backup = config.getParameter(".backup");
        String user = config.getParameter(".user");

        // An explicit group overrides the backup name and drops the user level, so the connection
        // lands in that group directly under root.
        if (group!=null) {
          backup = group;
          user = null;
        }

          if (nogroups) {
              rootGroup.addConnection(connection);
        } else {

              connection.setParentIdentifier(backup);

              // Placement is decided only when a backup group is first seen. Later configurations
              // with the same backup but a different user reuse the existing group where it
              // already sits.
              LindenbergConnectionGroup cgbackup = connectionGroups.get(backup);
              if (cgbackup==null) {
                  cgbackup = new LindenbergConnectionGroup(backup, backup, ROOT_IDENTIFIER);
                  connectionGroups.put(backup,cgbackup);
                  // Both a missing user and the literal text null mean no user level. For example,
                  // backup b1 with user u1 gives ROOT > u1 > b1 > connection, while user null
                  // gives ROOT > b1 > connection.
                  if (!(user == null || "null".equals(user))) {
                      cgbackup.setParentIdentifier(user);
                      LindenbergConnectionGroup cguser = connectionGroups.get(user);
                      if (cguser == null) {
                          cguser = new LindenbergConnectionGroup(user,user,ROOT_IDENTIFIER);
                          connectionGroups.put(user, cguser);
                          rootGroup.addConnectionGroup(cguser);
                      }
                      cguser.addConnectionGroup(cgbackup);
                  } else {
                      rootGroup.addConnectionGroup(cgbackup);
                  }
              }
              // addConnection also sets the connection's parent to this group, repeating the
              // assignment made above.
              cgbackup.addConnection(connection);
          }


        // Add connection
        connections.add(connection);
        connectionIdentifiers.add(identifier);
    }

    // Collects every group, root included, for the group directory; the same objects also form the
    // tree reachable from getRootConnectionGroup.
    Collection<ConnectionGroup> cgcollection = new HashSet<>();
    for (LindenbergConnectionGroup entry: connectionGroups.values()) {
        cgcollection.add(entry);
    }

    // The user is given no individual connection identifiers and only the root group identifier.
    self = new SimpleUser(username, new HashSet<>(), Collections.singleton(rootGroup.getIdentifier()));
    userDirectory = new SimpleUserDirectory(self);
    connectionDirectory = new SimpleConnectionDirectory(connections);
    connectionGroupDirectory = new SimpleConnectionGroupDirectory(cgcollection);
    this.authProvider = authProvider;
  }

  @Override
  public User self() {
    return self;
  }

  @Override
  public Object getResource() throws GuacamoleException {
    return null;
  }

  @Override
  public AuthenticationProvider getAuthenticationProvider() {
    return authProvider;
  }

  @Override
  public Directory<User> getUserDirectory() throws GuacamoleException {
      return userDirectory;
  }

  @Override
  public Directory<Connection> getConnectionDirectory()
      throws GuacamoleException {
      return connectionDirectory;
  }

  @Override
  public Directory<ConnectionGroup> getConnectionGroupDirectory()
      throws GuacamoleException {
      return connectionGroupDirectory;
  }

  @Override
  public ConnectionGroup getRootConnectionGroup() throws GuacamoleException {
      return rootGroup;
  }

  @Override
  public Directory<SharingProfile> getSharingProfileDirectory() throws GuacamoleException {
    // Sharing profiles, active connections and history are not tracked; each call returns a new
    // empty directory or record set.
    return new SimpleDirectory<>();
  }

  @Override
  public Directory<ActiveConnection> getActiveConnectionDirectory()
      throws GuacamoleException {
    return new SimpleDirectory<>();
  }

  @Override
  public ActivityRecordSet<ConnectionRecord> getConnectionHistory()
      throws GuacamoleException {
    return new SimpleActivityRecordSet<>();
  }

  @Override
  public ActivityRecordSet<ActivityRecord> getUserHistory()
      throws GuacamoleException {
    return new SimpleActivityRecordSet<>();
  }

  @Override
  public Collection<Form> getUserAttributes() {
    // No extra attribute forms are offered for users, connections, groups or sharing profiles.
    return Collections.<Form>emptyList();
  }

  @Override
  public Collection<Form> getConnectionAttributes() {
    return Collections.<Form>emptyList();
  }

  @Override
  public Collection<Form> getConnectionGroupAttributes() {
    return Collections.<Form>emptyList();
  }

  @Override
  public Collection<Form> getSharingProfileAttributes() {
    return Collections.<Form>emptyList();
  }

  @Override
  public void invalidate() {
    // No invalidation necessary
  }

    @Override
    public Directory<UserGroup> getUserGroupDirectory() throws GuacamoleException {
        return null;
    }

    @Override
    public Collection<Form> getUserGroupAttributes() {
        return null;
    }
}
