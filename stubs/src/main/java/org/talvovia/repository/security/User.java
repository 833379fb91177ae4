// Stand-in for the host's security user.
package org.talvovia.repository.security;

import java.util.Set;

public interface User {

    String getId();

    String getFirstName();

    String getLastName();

    Set<String> getMemberships();
}
