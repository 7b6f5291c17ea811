/*
 * Maps an exception from an API call to one of the integer codes below, so callers can switch on a
 * code instead of testing exception types. A null exception means no error, and anything not
 * recognised becomes OTHER.
 */
package net.bradalin.android.foundation.util;

import java.io.IOException;

import net.bradalin.api.http.errors.CancelledException;
import net.bradalin.api.http.errors.HttpException;

public class ApiErrors {
    public static final int NONE = 0;
    public static final int UNAUTHORIZED = 1;
    public static final int IO = 2;
    public static final int OTHER = 3;
    public static final int NOTFOUND = 4;
    public static final int FORBIDDEN = 5;
    public static final int CANCELLED = 6;
    public static final int CONFLICT = 7;
    public static final int BADREQUEST = 8;

    private ApiErrors() {
    }

    /**
     * Checks run top to bottom and the first match wins. The specific HttpException subclasses are
     * tested before the generic status check, so an HttpException with code 400 yields BADREQUEST
     * only if it is none of them.
     */
    public static int cause(Exception e) {
        if (e == null) {
            return NONE;
        } else if (e instanceof HttpException.NotFound) {
            return NOTFOUND;
        } else if (e instanceof HttpException.Unauthorized) {
            return UNAUTHORIZED;
        } else if (e instanceof HttpException.Forbidden) {
            return FORBIDDEN;
        } else if (e instanceof HttpException.Conflict) {
            return CONFLICT;
        } else if (e instanceof HttpException && ((HttpException) e).getCode() == 400) {
            return BADREQUEST;
        } else if (e instanceof CancelledException) {
            return CANCELLED;
        } else if (e instanceof IOException) {
            return IO;
        } else {
            return OTHER;
        }
    }
}
