/*
 * Flags whether the visitor is a returning one. The flag is decided at the start of each visit
 * from newVisitor, and within a visit the stored flag is reused, so it stays fixed for the whole
 * visit. updateTargetingData writes the flag onto new or existing data.
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.ReturningVisitorTargetingDataImpl;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReturningVisitorCollector extends AbstractCollector<ReturningVisitorTargetingDataImpl, Boolean> {

    private static final Logger log = LoggerFactory.getLogger(ReturningVisitorCollector.class);

    public ReturningVisitorCollector(final String id) throws RepositoryException {
        super(id);
    }

    @Override
    public Boolean getTargetingRequestData(HttpServletRequest request, boolean newVisitor, boolean newVisit, ReturningVisitorTargetingDataImpl previousTargetingData) {
        if (!newVisit) {
            if (previousTargetingData == null) {
                log.error("Unable to determine correct return value because previousTargetingData is null");
                // With no stored data in the middle of a visit, it falls back to the same rule
                // used at the start of a visit.
                return !newVisitor;
            }

            return previousTargetingData.isReturningVisitor();
        } else {
            // Example: every request of a visitor's first visit gives false, and every request of
            // any later visit gives true.
            return !newVisitor;
        }
    }

    @Override
    public ReturningVisitorTargetingDataImpl updateTargetingData(ReturningVisitorTargetingDataImpl targetingData, Boolean requestData) {
        ReturningVisitorTargetingDataImpl updatedTargetingData;
        if (targetingData == null) {
            updatedTargetingData = new ReturningVisitorTargetingDataImpl(getId());
        } else {
            updatedTargetingData = targetingData;
        }
        updatedTargetingData.setReturningVisitor(requestData);
        return updatedTargetingData;
    }
}
