/*
 * Redirects requests whose URL ends in /login or /logout to a configured login or logout target,
 * and lets every other request through the filter chain unchanged. The SHIB targets are chosen
 * when the request's principal is an AuthPrincipal, and the LANA targets otherwise. init must run
 * first: it fills redirectTargets, which getRedirect reads on each request.
 */
package nl.zendatix.lat.auth;

import de.mpg.aai.shhaa.model.AuthPrincipal;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginLogoutRedirectFilter implements Filter {
    
    private static final String PARAMETER_SHIB_LOGIN = "SHIB_LOGIN";
    private static final String PARAMETER_SHIB_LOGOUT = "SHIB_LOGOUT";
    private static final String PARAMETER_LANA_LOGIN = "LANA_LOGIN";
    private static final String PARAMETER_LANA_LOGOUT = "LANA_LOGOUT";
    
    private static final String SHIBBOLETH_DEFAULT_LOGIN = "/?shhaaDo=lI";
    private static final String SHIBBOLETH_DEFAULT_LOGOUT = "/?shhaaDo=lO";
    private static final String LANA_DEFAULT_LOGIN = "/protected/login.jsp?login=1";
    private static final String LANA_DEFAULT_LOGOUT = "/protected/logout.jsp?logout=1";
    
    private static Log _log = LogFactory.getLog(LoginLogoutRedirectFilter.class);
    
    private FilterConfig filterConfig;
    /**
     * Keyed by the four PARAMETER_ names; filled once in init and only read afterwards.
     */
    private Map<String, String> redirectTargets = new HashMap<String, String>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        addToRedirectTargets(PARAMETER_SHIB_LOGIN, SHIBBOLETH_DEFAULT_LOGIN);
        addToRedirectTargets(PARAMETER_SHIB_LOGOUT, SHIBBOLETH_DEFAULT_LOGOUT);
        addToRedirectTargets(PARAMETER_LANA_LOGIN, LANA_DEFAULT_LOGIN);
        addToRedirectTargets(PARAMETER_LANA_LOGOUT, LANA_DEFAULT_LOGOUT);
        _log.debug("Redirect target configuration:");
        Iterator<String> it = redirectTargets.keySet().iterator();
        while(it.hasNext()) {
            String key = it.next();
            _log.debug(key + " --> " + redirectTargets.get(key));
        }
    }
    
    /**
     * A configured init parameter wins over the default; an empty-string parameter is non-null, so
     * it still replaces the default.
     */
    private void addToRedirectTargets(String key, String defaultValue) {
        String value = filterConfig.getInitParameter(key);
        if(value != null) {
            redirectTargets.put(key, value);
        } else {
            redirectTargets.put(key, defaultValue);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest hreq = (HttpServletRequest)request;
        HttpServletResponse hresp = (HttpServletResponse)response;
        
        String redirect = getRedirect(hreq);
        if(redirect != null) {
            _log.debug("LLO Filter redirect = " + redirect);
            // Sending the redirect ends handling here; the chain is deliberately not continued.
            hresp.sendRedirect(redirect);
        } else {
            _log.debug("LLO Filter no redirect required.");
            chain.doFilter(request, response);
        }
    }
    
    /**
     * Returns null when the URL matches neither suffix, which tells doFilter to pass the request
     * on.
     */
    private String getRedirect(HttpServletRequest hreq) {
        Principal pcpl = hreq.getUserPrincipal();
        String path = hreq.getRequestURL().toString();
        String redirect = null;
        if(path != null) {
            if(path.endsWith("/logout")) {
                // With no principal, or one of another type, the LANA logout branch builds a path
                // from the context path rather than from the full request URL.
                if(pcpl != null && pcpl instanceof AuthPrincipal) {
                    path = path.replaceAll("/logout$", "");
                    redirect = path + redirectTargets.get(PARAMETER_SHIB_LOGOUT);
                } else {
                    redirect = hreq.getContextPath() + redirectTargets.get(PARAMETER_LANA_LOGOUT);
                }
            } else if(path.endsWith("/login")) {
                path = path.replaceAll("/login$", "");
                if(pcpl != null && pcpl instanceof AuthPrincipal) {
                    redirect = path + redirectTargets.get(PARAMETER_SHIB_LOGIN);
                } else {
                    redirect = path + redirectTargets.get(PARAMETER_LANA_LOGIN);
                }
            }
            
            // Add back the query string
            if(redirect != null && hreq.getQueryString() != null) {
                // Every default already holds a '?', so a query x=1 is joined with '&', giving
                // ...login=1&x=1.
                String separator = redirect.contains("?") ? "&" : "?";
                redirect = redirect + separator + hreq.getQueryString();
            }
        }
        return redirect;
    }

    /**
     * Nothing is held that needs releasing.
     */
    @Override
    public void destroy() {
    }
    
}
