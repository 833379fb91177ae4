/*
 * Declares a value paired with a weight, each read through a getter.
 */
package com.talvovia.cms7.targeting.data;

public interface Average {

    double getValue();

    double getWeight();

}
