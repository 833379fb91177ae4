package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.project.model.ChannelInfo;

import java.util.stream.Stream;

import javax.jcr.Session;

/**
 * Supplies channel details for the project screens of a given host.
 */
public interface ChannelInfoService {

    /**
     * @param hostname The hostname for which to fetch the channels
     * @param systemSession the system session
     * @return A stream of channels
     */
    Stream<ChannelInfo> getChannelInfos(String hostname, Session systemSession);
}
