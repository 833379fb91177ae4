package com.talvovia.cms7.services.wpm.project;

public class BusinessKeyGenerator {

    /**
     * Concatenates and return the businesskey for the project parameter.
     * Not threadsafe: concurrent access to this method could result in having
     * doubled businesskeys.
     */
    public String generate(final Project project) {
        // Each call yields the next review number for the project, e.g. business key "p1:000004"
        // gives "p1:000005", and a project without a key gives "p1:000001".
        return concatenate(project.getId(), getReviewCounter(project.getId(), project.getBusinessKey()));
    }

    private String concatenate(String id, int reviewCounter) {
        // The counter is zero-padded to six digits, so 7 becomes "000007"; values of a million or
        // more simply print wider.
        return String.format("%s:%06d", id, reviewCounter);
    }

    private int getReviewCounter(final String id, final String businessKey) {
        if (businessKey == null) {
            return 1;
        } else {
            final int lastColonIndex = businessKey.lastIndexOf(':');
            // Splitting at the last colon lets the project id itself contain colons; a key without
            // any colon makes substring throw.
            final String expectedProjectId = businessKey.substring(0, lastColonIndex);
            if (!id.equals(expectedProjectId)) {
                // A business key that belongs to another project id is refused rather than
                // continued.
                throw new IllegalStateException(id + " != " + expectedProjectId);
            }

            final String currentReviewCounter = businessKey.substring(lastColonIndex + 1);
            // A non-numeric suffix throws NumberFormatException; Integer.MAX_VALUE as suffix
            // overflows to a negative counter.
            return Integer.parseInt(currentReviewCounter) + 1;
        }
    }
}
