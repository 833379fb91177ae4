/*
 * Builds the message for a collector whose id differs from the id its class requires, adding a
 * rename hint when the configuration node path is given.
 */
package com.talvovia.cms7.targeting.util;

public class ErrorMessagesFactory {

    public static String createFoundUnexpectedCollectorIdMessage(final String collectorClassName, final String expectedCollectorId,
                                                                  final String actualCollectorId, final String collectorCfgNodePath) {
        // The hint swaps every occurrence of the actual id in the path, so "/x/old" becomes
        // "/x/new".
        return collectorClassName + " must be identified by id '" + expectedCollectorId + "' but found: '"
                + actualCollectorId + "' " +
                (collectorCfgNodePath == null ? ".": ". Please rename node '" + collectorCfgNodePath + "' to '" +
                collectorCfgNodePath.replace(actualCollectorId, expectedCollectorId) + "'");
    }
}
