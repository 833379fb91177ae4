/*
 * Turns a JCR node iterator into a sequential Java stream of nodes, so callers can apply stream
 * operations to nodes.
 */
package com.talvovia.cms7.targeting.experiments.support;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RangeIterator;

public class RangeIteratorSupport {

    public static Stream<Node> nodeStream(final NodeIterator nodeIterator) {
        return asStream(nodeIterator);
    }

    private static <R extends RangeIterator> Stream asStream(final R iterator) {
        final int characteristics = Spliterator.NONNULL;
        // The size hint comes from getSize(), and false keeps the stream sequential because the
        // iterator is consumed in place.
        return StreamSupport.stream(Spliterators.spliterator(iterator, iterator.getSize(), characteristics), false);
    }
}
