// Stand-in for the Elasticsearch cluster of the host's installation: one real Elasticsearch 5.6 node, http on 127.0.0.1.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Starts a single-node cluster with its data in a temporary directory, which is removed on stop.
 * The http port is the system property {@code elasticsearch.port} (default 9200).
 */
public class ElasticsearchNode extends Node {

    public ElasticsearchNode(final Settings settings, final Collection<Class<? extends Plugin>> plugins) {
        super(new Environment(settings), plugins);
    }

    public static void main(final String[] args) throws Exception {
        final String port = System.getProperty("elasticsearch.port", "9200");
        final Path home = Files.createTempDirectory("elasticsearch");
        final Settings settings = Settings.builder()
                .put("cluster.name", "targeting")
                .put("node.name", "standin")
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .put("transport.tcp.port", "9300-9400")
                .put("discovery.type", "single-node")
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .build();
        final Node node = new ElasticsearchNode(settings, Arrays.asList(Netty4Plugin.class));
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
                deleteRecursively(home);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                stopped.countDown();
            }
        }));
        node.start();
        System.out.println("Elasticsearch " + org.elasticsearch.Version.CURRENT + " listening on http://127.0.0.1:" + port);
        stopped.await();
    }

    private static void deleteRecursively(final Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
