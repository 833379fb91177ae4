package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.AbstractTargetingData;
import com.talvovia.cms7.targeting.util.CollectorKeyConverter;
import com.talvovia.cms7.targeting.util.FlexiblePropertyGetter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collector that collects the values of given cookies from the cookies sent with the HttpServletRequest.
 * For each cookie whose name matches one of the ones listed in the 'cookies' property, the collector will
 * include that cookie's value in the collected targeting data.
 * User to collect for example geo data from the <a href="http://www.maxmind.com/en/geoip2-precision-services">Maxmind
 * GeoIP2 service</a><br/>
 * <br/>
 * An example configuration to be placed under
 * <code>hipposys:workspace/hipposched:triggers/repository-data-tasks/Static settings/hipposched:config/targeting:collectors</code>:
 *
 * <pre>
 * ...
 *   geocity-collector:
 *     jcr:primaryType: targeting:collector
 *     targeting:collectorId: cookies
 *     targeting:cookies:
 *       - consenttype
 *       - geotarget
 *       - targeting
 *       - targetenabled
 *     targeting:disabled: false
 * ...
 * </pre>
 */
public class CookieCollector extends AbstractCollector<AbstractTargetingData, CookieCollector.CookieData> {

  private static Logger log = LoggerFactory.getLogger(CookieCollector.class);

  public static final String ID = "cookies";
  public static final String COOKIES_CONFIG_PROP = "cookies";

  private final Set<String> cookiesToCollect;
  private final Function<Cookie, String> dotToUnderscore;

  public CookieCollector(final String id, final Node node) throws RepositoryException {
    super(id);
    // The configured id must be "cookies", or construction fails with IllegalArgumentException.
    assertEqualIds(ID, id, CookieCollector.class.getSimpleName(), node);
    // Configured names are copied into a set, so duplicates in the configuration collapse.
    this.cookiesToCollect = new HashSet<>(FlexiblePropertyGetter.get(node, COOKIES_CONFIG_PROP, Value::getString));
    if (cookiesToCollect.isEmpty()) {
      log.warn("No {} property on {}, no cookies will be logged!", COOKIES_CONFIG_PROP, node.getPath());
    }
    // The converter is built with '.', '_' and the configured names, and receives the cookie's
    // name. Its result becomes the key in the collected map.
    dotToUnderscore = new CollectorKeyConverter('.', '_', cookiesToCollect)
      .compose(Cookie::getName);
  }

  @Override
  public CookieData getTargetingRequestData(final HttpServletRequest request,
                                                           final boolean newVisitor,
                                                           final boolean newVisit,
                                                           final AbstractTargetingData previousTargetingData) {
    Cookie[] cookies = request.getCookies();
    // A request without cookies gives null request data, not an empty CookieData.
    if (cookies == null) return null;
    // Filtering matches the raw cookie name, before the key conversion.
    Map<String, String> cookieMap = Stream.of(cookies)
      .filter(cookie -> cookiesToCollect.contains(cookie.getName()))
      .collect(Collectors.toMap(dotToUnderscore, Cookie::getValue, (first, second) -> first)); // a cookie name may be sent more than once; keep the first value
    return new CookieData(cookieMap);
  }

  @Override
  public AbstractTargetingData updateTargetingData(final AbstractTargetingData targetingData, final CookieData requestData) throws IllegalArgumentException {
    return null;
  }

  /**
   * Holds the collected cookie values, keyed by the converted cookie name.
   */
  public static class CookieData {
    private Map<String, String> values;

    public CookieData(final Map<String, String> values) {
      this.values = values;
    }

    /**
     * The no-argument constructor and setValues let Jackson rebuild this object from JSON.
     */
    public CookieData() {
      this(Collections.emptyMap());
    }

    public Map<String, String> getValues() {
      // Callers get a read-only view. Writes must go through setValues, which replaces the map.
      return Collections.unmodifiableMap(values);
    }

    public void setValues(final Map<String, String> values) {
      this.values = values;
    }
  }

}
