/*
 * Tests for LoginLogoutRedirectFilter that feed it mocked requests and check where it sends each
 * one. A request whose URL ends in login or logout is redirected, and the target depends on
 * whether the principal is an AuthPrincipal (Shibboleth) or any other Principal (LANA). Any other
 * path goes on down the chain. JUnit builds a fresh instance for each test, so the mocks in config
 * and chain only carry stubs and calls within one test.
 */
package nl.zendatix.lat.auth;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.mpg.aai.shhaa.model.AuthPrincipal;

import java.security.Principal;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class LoginLogoutRedirectFilterTest {

    private static final Principal SHIBBOLETH_USER = new AuthPrincipal("alice@example.org");
    /**
     * Any principal that is not an AuthPrincipal takes the LANA branch.
     */
    private static final Principal LANA_USER = () -> "bob";

    private final FilterConfig config = mock(FilterConfig.class);
    private final FilterChain chain = mock(FilterChain.class);

    /** Runs the filter on a request for url (no query string in it) and returns the response. */
    private HttpServletResponse filter(String url, String query, Principal principal) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRequestURL()).thenReturn(new StringBuffer(url));
        when(request.getQueryString()).thenReturn(query);
        when(request.getContextPath()).thenReturn("/app");
        when(request.getUserPrincipal()).thenReturn(principal);
        HttpServletResponse response = mock(HttpServletResponse.class);
        LoginLogoutRedirectFilter filter = new LoginLogoutRedirectFilter();
        // Init comes before doFilter so that parameters stubbed on config beforehand are the ones
        // the filter picks up.
        filter.init(config);
        filter.doFilter(request, response, chain);
        return response;
    }

    @Test
    public void loginGoesToShibbolethOrLanaLoginAndKeepsTheQuery() throws Exception {
        verify(filter("http://h/app/login", null, SHIBBOLETH_USER)).sendRedirect("http://h/app/?shhaaDo=lI");
        // The LANA target already has a query, so the caller's query is joined with an ampersand
        // rather than a question mark.
        verify(filter("http://h/app/login", "x=1", LANA_USER)).sendRedirect("http://h/app/protected/login.jsp?login=1&x=1");
        verify(chain, never()).doFilter(any(), any());
    }

    @Test
    public void logoutGoesToShibbolethLogoutOrLanaLogoutUnderTheContextPath() throws Exception {
        verify(filter("http://h/app/logout/a/logout", "y=2", SHIBBOLETH_USER))
                .sendRedirect("http://h/app/logout/a/?shhaaDo=lO&y=2");
        // The LANA logout target is built on the context path /app, not on the full request URL.
        verify(filter("http://h/app/a/logout", null, LANA_USER)).sendRedirect("/app/protected/logout.jsp?logout=1");
        verify(chain, never()).doFilter(any(), any());
    }

    @Test
    public void otherPathsGoDownTheChain() throws Exception {
        // The path ends in page rather than login, so no redirect happens.
        HttpServletResponse response = filter("http://h/app/login/page", "x=1", SHIBBOLETH_USER);
        verify(response, never()).sendRedirect(any());
        verify(chain).doFilter(any(), any());
    }

    @Test
    public void initParametersReplaceTheirDefaultsEvenWhenEmpty() throws Exception {
        when(config.getInitParameter("SHIB_LOGIN")).thenReturn("/sso");
        when(config.getInitParameter("LANA_LOGIN")).thenReturn("");
        when(config.getInitParameter("LANA_LOGOUT")).thenReturn("/bye");
        verify(filter("http://h/app/login", "x=1", SHIBBOLETH_USER)).sendRedirect("http://h/app/sso?x=1");
        verify(filter("http://h/app/login", null, LANA_USER)).sendRedirect("http://h/app");
        verify(filter("http://h/app/logout", null, LANA_USER)).sendRedirect("/app/bye");
        // SHIB_LOGOUT is not stubbed, so its default still applies.
        verify(filter("http://h/app/logout", null, SHIBBOLETH_USER)).sendRedirect("http://h/app/?shhaaDo=lO");
    }
}
