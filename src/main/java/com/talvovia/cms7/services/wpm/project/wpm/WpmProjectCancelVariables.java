/*
 * Process variables for a cancel message; it adds nothing to the inherited variables.
 */
package com.talvovia.cms7.services.wpm.project.wpm;

import com.talvovia.cms7.services.wpm.wpm.AbstractWpmProcessVariables;

final class WpmProjectCancelVariables extends AbstractWpmProcessVariables<WpmProjectWorkflowState> {

}
