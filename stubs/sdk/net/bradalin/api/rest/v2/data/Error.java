// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.Map;

import net.bradalin.api.json.JsonBase;

/** The body of an error answer. */
public class Error implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public Inner error;

    public static class Inner implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String code;
        public Map<String, Object> extra;
    }
}
