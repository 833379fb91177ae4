/*
 * Kinds of experiment; PAGE is the only constant and the value ExperimentRepresentation.getType
 * returns.
 */
package com.talvovia.cms7.targeting.rest.model;

public enum ExperimentType {
    PAGE
}
