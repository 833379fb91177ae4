/*
 * Empty marker type tying a variables class to its process state type.
 */
package com.talvovia.cms7.services.wpm;

public interface WpmProcessVariables<S extends WpmProcessState> {

}
