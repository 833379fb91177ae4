// Stand-in for the host's iterable over a JCR node iterator.
package org.hippoecm.repository.util;

import java.util.Iterator;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public class NodeIterable implements Iterable<Node> {

    private final NodeIterator nodes;

    public NodeIterable(final NodeIterator nodes) {
        this.nodes = nodes;
    }

    @Override
    public Iterator<Node> iterator() {
        return new Iterator<Node>() {
            public boolean hasNext() {
                return nodes.hasNext();
            }

            public Node next() {
                return nodes.nextNode();
            }
        };
    }
}
