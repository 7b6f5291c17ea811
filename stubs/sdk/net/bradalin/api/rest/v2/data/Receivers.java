// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;

import net.bradalin.api.json.JsonBase;

public class Receivers implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public List<Receiver> receivers;

    public static class Receiver extends BaseLink {
        private static final long serialVersionUID = 1L;
    }
}
