package com.talvovia.cms7.targeting.model.goals;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.talvovia.cms7.targeting.Configuration;
import com.talvovia.cms7.targeting.data.Visit;

@JsonTypeName(PageGoal.TYPE)
public class PageGoal extends AbstractGoal {

    /**
     * Label to identify this type of goal.
     */
    public static final String TYPE = "PAGE";

    /**
     * Requested page pathInfo
     */
    @JsonProperty
    private String targetPage;

    /**
     * Target page mount
     */
    @JsonProperty
    private String mountId;

    public PageGoal() {
        // The copy constructor does not set the type here, so it comes from the copied goal.
        setType(TYPE);
    }

    public PageGoal(AbstractGoal original) {
        super(original);
    }

    public String getTargetPage() {
        return targetPage;
    }

    public void setTargetPage(String targetPage) {
        this.targetPage = targetPage;
    }

    public String getMountId() {
        return mountId;
    }

    public void setMountId(String mountId) {
        this.mountId = mountId;
    }

    /**
     * Goal fulfilled if the visit contains a request on the target page pathInfo
     */
    @Override
    public boolean hasConverted(final Configuration config, final Visit visit) {
        // Needs an exact match of pathInfo, and a request with a null pathInfo would throw;
        // mountId plays no part in this check.
        return visit.getRequests().stream().anyMatch(req -> req.getPathInfo().equals(targetPage));
    }
}
