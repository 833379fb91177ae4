package standin;


/**
 * The Elasticsearch stand-in that the build starts before the tests (see pom.xml): waits until it
 * answers on its port.
 */
public final class ElasticsearchServer {

    private ElasticsearchServer() {
    }

    /**
     * Delegates to TargetingAddon.elasticsearch(); it may block while waiting, hence
     * InterruptedException.
     */
    public static String location() throws InterruptedException {
        return TargetingAddon.elasticsearch();
    }
}
