// Stand-in for the host's security group.
package org.talvovia.repository.security;

public interface Group {

    String getId();
}
