// Stand-in for the Bradalin REST SDK: an API address (its parent's plus a path) and the calls on it.
package net.bradalin.api.rest.v2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.bradalin.api.http.Request;
import net.bradalin.api.http.Response;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.json.JsonMapper;

public class Resource {
    protected final Api api;
    protected final String url;

    public Resource(Resource parent, String path) {
        this.api = parent.api;
        this.url = parent.url + path;
    }

    public Resource(Api api, String path) {
        this.api = api;
        this.url = api.baseUrl + path;
    }

    /** "k1=v1&k2=v2" from name and value pairs, URL-encoded; null values are left out. */
    protected static String query(String... pairs) {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                q.append(q.length() > 0 ? "&" : "").append(pairs[i]).append('=').append(encode(pairs[i + 1]));
            }
        }
        return q.toString();
    }

    protected static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Sends a request signed by the API's authenticator. A 401 on a request that can be sent again
     * (no streamed body) drops the cached access token and retries once.
     */
    protected Response send(String method, String query, String contentType, InputStream body, Long length,
                            Request.TransferCallback callback) throws IOException {
        boolean retried = false;
        while (true) {
            Request request = api.client.newRequest(method, query == null || query.isEmpty() ? url : url + "?" + query);
            api.auth.authenticate(request);
            if (body != null) {
                request.setBody(contentType, body, length, callback);
            }
            try {
                return request.execute();
            } catch (HttpException.Unauthorized e) {
                boolean repeatable = body == null || body instanceof ByteArrayInputStream;
                if (retried || !repeatable || !api.auth.invalidate()) {
                    throw e;
                }
                retried = true;
                if (body != null) {
                    body.reset();
                }
            }
        }
    }

    protected Response sendJson(String method, String query, Object body) throws IOException {
        if (body == null) {
            return send(method, query, null, null, null, null);
        }
        byte[] json = JsonMapper.toJson(body).toString().getBytes(StandardCharsets.UTF_8);
        return send(method, query, "application/json", new ByteArrayInputStream(json), (long) json.length, null);
    }

    protected <T> T result(Response response, Class<T> type) throws IOException {
        return JsonMapper.fromJson(response.text(), type);
    }

    protected <T> T getResult(Class<T> type) throws IOException {
        return getResult(type, null);
    }

    protected <T> T getResult(Class<T> type, String query) throws IOException {
        return result(send("GET", query, null, null, null, null), type);
    }

    protected <T> T postJsonResult(Class<T> type) throws IOException {
        return postJsonResult(null, type);
    }

    protected <T> T postJsonResult(Object body, Class<T> type) throws IOException {
        return result(sendJson("POST", null, body), type);
    }

    protected void postJsonNoResult(Object body) throws IOException {
        sendJson("POST", null, body).stream.close();
    }

    protected <T> T putJsonResult(Object body, Class<T> type) throws IOException {
        return result(sendJson("PUT", null, body), type);
    }

    protected void deleteNoResult(String query) throws IOException {
        send("DELETE", query, null, null, null, null).stream.close();
    }

    /** A resource whose GET answers one type. */
    public static class Get<T> extends Resource {
        private final Class<T> type;

        public Get(Resource parent, String path, Class<T> type) {
            super(parent, path);
            this.type = type;
        }

        public Get(Api api, String path, Class<T> type) {
            super(api, path);
            this.type = type;
        }

        public T get() throws IOException {
            return getResult(type);
        }
    }
}
