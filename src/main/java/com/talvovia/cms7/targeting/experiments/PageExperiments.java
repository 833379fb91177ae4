/*
 * Lists the experiments attached to one page, identified by mount and page ids.
 */
package com.talvovia.cms7.targeting.experiments;

import java.util.List;

public interface PageExperiments {

    public String getMountId();

    public String getPageId();

    public List<Experiment> getExperiments();

}
