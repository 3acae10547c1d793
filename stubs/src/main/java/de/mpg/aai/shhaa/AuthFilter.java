// Stand-in for SHHAA's sign-in filter, which is served by no registry. When the request carries
// the Shibboleth attribute header "eppn", later filters see an AuthPrincipal of that name as the
// user principal; without it, the request goes on unchanged.
package de.mpg.aai.shhaa;

import de.mpg.aai.shhaa.model.AuthPrincipal;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class AuthFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest hreq = (HttpServletRequest)request;
        final String eppn = hreq.getHeader("eppn");
        if(eppn != null) {
            request = new HttpServletRequestWrapper(hreq) {
                @Override
                public Principal getUserPrincipal() {
                    return new AuthPrincipal(eppn);
                }
            };
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
