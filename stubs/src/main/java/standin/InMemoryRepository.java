// Stand-in for the host's repository: Apache Jackrabbit kept in memory, with node types from CND resources.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.commons.cnd.ParseException;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

public final class InMemoryRepository implements AutoCloseable {

    private final RepositoryImpl repository;

    public InMemoryRepository() throws IOException, RepositoryException {
        final Path home = Files.createTempDirectory("repository");
        try (InputStream xml = InMemoryRepository.class.getResourceAsStream("/standin/repository.xml")) {
            repository = RepositoryImpl.create(RepositoryConfig.create(xml, home.toString()));
        }
    }

    public Repository getRepository() {
        return repository;
    }

    public Session login(final String userId, final String password) throws RepositoryException {
        return repository.login(new SimpleCredentials(userId, password.toCharArray()));
    }

    public Session loginAdmin() throws RepositoryException {
        return login("admin", "admin");
    }

    /**
     * Registers the node types of the CND resources, in the order given.
     */
    public void registerNodeTypes(final String... cndResources) throws RepositoryException, IOException {
        final Session session = loginAdmin();
        try {
            for (String cnd : cndResources) {
                try (Reader reader = new InputStreamReader(InMemoryRepository.class.getResourceAsStream(cnd), StandardCharsets.UTF_8)) {
                    CndImporter.registerNodeTypes(reader, cnd, session.getWorkspace().getNodeTypeManager(),
                            session.getWorkspace().getNamespaceRegistry(), session.getValueFactory(), true);
                } catch (ParseException e) {
                    throw new RepositoryException("Invalid node types in " + cnd, e);
                }
            }
        } finally {
            session.logout();
        }
    }

    @Override
    public void close() {
        repository.shutdown();
    }
}
