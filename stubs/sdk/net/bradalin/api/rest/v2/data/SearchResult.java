// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import net.bradalin.api.json.JsonBase;

public class SearchResult implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public List<SearchHit> hits;
    public Map<String, Mounts.Mount> mounts;

    public static class SearchHit implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String path;
        public String mountId;
        public String type;
        public String contentType;
        public Long size;
        public Long modified;
        public Mounts.Mount mount;
        public Links.Link link;
        public Receivers.Receiver receiver;
    }
}
