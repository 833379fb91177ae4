package standin;

import java.io.IOException;
import java.net.Socket;

/**
 * The Elasticsearch stand-in that the build starts before the tests (see pom.xml): waits until it
 * answers on its port.
 */
public final class ElasticsearchServer {

    private ElasticsearchServer() {
    }

    public static String location() throws InterruptedException {
        final int port = Integer.getInteger("elasticsearch.port", 9200);
        final long deadline = System.currentTimeMillis() + 180_000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return "http://127.0.0.1:" + port;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("Elasticsearch did not start on port " + port, e);
                }
                Thread.sleep(500);
            }
        }
    }
}
