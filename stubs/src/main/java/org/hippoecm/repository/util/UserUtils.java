// Stand-in for the host's user helpers.
package org.hippoecm.repository.util;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talvovia.repository.security.User;

public final class UserUtils {

    private UserUtils() {
    }

    /**
     * First and last name of the user joined by a space, when the user has either.
     */
    public static Optional<String> getUserName(final User user) {
        if (user == null) {
            return Optional.empty();
        }
        final String name = Stream.of(user.getFirstName(), user.getLastName())
                .filter(part -> part != null && !part.isBlank()).collect(Collectors.joining(" "));
        return name.isEmpty() ? Optional.empty() : Optional.of(name);
    }
}
