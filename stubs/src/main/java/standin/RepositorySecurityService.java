// Stand-in for the host's security service: users and groups read from the repository's configuration nodes.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.util.JcrUtils;
import org.talvovia.repository.security.Group;
import org.talvovia.repository.security.SecurityService;
import org.talvovia.repository.security.User;

/**
 * Users are the nodes under {@value #USERS}, groups the nodes under {@value #GROUPS}; a group's
 * {@code hipposys:members} names its users.
 */
public class RepositorySecurityService implements SecurityService {

    public static final String USERS = "/hippo:configuration/hippo:users";
    public static final String GROUPS = "/hippo:configuration/hippo:groups";

    private final Session session;

    public RepositorySecurityService(final Session systemSession) {
        this.session = systemSession;
    }

    @Override
    public synchronized User getUser(final String userId) throws RepositoryException {
        final Node userNode = JcrUtils.getNodeIfExists(USERS + "/" + userId, session);
        if (userNode == null) {
            throw new ItemNotFoundException("No user '" + userId + "'");
        }
        final String firstName = JcrUtils.getStringProperty(userNode, "hipposys:firstname", null);
        final String lastName = JcrUtils.getStringProperty(userNode, "hipposys:lastname", null);
        final Set<String> memberships = new TreeSet<>();
        for (Node group : groupNodes()) {
            if (Arrays.asList(JcrUtils.getMultipleStringProperty(group, "hipposys:members", new String[0])).contains(userId)) {
                memberships.add(group.getName());
            }
        }
        return new User() {
            public String getId() { return userId; }
            public String getFirstName() { return firstName; }
            public String getLastName() { return lastName; }
            public Set<String> getMemberships() { return memberships; }
        };
    }

    @Override
    public synchronized Iterable<Group> getGroups(final long offset, final long limit) {
        final List<Group> groups = new ArrayList<>();
        try {
            long index = 0;
            for (Node group : groupNodes()) {
                if (index++ >= offset && (limit <= 0 || groups.size() < limit)) {
                    final String id = group.getName();
                    groups.add(() -> id);
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        return groups;
    }

    private List<Node> groupNodes() throws RepositoryException {
        final List<Node> groups = new ArrayList<>();
        session.refresh(false);
        final Node root = JcrUtils.getNodeIfExists(GROUPS, session);
        if (root != null) {
            for (NodeIterator it = root.getNodes(); it.hasNext(); ) {
                groups.add(it.nextNode());
            }
        }
        return groups;
    }
}
