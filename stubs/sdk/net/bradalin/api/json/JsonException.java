// Stand-in for the Bradalin REST SDK: a body that is not the JSON its caller expects.
package net.bradalin.api.json;

import java.io.IOException;

public class JsonException extends IOException {
    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
