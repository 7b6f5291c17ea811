// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;

import net.bradalin.api.json.JsonBase;

public class Shared implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public List<SharedFile> files;

    public static class SharedFile implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        /** "" for a whole mount. */
        public String name;
        public String type;
        public String contentType;
        public Long size;
        public Long modified;
        public Mounts.Mount mount;
        public Links.Link link;
        public Receivers.Receiver receiver;
    }
}
