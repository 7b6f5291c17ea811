// Stand-in for the Bradalin REST SDK: makes the HTTP requests of the API and the authenticator.
package net.bradalin.api.http;

public interface Client {
    /** Lets the app adjust every request the client makes (timeouts, for one). */
    interface RequestDecorator<R extends Request> {
        R decorate(R request);
    }

    Request newRequest(String method, String url);
}
