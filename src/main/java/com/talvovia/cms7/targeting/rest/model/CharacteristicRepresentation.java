/*
 * Builds a representation of a characteristic. The id comes from the parent's represent or from
 * setId, and each of the characteristic's target groups becomes a TargetGroupRepresentation
 * appended to a list. The second represent copies another representation's id and takes over its
 * list object instead of copying the entries.
 */
package com.talvovia.cms7.targeting.rest.model;

import com.talvovia.cms7.targeting.model.Characteristic;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.ArrayList;
import java.util.List;

public class CharacteristicRepresentation extends CharacteristicIdRepresentation {

    /**
     * Starts empty so represent can append to it, and represent never clears it: calling
     * represent(Characteristic) twice on one instance lists every group twice.
     */
    private List<TargetGroupRepresentation> targetGroups = new ArrayList<>();

    public CharacteristicRepresentation() {
    }

    public CharacteristicRepresentation represent(final Characteristic characteristic) {
        super.represent(characteristic);
        // Groups are added in the order the values() view of the returned map yields them.
        for (TargetGroup targetGroup : characteristic.getTargetGroups().values()) {
            final TargetGroupRepresentation targetGroupRepresentation = new TargetGroupRepresentation().represent(targetGroup);
            targetGroups.add(targetGroupRepresentation);
        }
        return this;
    }

    public CharacteristicRepresentation represent(final CharacteristicRepresentation original) {
        setId(original.getId());
        // The list is now shared, so a change made through either representation shows in both.
        this.targetGroups = original.getTargetGroups();
        return this;
    }


    public List<TargetGroupRepresentation> getTargetGroups() {
        return targetGroups;
    }

    public void setTargetGroups(final List<TargetGroupRepresentation> targetGroups) {
        this.targetGroups = targetGroups;
    }
}
