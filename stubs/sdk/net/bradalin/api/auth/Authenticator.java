// Stand-in for the Bradalin REST SDK: signs the API's requests.
package net.bradalin.api.auth;

import java.io.IOException;

import net.bradalin.api.http.Request;

public interface Authenticator {
    void authenticate(Request request) throws IOException;

    /** Drops a cached credential after a 401; true when there was one, so a retry may succeed. */
    boolean invalidate();
}
