// Stand-in for SHHAA's AuthPrincipal, the principal of a user signed in through Shibboleth.
// SHHAA is served by no registry; this holds a name and nothing more.
package de.mpg.aai.shhaa.model;

import java.security.Principal;

public class AuthPrincipal implements Principal {

    private final String name;

    public AuthPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
