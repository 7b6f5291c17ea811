// Stand-in for the Bradalin REST SDK: an answer with an error status, with the server's error body.
package net.bradalin.api.http.errors;

import java.io.IOException;

import net.bradalin.api.rest.v2.data.Error;

public class HttpException extends IOException {
    private final int code;
    private final Error error;

    public HttpException(int code, Error error) {
        super("HTTP " + code + (error != null && error.error != null ? ": " + error.error.code : ""));
        this.code = code;
        this.error = error;
    }

    public int getCode() {
        return code;
    }

    /** The server's error, or null when the body held none. */
    public Error getError() {
        return error;
    }

    public static HttpException of(int code, Error error) {
        switch (code) {
            case 204:
                return new NoContent(error);
            case 401:
                return new Unauthorized(error);
            case 403:
                return new Forbidden(error);
            case 404:
                return new NotFound(error);
            case 409:
                return new Conflict(error);
            default:
                return new HttpException(code, error);
        }
    }

    public static class NoContent extends HttpException {
        public NoContent(Error error) {
            super(204, error);
        }
    }

    public static class Unauthorized extends HttpException {
        public Unauthorized(Error error) {
            super(401, error);
        }
    }

    public static class Forbidden extends HttpException {
        public Forbidden(Error error) {
            super(403, error);
        }
    }

    public static class NotFound extends HttpException {
        public NotFound(Error error) {
            super(404, error);
        }
    }

    public static class Conflict extends HttpException {
        public Conflict(Error error) {
            super(409, error);
        }
    }
}
