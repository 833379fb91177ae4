/*
 * Replaces a message's text with a translation from a resource bundle, then fills in the message's
 * properties with the translation interpolator. The localization service, the interpolator and the
 * set of user actions are injected through setters, and localize uses all three. The lookup key is
 * the name of the message's action stage. The bundle name is this prefix joined by dots to the
 * message type and action, so a DOCUMENT message with action publish uses bundle
 * hippowpm:translations.message.DOCUMENT.publish.
 */
package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.project.model.message.Message;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import org.talvovia.repository.l10n.LocalizationService;
import org.talvovia.repository.l10n.ResourceBundle;

public class MessageLocalizationServiceImpl implements MessageLocalizationService {

    static final String PROJECT_LOCALES_RESOURCE_BUNDLE = "hippowpm:translations.message";

    private LocalizationService localizationService;
    private BiFunction<Map<String,String>, String, String> translationInterpolator;
    private Set<String> userActions;

    public void setLocalizationService(final LocalizationService localizationService) {
        this.localizationService = localizationService;
    }

    public void setTranslationInterpolator(final BiFunction<Map<String, String>, String, String> translationInterpolator) {
        this.translationInterpolator = translationInterpolator;
    }

    public void setUserActions(final Set<String> userActions) {
        this.userActions = userActions;
    }

    @Override
    public Message localize(final Message message, final Locale locale) {
        // When there is no key, or the bundle returns null for it, the Optional chain is empty and
        // the message is returned unchanged. Otherwise the result of setMessage is returned.
        return getLocalizationKey(message)
                .map(key -> getResourceBundle(message, locale).getString(key))
                .map(str -> translationInterpolator.apply(message.getMessageProperties(), str))
                .map(message::setMessage)
                .orElse(message);
    }

    private Optional<String> getLocalizationKey(final Message message) {
        final String action = message.getAction();
        if (userActions.contains(action)) {
            // Messages of user actions are not localized
            return Optional.empty();
        } else {
            // Other messages are looked up by the name of their action stage
            return Optional.of(message.getActionStage().name());
        }
    }

    private ResourceBundle getResourceBundle(final Message message, final Locale locale) {
        final String bundleKey = String.format("%s.%s.%s", PROJECT_LOCALES_RESOURCE_BUNDLE, message.getType(), message.getAction());
        return localizationService.getResourceBundle(bundleKey, locale);
    }
}
