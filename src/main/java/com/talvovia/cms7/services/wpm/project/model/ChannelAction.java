/*
 * Actions a channel in a project can offer, including adding a message.
 */
package com.talvovia.cms7.services.wpm.project.model;

public enum ChannelAction {
    deleteChannel, approveChannel, rejectChannel, resetChannel, addMessage
}
