// Stand-in for the host's security service: users and groups of the repository.
package org.talvovia.repository.security;

import javax.jcr.RepositoryException;

public interface SecurityService {

    /**
     * @throws javax.jcr.ItemNotFoundException when there is no such user
     */
    User getUser(String userId) throws RepositoryException;

    /**
     * The groups from offset on; a limit of 0 or less means all.
     */
    Iterable<Group> getGroups(long offset, long limit);
}
