package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.project.model.message.Message;

import java.util.Locale;

/**
 * Localizes {@link Message}s.
 */
public interface MessageLocalizationService {

    /**
     * Localizes the given {@code message} if possible. If the given {@code message} cannot be localized, then a message
     * without localization is returned.
     *
     * @param message a message
     * @param locale a desired locale
     * @return a localized {@link Message} or the unchanged {@code message} in case it cannot be localized
     */
    Message localize(Message message, Locale locale);
}
