package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.VisitsTargetingDataImpl;

import java.util.Collection;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

/**
 * VisitsCollector stores visits in a circular queue limited to {@link #size} elements.
 */
public class VisitsCollector extends AbstractCollector<VisitsTargetingDataImpl, Long> {

    /**
     * Property name for (maximum) size of queue.
     */
    private static final String SIZE_PROPERTY_NAME = "targeting:size";
    /**
     * Default max size.
     */
    private static final int DEFAULT_SIZE = 100;
    /**
     * Maximum capacity of the cyclic queue. Older elements are removed when the queue becomes full while adding more
     * elements.
     */
    private int size = DEFAULT_SIZE;

    /**
     * The configured size is a long cast to int, so values beyond the int range wrap.
     */
    public VisitsCollector(String id, Node node) throws RepositoryException {
        super(id);
        if (node != null && node.hasProperty(SIZE_PROPERTY_NAME)) {
            this.size = (int) node.getProperty(SIZE_PROPERTY_NAME).getLong();
        }
    }

    @Override
    public Long getTargetingRequestData(HttpServletRequest request, boolean newVisitor, boolean newVisit, VisitsTargetingDataImpl previousTargetingData) {
        if (newVisit) {
            // A new visit, or a missing stored history, is stamped with the current time.
            return System.currentTimeMillis();
        } else {
            if (previousTargetingData == null) {
                return System.currentTimeMillis();
            }
            final Collection<Long> visits = previousTargetingData.getVisits();
            // Visits are assumed non-empty and in insertion order; an empty collection would throw
            // on the index below.
            final Long[] longs = previousTargetingData.getVisits().toArray(new Long[visits.size()]);
            // return the last visit
            return longs[longs.length - 1];
        }
    }

    @Override
    public VisitsTargetingDataImpl updateTargetingData(VisitsTargetingDataImpl targetingData, Long visitTime) {
        if (targetingData == null) {
            // The queue capacity is set only when the data is first created; later size changes
            // don't affect stored data.
            targetingData = new VisitsTargetingDataImpl(getId(), size);
        }
        targetingData.add(visitTime);
        return targetingData;
    }
}
