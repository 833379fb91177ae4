/*
 * Writes moment.js, moment-timezone and then per-user settings into the page head as one shared
 * header item. render first adds the two libraries. It then adds a locale file chosen from the
 * session locale and an inline script that sets the session time zone as moment's default, so the
 * settings come after the libraries they call.
 */
package com.talvovia.cms7.targeting.frontend.moment;

import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.resource.JavaScriptResourceReference;
import org.hippoecm.frontend.session.UserSession;

/**
 * Renders moment.js and moment-timezone, configured with the locale and time zone of the user session.
 */
public class MomentJsHeaderItem extends HeaderItem {

    private static final JavaScriptResourceReference MOMENT_JS = new JavaScriptResourceReference(MomentJsHeaderItem.class, "moment.min.js");
    private static final JavaScriptResourceReference MOMENT_TIME_ZONE_JS = new JavaScriptResourceReference(MomentJsHeaderItem.class, "moment-timezone-with-data.min.js");

    private static final MomentJsHeaderItem INSTANCE = new MomentJsHeaderItem();

    public static MomentJsHeaderItem get() {
        return INSTANCE;
    }

    private MomentJsHeaderItem() {
        // no-op
    }

    @Override
    public Iterable<?> getRenderTokens() {
        // The token lets Wicket write this item only once per page.
        return Collections.singleton("moment.js");
    }

    @Override
    public void render(Response response) {
        // Render moment
        final JavaScriptHeaderItem momentHeaderItem = JavaScriptHeaderItem.forReference(MOMENT_JS);
        momentHeaderItem.render(response);

        // Render moment-timezone
        final JavaScriptHeaderItem momentTimeZoneHeaderItem = JavaScriptHeaderItem.forReference(MOMENT_TIME_ZONE_JS);
        momentTimeZoneHeaderItem.render(response);

        // Render user-specific settings
        final UserSession userSession = UserSession.get();
        // The locale file and the time zone script run after both libraries, since they call into
        // moment.
        setMomentLocale(response, userSession.getLocale());
        setMomentTimeZone(response, userSession.getTimeZone());
    }

    private static void setMomentLocale(final Response response, final Locale sessionLocale) {
        final String language = sessionLocale.getLanguage();
        final String country = sessionLocale.getCountry();
        // Locale("nl","NL") gives "nl-nl" and loads nl-nl.js. Locale("en","US") gives "en-us",
        // which passes the English check below and loads nothing. Locale("en","GB") loads
        // en-gb.js, and an empty country leaves just the language.
        final String momentLocale = StringUtils.isEmpty(country) ? language : language + "-" + country.toLowerCase();
        // English locales get no locale file, except the listed regional variants
        if (momentLocale.startsWith(Locale.ENGLISH.getLanguage())
                && !momentLocale.equals("en-au")
                && !momentLocale.equals("en-ca")
                && !momentLocale.equals("en-gb")
                && !momentLocale.equals("en-ie")
                && !momentLocale.equals("en-nz")) {
            return;
        }
        final JavaScriptResourceReference localeJs = new JavaScriptResourceReference(MomentJsHeaderItem.class, momentLocale + ".js");
        JavaScriptHeaderItem.forReference(localeJs).render(response);
    }

    private static void setMomentTimeZone(final Response response, final TimeZone timeZone) {
        // Zone ID Europe/Amsterdam yields moment.tz.setDefault('Europe/Amsterdam').
        final String script = "moment.tz.setDefault('" + timeZone.getID() + "')";
        // The fixed script id lets Wicket keep a single such script per page.
        JavaScriptHeaderItem.forScript(script, "moment-set-default-time-zone").render(response);
    }

}
