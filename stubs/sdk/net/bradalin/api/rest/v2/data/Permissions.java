// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.util.HashMap;

/** Keys are P.X.toString(). */
public class Permissions extends HashMap<String, Boolean> implements net.bradalin.api.json.JsonBase {
    private static final long serialVersionUID = 1L;

    public enum P {
        READ, COMMENT, WRITE, CREATE_LINK, CREATE_RECEIVER, MOUNT, OWNER
    }
}
