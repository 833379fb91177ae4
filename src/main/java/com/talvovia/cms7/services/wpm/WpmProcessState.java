/*
 * Empty marker type that bounds the state type parameter across the process interfaces.
 */
package com.talvovia.cms7.services.wpm;

public interface WpmProcessState {

}
