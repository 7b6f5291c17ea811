// Stand-in for the Bradalin REST SDK: a request over HttpURLConnection. A body streams in fixed
// length when its size is known, chunked when not, reporting progress and honouring a cancel.
package net.bradalin.api.http.impl.basic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import net.bradalin.api.http.Request;
import net.bradalin.api.http.Response;
import net.bradalin.api.http.errors.CancelledException;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.json.JsonMapper;
import net.bradalin.api.rest.v2.data.Error;

public class BasicRequest extends Request {
    private int connectTimeout = 10000;
    private int readTimeout = 60000;

    public BasicRequest(String method, String url) {
        super(method, url);
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public Response execute() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        c.setInstanceFollowRedirects(true);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }

        if (body != null) {
            c.setDoOutput(true);
            if (bodyLength != null) {
                c.setFixedLengthStreamingMode(bodyLength);
            } else {
                c.setChunkedStreamingMode(64 * 1024);
            }
            sendBody(c);
        }

        int code = c.getResponseCode();
        if (code >= 400) {
            InputStream es = c.getErrorStream();
            Error error = null;
            if (es != null) {
                try {
                    error = JsonMapper.fromJson(new Response(code, null, es).text(), Error.class);
                } catch (IOException e) {
                    // Not a JSON error body.
                }
            }
            c.disconnect();
            throw HttpException.of(code, error);
        }

        long length = c.getContentLengthLong();
        InputStream stream = code == 204 ? new java.io.ByteArrayInputStream(new byte[0]) : c.getInputStream();
        return new Response(code, length < 0 ? null : length, stream);
    }

    private void sendBody(HttpURLConnection c) throws IOException {
        OutputStream out = c.getOutputStream();
        byte[] buffer = new byte[64 * 1024];
        long sent = 0;
        int n;
        while ((n = body.read(buffer)) >= 0) {
            if (callback != null && callback.isCancelled()) {
                // Dropped unfinished: closing would complain of the missing bytes.
                c.disconnect();
                throw new CancelledException();
            }
            out.write(buffer, 0, n);
            sent += n;
            if (callback != null) {
                callback.progress(sent, bodyLength);
            }
        }
        out.close();
    }
}
