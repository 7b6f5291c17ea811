// Stand-in for the Bradalin REST SDK: the HttpURLConnection client.
package net.bradalin.api.http.impl.basic;

import net.bradalin.api.http.Client;

public class BasicClient implements Client {
    private RequestDecorator<BasicRequest> decorator;

    public void setRequestDecorator(RequestDecorator<BasicRequest> decorator) {
        this.decorator = decorator;
    }

    @Override
    public BasicRequest newRequest(String method, String url) {
        BasicRequest request = new BasicRequest(method, url);

        return decorator != null ? decorator.decorate(request) : request;
    }
}
