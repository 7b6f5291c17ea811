// Stand-in for the Bradalin REST SDK: one HTTP request; execute() answers or throws HttpException.
package net.bradalin.api.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Request {
    /** Told of the bytes sent so far (total null when unknown); a cancel stops the transfer. */
    public interface TransferCallback {
        boolean isCancelled();

        void progress(Long transferred, Long total);
    }

    protected final String method;
    protected final String url;
    protected final Map<String, String> headers = new LinkedHashMap<String, String>();
    protected InputStream body;
    protected Long bodyLength;
    protected TransferCallback callback;

    protected Request(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(String contentType, InputStream body, Long length, TransferCallback callback) {
        setHeader("Content-Type", contentType);
        this.body = body;
        this.bodyLength = length;
        this.callback = callback;
    }

    public abstract Response execute() throws IOException;
}
